// Stand-in for Anko's dialogs: an alert builder and a list selector over androidx AlertDialog.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Holds the message, custom view and cancelable flag until show() puts them on one androidx
 * AlertDialog, and offers none of the title or icon setters of Anko's builder.
 */
class AlertBuilder<D : DialogInterface>(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    /** Set as a property or with setMessage(), as the app does both. */
    var message: CharSequence? = null
        @JvmName("assignMessage") set
    var customView: View? = null
    var isCancelable = true

    fun setMessage(message: CharSequence) {
        this.message = message
    }

    fun positiveButton(buttonText: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (DialogInterface) -> Unit) =
        positiveButton(ctx.getString(buttonTextResource), onClicked)

    fun negativeButton(buttonText: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (DialogInterface) -> Unit) =
        negativeButton(ctx.getString(buttonTextResource), onClicked)

    fun show(): DialogInterface = builder.setMessage(message).setView(customView).setCancelable(isCancelable).show()
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit) = AlertBuilder<DialogInterface>(this).apply(init)

/** An empty title shows no title. */
fun Context.selector(title: CharSequence, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray(), onClick).show()
}
