/*
 * On the UI thread, shows the message progress bar, runs the activity's initComponents, then
 * registers a completion block that hides the bar again.
 */
package com.bellaren.sstalk

import android.widget.ProgressBar
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class OnCreateAsyncUiAction(private val action: OnCreateAsyncAction, private val asyncContext: AnkoAsyncContext<MessageActivity>) : (MessageActivity) -> Unit {
    override fun invoke(it: MessageActivity) {
        action.activity.findViewById<ProgressBar>(R.id.message_progressbar).visibility = ProgressBar.VISIBLE

        // initComponents runs between showing and hiding the bar, so the bar covers the setup
        // work.
        action.activity.initComponents()

        // The bar is hidden only inside this onComplete block, not right after initComponents
        // returns.
        asyncContext.onComplete {
            action.activity.findViewById<ProgressBar>(R.id.message_progressbar).visibility = ProgressBar.GONE
        }
    }

}
