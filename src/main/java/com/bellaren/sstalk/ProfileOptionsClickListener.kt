/*
 * Handles the profile options button in two ways. Inside a group it asks for confirmation before
 * leaving. Otherwise it offers to toggle whether the current user blocks the target.
 */
package com.bellaren.sstalk

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.bellaren.sstalk.utils.FirebaseUtils
import org.jetbrains.anko.alert

class ProfileOptionsClickListener(val activity: UserProfileActivity): View.OnClickListener {
    override fun onClick(p0: View?) {
        if (activity.isGroup) {
            activity.alert {
                message = "Exit from this group? You will no longer be a part of this conversation."
                positiveButton("Yes, Go on!", LeaveGroupConfirm(GroupLeaveItem(this@ProfileOptionsClickListener), this))
                negativeButton("No, Don't", LeaveGroupCancel)
            }.show()
        } else {
            // The prompt and the stored value both come from isBlockedByMe. When it is false, the
            // dialog says "Block" and Yes stores true, and the reverse when it is true.
            AlertDialog.Builder(activity.context).setMessage("${if (activity.isBlockedByMe) "Unblock" else "Block"} this user")
                .setPositiveButton("Yes") { _, _ ->
                    FirebaseUtils.ref.blockedUser(activity.myUID, activity.targetUID)
                        .setValue(!activity.isBlockedByMe)

                }
                .setNegativeButton("No", null)
                .show()

        }

    }

}
