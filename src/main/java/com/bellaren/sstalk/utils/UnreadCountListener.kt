/*
 * Sets the delivered flag to true on each child of the watched snapshot.
 */
package com.bellaren.sstalk.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UnreadCountListener : ValueEventListener {


    override fun onDataChange(dataSnapshot: DataSnapshot) {

        // An empty snapshot writes nothing, and children whose delivered flag is already true are
        // written again.
        for (snap in dataSnapshot.children) {
            snap.ref.child("delivered").setValue(true)
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }

}
