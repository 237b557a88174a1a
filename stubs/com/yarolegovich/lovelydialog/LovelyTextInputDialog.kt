// Stand-in for LovelyDialog's LovelyTextInputDialog: a one-field text input dialog over androidx AlertDialog.
package com.yarolegovich.lovelydialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class LovelyTextInputDialog(private val context: Context) {

    interface TextFilter {
        fun check(text: String): Boolean
    }

    interface OnTextInputConfirmListener {
        fun onTextInputConfirmed(text: String?)
    }

    private val editText = EditText(context)
    private var title: String? = null
    private var filterError: String? = null
    private var filter: TextFilter? = null
    private var confirmText: String? = null
    private var confirmListener: OnTextInputConfirmListener? = null
    private var negativeText: String? = null
    private var negativeListener: View.OnClickListener? = null

    fun setTitle(title: String): LovelyTextInputDialog {
        this.title = title
        return this
    }

    fun setInitialInput(text: String): LovelyTextInputDialog {
        editText.setText(text)
        return this
    }

    fun setHint(hint: String): LovelyTextInputDialog {
        editText.hint = hint
        return this
    }

    fun setInputFilter(errorMessage: String, filter: TextFilter): LovelyTextInputDialog {
        filterError = errorMessage
        this.filter = filter
        return this
    }

    fun setConfirmButton(text: String, listener: OnTextInputConfirmListener): LovelyTextInputDialog {
        confirmText = text
        confirmListener = listener
        return this
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener?): LovelyTextInputDialog {
        negativeText = text
        negativeListener = listener
        return this
    }

    fun show(): Dialog {
        val builder = AlertDialog.Builder(context).setView(editText)
        title?.let { builder.setTitle(it) }
        confirmText?.let { builder.setPositiveButton(it, null) }
        negativeText?.let { builder.setNegativeButton(it, null) }
        val dialog = builder.show()
        // Replaced after show() so a refused input keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            val text = editText.text.toString()
            val currentFilter = filter
            if (currentFilter != null && !currentFilter.check(text)) {
                editText.error = filterError
            } else {
                dialog.dismiss()
                confirmListener?.onTextInputConfirmed(text)
            }
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener { view ->
            dialog.dismiss()
            negativeListener?.onClick(view)
        }
        return dialog
    }
}
