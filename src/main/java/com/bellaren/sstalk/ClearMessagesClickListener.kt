/*
 * When the dialog's button is clicked, deletes the whole chat node for the activity's user and
 * target, then passes the outcome to ClearMessagesCompleteListener.
 */
package com.bellaren.sstalk

import android.content.DialogInterface
import com.bellaren.sstalk.utils.FirebaseUtils

internal class ClearMessagesClickListener(val activity: MessageActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        FirebaseUtils.ref.getChatRef(activity.myUID, activity.targetUid).removeValue()
                .addOnCompleteListener(ClearMessagesCompleteListener(this))

    }
}
