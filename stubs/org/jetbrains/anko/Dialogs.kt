// Stand-in for Anko's dialogs: alert builder and list selector over androidx AlertDialog.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

class AndroidAlertBuilder(private val context: Context) : AlertBuilder<DialogInterface> {
    private val builder = AlertDialog.Builder(context)
    private var messageText: CharSequence? = null
    private var view: View? = null
    private var cancelableFlag = true

    override fun getCtx(): Context = context

    override fun getMessage(): CharSequence? = messageText

    override fun setMessage(message: CharSequence?) {
        messageText = message
        builder.setMessage(message)
    }

    override fun getCustomView(): View? = view

    override fun setCustomView(view: View?) {
        this.view = view
        builder.setView(view)
    }

    override fun isCancelable(): Boolean = cancelableFlag

    override fun setCancelable(cancelable: Boolean) {
        cancelableFlag = cancelable
        builder.setCancelable(cancelable)
    }

    override fun positiveButton(buttonText: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ ->
            dialog.dismiss()
            onClicked(dialog)
        }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (DialogInterface) -> Unit) {
        positiveButton(context.getString(buttonTextResource), onClicked)
    }

    override fun negativeButton(buttonText: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ ->
            dialog.dismiss()
            onClicked(dialog)
        }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (DialogInterface) -> Unit) {
        negativeButton(context.getString(buttonTextResource), onClicked)
    }

    override fun show(): DialogInterface = builder.show()
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> {
    val alertBuilder = AndroidAlertBuilder(this)
    alertBuilder.init()
    return alertBuilder
}

fun Context.selector(
    title: CharSequence?,
    items: List<CharSequence>,
    onClick: (DialogInterface, Int) -> Unit
) {
    val builder = AlertDialog.Builder(this)
    if (!title.isNullOrEmpty()) {
        builder.setTitle(title)
    }
    builder.setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
    builder.show()
}
