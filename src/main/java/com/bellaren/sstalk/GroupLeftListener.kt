/*
 * Runs after the current user's removed flag has been written for a group. It shows a toast, calls
 * removeMember for each loaded member and then for the current user, may promote a member to
 * admin, and finishes the screen.
 */
package com.bellaren.sstalk

import android.widget.Toast
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.google.android.gms.tasks.OnSuccessListener

class GroupLeftListener(val confirm:LeaveGroupConfirm): OnSuccessListener<Void> {

    override fun onSuccess(p0: Void?) {
        Toast.makeText(confirm.alert.ctx,"Group left",Toast.LENGTH_SHORT).show()
        for (m:Models.GroupMember in confirm.item.menu.activity.groupMembers){
            FirebaseUtils.removeMember(m.uid
                    ,confirm.item.menu.activity.targetUID,
                    FirebaseUtils.phoneNumber,confirm.item.menu.activity.name,false)
        }
        FirebaseUtils.removeMember(FirebaseUtils.uid,
                confirm.item.menu.activity.targetUID,
                FirebaseUtils.phoneNumber,
                confirm.item.menu.activity.name,
                false)
        // When at least one member is loaded and none of them is an admin, the first member in the
        // list is made admin; with an empty list nothing is promoted.
        if(confirm.item.menu.activity.groupMembers.none { it.admin } && confirm.item.menu.activity.groupMembers.isNotEmpty()){
            FirebaseUtils.ref.groupMember(confirm.item.menu.activity.targetUID,
                    confirm.item.menu.activity.groupMembers[0].uid).child("admin").setValue(true)
        }
        confirm.item.menu.activity.finish()
    }

}
