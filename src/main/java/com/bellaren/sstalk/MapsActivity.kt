/*
 * Lets the user pick a point on a map and returns its coordinates, with an optional address, to
 * the calling activity. onCreate asks for the map asynchronously, and onMapReady sets everything
 * else up once the map exists. Long presses, the current-location button and marker drags all
 * choose a point. The first two go through loadLocation, while drags set currentLatLng directly.
 * The share button reads currentLatLng, reverse-geocodes it with getAddress and finishes with a
 * result.
 */
package com.bellaren.sstalk

import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.bellaren.sstalk.utils.utils
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.IOException
import java.util.Locale

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    /**
     * The point that is sent back. loadLocation and the end of a marker drag write it, and only
     * the share button reads it.
     */
    private lateinit var currentLatLng: LatLng

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap.isMyLocationEnabled = true

        // The built-in my-location button is hidden because the floating current_location_btn
        // below does the same job.
        mMap.uiSettings.isMyLocationButtonEnabled = false

        mMap.uiSettings.setAllGesturesEnabled(true)

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.lastLocation.addOnCompleteListener { task ->
            try {
                if (task.isSuccessful) {

                    // If the last known location is null, the !! throws and the catch shows the
                    // toast, so the map never moves.
                    val latitude = task.result!!.latitude
                    val longitude = task.result!!.longitude
                    val startLatLng = LatLng(latitude, longitude)

                    loadLocation(startLatLng)

                    // This listener is only attached after a successful fetch, and it always
                    // returns to that first point, not to later choices.
                    findViewById<FloatingActionButton>(R.id.current_location_btn).setOnClickListener {
                        loadLocation(startLatLng)
                    }
                }
            }
            catch (exception: Exception) {
                utils.toast(this, "Failed to load current location")
            }
        }

        googleMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener{
            override fun onMarkerDrag(marker: Marker) {
            }

            // A drag keeps the same marker and only retitles it and updates currentLatLng, so the
            // camera does not move.
            override fun onMarkerDragEnd(marker: Marker) {
                val address = getAddress(marker.position.latitude, marker.position.longitude)
                marker.title = address?.getAddressLine(0)
                currentLatLng = LatLng(marker.position.latitude, marker.position.longitude)
            }

            override fun onMarkerDragStart(marker: Marker) {
            }
        })

        findViewById<Button>(R.id.share_location_btn).setOnClickListener {
            // Nothing is chosen until a location loads or the map is long-pressed.
            if (!::currentLatLng.isInitialized) return@setOnClickListener

            val latitude = currentLatLng.latitude
            val longitude = currentLatLng.longitude
            val address = getAddress(latitude, longitude)

            val addressLine = address?.getAddressLine(0) ?: ""
            val check = findViewById<CheckBox>(R.id.enable_address_checkbox).isChecked
            // The address is sent as an empty string when the checkbox is unchecked or geocoding
            // found nothing.
            val addressPassed = if(check) addressLine else ""

            // The extras are added to the intent that launched this activity, and that intent is
            // handed back under the keys lat, lng and address.
            setResult(Activity.RESULT_OK, intent.putExtra("lat", latitude).putExtra("lng", longitude).putExtra("address", addressPassed))
            finish()
        }

        googleMap.setOnMapLongClickListener {
            loadLocation(it)
        }
    }

    fun loadLocation(latLng: LatLng){
        currentLatLng = latLng

        // Clearing first removes the previous marker, so the map never shows more than one.
        mMap.clear()

        val address = getAddress(latLng.latitude, latLng.longitude)

        mMap.addMarker(MarkerOptions().position(latLng).title(address?.getAddressLine(0)).draggable(true))
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))

    }

    fun getAddress(lat: Double, lng: Double): Address? {

        val geocoder = Geocoder(this, Locale.getDefault())
        // Only the single closest match is requested; without a network or geocoder service there
        // is none.
        val address = try { geocoder.getFromLocation(lat, lng, 1) } catch (e: IOException) { null }
        // No address is returned for places such as open water
        return address?.firstOrNull()
    }

}
