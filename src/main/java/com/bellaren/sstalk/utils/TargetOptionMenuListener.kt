/*
 * Handles a tap in an option dialog for one group member, choosing the action by the tapped item's
 * index. Items 0 and 1 show alerts built by adminOptionAlert and removeMemberAlert, but only when
 * isMeAdmin is true; otherwise they show a toast. Item 2 opens UserProfileActivity, item 3 opens
 * MessageActivity for a single conversation, and item 4 shows callPhoneAlert or asks for call
 * permission. The class implements the function type (DialogInterface, Int) -> Unit, so an
 * instance can be passed where a dialog click lambda is expected.
 */
package com.bellaren.sstalk.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.widget.Toast
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.MessageActivity
import com.bellaren.sstalk.UserProfileActivity
import org.jetbrains.anko.alert

/**
 * Each constructor value is captured for one member's menu. isMeAdmin gates items 0 and 1, while
 * isAdmin is only passed on to adminOptionAlert.
 */
internal class TargetOptionMenuListener(
    private val isMeAdmin: Boolean,
    private val context: Context,
    private val isAdmin: Boolean,
    private val phoneNumber: String,
    private val groupID: String,
    private val uid: String,
    private val groupMembers: List<Models.GroupMember>,
    private val groupName: String
) : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        // which is the position of the tapped item, and any position outside 0..4 does nothing.
        when (which) {
            0 -> {
                if (isMeAdmin) {
                    context.alert {
                        adminOptionAlert(isAdmin, phoneNumber, groupID, uid, groupMembers, context, groupName)
                    }.show()
                } else {
                    val toast = Toast.makeText(
                        context,
                        "You have to be an admin to remove someone",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
            }

            1 -> {
                if (isMeAdmin) {
                    context.alert {
                        removeMemberAlert(context, uid, groupID, groupMembers)
                    }.show()
                } else {
                    val toast = Toast.makeText(
                        context,
                        "You have to be an admin to remove someone",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
            }

            2 -> {
                with(context) {
                    val intentToProfile = Intent(this, UserProfileActivity::class.java)
                    intentToProfile.putExtra(FirebaseUtils.KEY_UID, uid)
                    intentToProfile.putExtra(FirebaseUtils.KEY_NAME, phoneNumber)
                    // Marks the opened profile as a person rather than a group.
                    intentToProfile.putExtra("isGroup", false)
                    startActivity(intentToProfile)
                }

            }

            3 -> {
                with(context) {
                    val intentToMessage = Intent(this, MessageActivity::class.java)
                    intentToMessage.putExtra(FirebaseUtils.KEY_UID, uid)
                    intentToMessage.putExtra("name_or_number", phoneNumber)
                    intentToMessage.putExtra("target_type", FirebaseUtils.KEY_CONVERSATION_SINGLE)
                    // If a MessageActivity is already in the task, the activities above it are
                    // cleared instead of another copy being stacked on top.
                    intentToMessage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intentToMessage)
                }
            }

            4 -> {
                if (utils.hasCallPermission(context)) {
                    context.alert { callPhoneAlert(phoneNumber, context) }.show()
                } else {
                    // requestPermissions exists only from API 23 (M), so on older devices the tap
                    // does nothing. The Activity's permission-result callback receives request
                    // code 132.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        (context as Activity).requestPermissions(
                            arrayOf(Manifest.permission.CALL_PHONE),
                            132
                        )
                    }
                }
            }
        }
    }
}
