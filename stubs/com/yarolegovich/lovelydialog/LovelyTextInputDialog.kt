// Stand-in for LovelyDialog's LovelyTextInputDialog: a one-field text input dialog over androidx AlertDialog.
package com.yarolegovich.lovelydialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * Wraps one EditText in a plain AlertDialog: an input that fails the filter shows the error on the
 * field and leaves the dialog open, and only an accepted input closes it.
 */
class LovelyTextInputDialog(context: Context) {

    interface TextFilter {
        fun check(text: String): Boolean
    }

    interface OnTextInputConfirmListener {
        fun onTextInputConfirmed(text: String?)
    }

    private val editText = EditText(context)
    private val builder = AlertDialog.Builder(context).setView(editText)
    private var filterError: String? = null
    private var filter: TextFilter? = null
    private var confirmListener: OnTextInputConfirmListener? = null

    fun setTitle(title: String): LovelyTextInputDialog {
        builder.setTitle(title)
        return this
    }

    fun setInitialInput(text: String): LovelyTextInputDialog {
        editText.setText(text)
        return this
    }

    fun setInputFilter(errorMessage: String, filter: TextFilter): LovelyTextInputDialog {
        filterError = errorMessage
        this.filter = filter
        return this
    }

    fun setConfirmButton(text: String, listener: OnTextInputConfirmListener): LovelyTextInputDialog {
        builder.setPositiveButton(text, null)
        confirmListener = listener
        return this
    }

    fun show(): Dialog {
        val dialog = builder.show()
        // Set after show() so that a refused input keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val text = editText.text.toString()
            if (filter?.check(text) == false) {
                editText.error = filterError
            } else {
                dialog.dismiss()
                confirmListener?.onTextInputConfirmed(text)
            }
        }
        return dialog
    }
}
