// Stand-in for ChatKit's MessageInput: a text field with a send button in a horizontal LinearLayout.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

class MessageInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface InputListener {
        fun onSubmit(input: CharSequence?): Boolean
    }

    val inputEditText: EditText = EditText(context)
    val button: ImageButton = ImageButton(context)
    private var inputListener: InputListener? = null

    init {
        orientation = HORIZONTAL
        inputEditText.hint = "Type a message"
        addView(inputEditText, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        button.setImageResource(android.R.drawable.ic_menu_send)
        addView(button, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        button.setOnClickListener {
            val text = inputEditText.text?.toString()
            if (!text.isNullOrBlank() && inputListener?.onSubmit(text) == true) {
                inputEditText.setText("")
            }
        }
    }

    fun setInputListener(listener: InputListener?) {
        inputListener = listener
    }
}
