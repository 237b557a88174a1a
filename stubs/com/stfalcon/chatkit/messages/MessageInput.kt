// Stand-in for ChatKit's MessageInput: a text field and a send button in a horizontal LinearLayout.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

class MessageInput(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface InputListener {
        fun onSubmit(input: CharSequence?): Boolean
    }

    val inputEditText = EditText(context)
    val button = ImageButton(context)
    private var inputListener: InputListener? = null

    init {
        inputEditText.hint = "Type a message"
        addView(inputEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        button.setImageResource(android.R.drawable.ic_menu_send)
        addView(button)
        // The field is cleared when the listener takes the text.
        button.setOnClickListener {
            if (inputListener?.onSubmit(inputEditText.text.toString()) == true) inputEditText.setText("")
        }
    }

    fun setInputListener(listener: InputListener) {
        inputListener = listener
    }
}
