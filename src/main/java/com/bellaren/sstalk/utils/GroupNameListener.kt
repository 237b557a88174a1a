/*
 * Puts a group name from the database into a text view and hands the shown text to an optional
 * callback.
 */
package com.bellaren.sstalk.utils

import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class GroupNameListener(
    private val textView: TextView,
    private val onLoaded: ((String) -> Unit)?,
) : ValueEventListener {


    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.exists()) {

            // String templating turns any stored value into text, so a non-string value shows in
            // its toString form.
            textView.text = "${dataSnapshot.value}"

            onLoaded?.invoke(textView.text.toString())
        } else {
            // The callback is not invoked here, so callers hear only about names that were found.
            textView.text = "Unknown Group"
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }

}
