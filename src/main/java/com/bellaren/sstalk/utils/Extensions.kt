/*
 * Small helpers on Context, View, RecyclerView and Anko's AlertBuilder. The AlertBuilder
 * extensions only set the message and the button actions, and the caller shows the dialog.
 * showInfoDialog and showConfirmDialog build and show in one call and return the builder. The
 * group-member alerts write straight to the group's member node in the database when Yes is
 * tapped.
 */
package com.bellaren.sstalk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.makeCall

/**
 * cancelable controls whether back or a touch outside can dismiss the dialog. onOkClick, if given,
 * runs when OK is tapped.
 */
fun Context.showInfoDialog(
    dialogMessage: String,
    cancelable: Boolean = true,
    onOkClick: (() -> Unit)? = null
) =
    alert {
        setMessage(dialogMessage)
        positiveButton(android.R.string.ok) {
            onOkClick?.invoke()
        }
        isCancelable = cancelable
    }.apply { show() }

fun Context.showConfirmDialog(dialogMessage: String, onOkClick: (() -> Unit)?) =
    alert {
        setMessage(dialogMessage)
        positiveButton("Yes") {
            onOkClick?.invoke()
        }
        // No only dismisses the dialog.
        negativeButton("No") {}
    }.apply { show() }

val View.toBitmap: Bitmap
get() {
    // UNSPECIFIED specs let the view report its unconstrained content size.
    measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    // createBitmap throws if the measured width or height is zero, so an empty view fails here.
    val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Lays the view out at the origin with its measured size, so draw paints the full content into
    // the bitmap.
    layout(0, 0, measuredWidth, measuredHeight)
    draw(canvas)
    return bitmap
}

fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Lists items in rows of the given layout, each filled by binder(row, position, item). */
fun <T> RecyclerView.setCustomAdapter(context: Context, items: List<T>, layout: Int, binder: (View, Int, T) -> Unit) {
    // An existing layout manager is kept; only a missing one is set to a vertical list.
    if (layoutManager == null) layoutManager = LinearLayoutManager(context)
    adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}

        override fun getItemCount() = items.size

        // The holder stores no views, so binder looks them up on itemView at each bind. items is
        // read directly, so its size at each call is the row count.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            binder(holder.itemView, position, items[position])
    }
}

fun AlertBuilder<DialogInterface>.adminOptionAlert(
    isAdmin: Boolean,
    phoneNumber: String,
    groupID: String,
    uid: String,
    groupMembers: List<Models.GroupMember>,
    context: Context,
    groupName: String
) {
    val name = utils.getNameFromNumber(context, phoneNumber)
    message = if (isAdmin) "Remove $name as admin of $groupName?" else "Make $name an admin of $groupName?"
    positiveButton(android.R.string.yes) {
        // Writes the opposite of the current flag, so the same alert both grants and revokes
        // admin.
        FirebaseUtils.ref.groupMember(groupID, uid).child("admin").setValue(!isAdmin)
    }
    negativeButton(android.R.string.no) {}
}

/** Flags the member removed, then tells every member, in their copy of the chat. */
fun AlertBuilder<DialogInterface>.removeMemberAlert(
    context: Context,
    uid: String,
    groupID: String,
    groupMembers: List<Models.GroupMember>
) {
    // first throws if uid is not in groupMembers, so the caller must pass a list that holds that
    // member.
    val phoneNumber = groupMembers.first { it.uid == uid }.phoneNumber
    message = "Remove ${utils.getNameFromNumber(context, phoneNumber)} from the group?"
    positiveButton(android.R.string.yes) {
        FirebaseUtils.ref.groupMember(groupID, uid).child("removed").setValue(true)
        // Each member in the list, including the one being removed, gets an event message in their
        // own copy of the chat.
        for (member in groupMembers)
            FirebaseUtils.removeMember(member.uid, groupID, phoneNumber, "", true)
    }
    negativeButton(android.R.string.no) {}
}

fun AlertBuilder<DialogInterface>.callPhoneAlert(phoneNumber: String, context: Context) {
    message = "Call ${utils.getNameFromNumber(context, phoneNumber)}"
    // Anko's makeCall dials directly, which needs the CALL_PHONE permission.
    positiveButton(android.R.string.yes) { context.makeCall(phoneNumber) }
    negativeButton(android.R.string.no) {}
}
