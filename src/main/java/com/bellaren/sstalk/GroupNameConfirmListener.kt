/*
 * Saves a confirmed group name, then sends the user back to a fresh HomeActivity. The name is
 * written to the group's info first. Only after that write succeeds is it copied to the members
 * and the screen replaced.
 */
package com.bellaren.sstalk

import android.content.Intent
import android.widget.Toast
import com.bellaren.sstalk.utils.FirebaseUtils
import com.yarolegovich.lovelydialog.LovelyTextInputDialog

class GroupNameConfirmListener(private val activity: UserProfileActivity) : LovelyTextInputDialog.OnTextInputConfirmListener {

    override fun onTextInputConfirmed(text: String?) {
        FirebaseUtils.ref.groupInfo(activity.targetUID).child(FirebaseUtils.KEY_NAME).setValue(text)
            .addOnSuccessListener {
                // Copies the name into each member's last-message record for this group, so their
                // conversation lists show it. These writes are started but not awaited before
                // navigating away.
                for (i in activity.groupMembers)
                    FirebaseUtils.ref.lastMessage(i.uid).child(activity.targetUID)
                        .child(FirebaseUtils.KEY_NAME_OR_NUMBER).setValue(text)

                val intent = Intent(activity.context, HomeActivity::class.java)
                // CLEAR_TASK with NEW_TASK restarts the task at HomeActivity, so no earlier
                // screen stays behind it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.finish()
                Toast.makeText(activity, "Group name has been changed", Toast.LENGTH_SHORT).show()
            }
    }
}
