/*
 * Success callback for adding one of several selected users to a group, identified by that user's
 * index.
 */
package com.bellaren.sstalk

import android.app.ProgressDialog
import android.widget.Toast
import com.google.android.gms.tasks.OnSuccessListener

class MemberAddedListener(private val index:Int,
                                        private val activity: UserProfileActivity,
                                        private val selectedUsers:ArrayList<Any>,
                                        private val progressDialog: ProgressDialog): OnSuccessListener<Void> {

    override fun onSuccess(p0: Void?) {
        // Only the last index dismisses the progress dialog and shows the toast; with three users,
        // only index 2 does.
        if(index==selectedUsers.lastIndex){
            progressDialog.dismiss()
            Toast.makeText(activity,"New member added",Toast.LENGTH_SHORT).show()

        }
    }

}
