/*
 * On a click, offers a three item menu for one contact: open their profile, open a single
 * conversation, or place a call. The phone number is passed as the name extra to both screens and
 * is also the call target. With call permission, a confirmation dialog comes before calling.
 * Without it, CALL_PHONE is requested, which needs the context to be an Activity.
 */
package com.bellaren.sstalk.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import com.bellaren.sstalk.MessageActivity
import com.bellaren.sstalk.UserProfileActivity
import org.jetbrains.anko.alert
import org.jetbrains.anko.makeCall
import org.jetbrains.anko.selector

class TargetOptionMenuClickListener(
    private val context: Context,
    private val uid: String,
    private val phoneNumber: String,
) : View.OnClickListener {

    override fun onClick(view: View) {

        // The empty string gives the selector no title, and the index passed to the callback
        // follows the order of this list.
        context.selector(
            "",
            listOf("View Profile", "Message", "Make a call")
        ) { _, i ->
            when (i) {

                0 -> {
                    val intent = Intent(context, UserProfileActivity::class.java)
                    intent.putExtra(FirebaseUtils.KEY_UID, uid)
                    // The profile screen gets the number under the name key, and isGroup false
                    // marks a single user.
                    intent.putExtra(FirebaseUtils.KEY_NAME, phoneNumber)
                    intent.putExtra("isGroup", false)
                    context.startActivity(intent)
                }

                1 -> {
                    val intent = Intent(context, MessageActivity::class.java)
                    intent.putExtra(FirebaseUtils.KEY_UID, uid)
                    intent.putExtra("name_or_number", phoneNumber)
                    intent.putExtra("target_type", FirebaseUtils.KEY_CONVERSATION_SINGLE)

                    // With FLAG_ACTIVITY_CLEAR_TOP, if a MessageActivity is already in the task,
                    // the activities above it are closed instead of a new one being stacked on
                    // top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(intent)
                }

                2 -> {
                    if (utils.hasCallPermission(context)) {

                        context.alert {
                            positiveButton(android.R.string.yes) { context.makeCall(phoneNumber) }
                            negativeButton(android.R.string.no) { }
                            // The dialog shows the name that utils.getNameFromNumber resolves for
                            // the number.
                            message = "Call ${utils.getNameFromNumber(context, phoneNumber)}"
                        }.show()

                    } else {
                        // Runtime permission requests exist only from Android M on, so on older
                        // versions nothing happens here.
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

}
