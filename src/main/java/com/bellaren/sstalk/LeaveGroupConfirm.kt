/*
 * Dialog confirm action for leaving a group: it sets removed on the current user's member entry
 * and hands the rest to GroupLeftListener once the write succeeds.
 */
package com.bellaren.sstalk

import android.content.DialogInterface
import com.bellaren.sstalk.utils.FirebaseUtils
import org.jetbrains.anko.AlertBuilder

class LeaveGroupConfirm(val item: GroupLeaveItem,
                             val alert: AlertBuilder<*>)
    : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        FirebaseUtils.ref.groupMember(item.menu.activity.targetUID,
                item.menu.activity.myUID).child("removed").setValue(true).addOnSuccessListener(GroupLeftListener(this))

    }
}
