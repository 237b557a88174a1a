/*
 * Opens a dialog holding one checkbox for the tap-to-send setting, with the dialog's view built in
 * code.
 */
package com.bellaren.sstalk

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import com.bellaren.sstalk.utils.Pref
import org.jetbrains.anko.alert

internal class SmartReplyClickListener(private val activity: MessageActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val checkBox = CheckBox(activity)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // One LayoutParams object with 30-pixel margins is shared by the checkbox and its
        // container; setMargins takes pixels, not dp.
        lp.setMargins(30, 30, 30, 30)
        checkBox.layoutParams = lp

        val linearLayout = LinearLayout(activity)
        linearLayout.setPadding(20, 20, 20, 20)
        linearLayout.layoutParams = lp
        checkBox.text = "Tap to send"
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        linearLayout.addView(checkBox)

        // Initialize the state of the check box
        checkBox.isChecked = Pref.isTapToReply(activity)
        // Store the new check box state when the user changes it
        checkBox.setOnCheckedChangeListener { _, b -> Pref.isTapToReply(activity.context, b) }

        activity.alert {
            customView = linearLayout
            // The Ok handler is empty because the checkbox listener has already stored each
            // change, so pressing it only dismisses the dialog.
            positiveButton("Ok") {
            }
        }.show()

    }
}
