/*
 * Shows a mute icon only when the watched value is stored as true; a missing or false value hides
 * it.
 */
package com.bellaren.sstalk.utils

import android.view.View
import android.widget.ImageView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MuteImageIconListener(
    private val imageView: ImageView,
) : ValueEventListener {


    override fun onDataChange(dataSnapshot: DataSnapshot) {

        // The exists check runs first, so the Boolean read below only sees a present node.
        if (!dataSnapshot.exists())
            imageView.visibility = View.GONE
        else if (dataSnapshot.getValue(Boolean::class.java)!!)
            imageView.visibility = View.VISIBLE
        else
            imageView.visibility = View.GONE

    }

    override fun onCancelled(databaseError: DatabaseError) {

    }

}
