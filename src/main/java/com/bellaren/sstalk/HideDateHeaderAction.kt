/*
 * Hides the sticky date header when invoked. The change goes through runOnUiThread, so callers on
 * other threads can still invoke it.
 */
package com.bellaren.sstalk

import android.view.View
import android.widget.TextView

internal class HideDateHeaderAction(private val listener: MessageScrollListener):()->Unit {
    override fun invoke() {
        listener.activity.runOnUiThread(object : Runnable {
            override fun run() {
                listener.activity.findViewById<TextView>(R.id.dateStickyHeader).visibility =
                    View.GONE


            }
        })

    }
}
