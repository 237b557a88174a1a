/*
 * Reacts to a group's data: when the node exists, it reads it as a Group and fetches the creator's
 * phone once, passing both to CreatedByPhoneListener to fill the subtitle.
 */
package com.bellaren.sstalk

import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class GroupMembersListener(val activity: UserProfileActivity): ValueEventListener {
    override fun onCancelled(p0: DatabaseError) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing group node leaves the subtitle as it was.
        if (!dataSnapshot.exists()) {
            return
        }
        val group = dataSnapshot.getValue(Models.Group::class.java)
        FirebaseUtils.ref.user(group?.createdBy!!)
                .child("phone")
                .addListenerForSingleValueEvent(CreatedByPhoneListener(this, group))
    }
}
