/*
 * Once the map is ready, adds one fixed red marker at the given position, turns off gestures and
 * centres the camera on it, giving a static location preview.
 */
package com.bellaren.sstalk

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

internal class LoadMapReadyCallback(private val latLng: LatLng) : OnMapReadyCallback {

    override fun onMapReady(mGoogleMap: GoogleMap?) {
        // Every call is null-safe, so a null map leaves nothing to do and the callback returns
        // quietly.
        mGoogleMap?.addMarker(MarkerOptions().position(latLng)
                .title("")
                .icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                .draggable(false)
                .visible(true))
        // With gestures off, the user cannot pan or zoom away from the marker.
        mGoogleMap?.uiSettings?.setAllGesturesEnabled(false)
        // Zoom 12 is set in the same update as the move, so the camera jumps straight there
        // without animating.
        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f))
    }

}
