/*
 * Builds a "Created by <name> on <date>" subtitle for a group profile screen from the creator's
 * phone value, which is read once, and writes it to both the action bar subtitle and the toolbar
 * subtitle text view.
 */
package com.bellaren.sstalk

import android.util.Log
import android.widget.TextView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.utils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class CreatedByPhoneListener(private val listener: GroupMembersListener,
                                  private val group: Models.Group?)
    : ValueEventListener {
    override fun onCancelled(p0: DatabaseError) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val userPhone = dataSnapshot.getValue(String::class.java)
        // The phone number is turned into a display name through utils.getNameFromNumber, and the
        // group's createdOn is formatted as a header date.
        val subtitle = "Created by ${utils.getNameFromNumber(listener.activity.context,userPhone!!)} on ${utils.getHeaderFormattedDate(group!!.createdOn)}"
        Log.d("UserProfileActivity", "onDataChange: $subtitle")
        listener.activity.supportActionBar?.subtitle = subtitle
        listener.activity.findViewById<TextView>(R.id.toolbar_subtitle_textView).text = subtitle
    }

}
