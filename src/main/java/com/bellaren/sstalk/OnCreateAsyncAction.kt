/*
 * Background step run in Anko's async context that posts OnCreateAsyncUiAction to the UI thread at
 * once, returning the Boolean that uiThread gives back.
 */
package com.bellaren.sstalk

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class OnCreateAsyncAction(val activity: MessageActivity) : (AnkoAsyncContext<MessageActivity>) -> Boolean {
    override fun invoke(ac: AnkoAsyncContext<MessageActivity>): Boolean {

        return ac.uiThread(OnCreateAsyncUiAction(this, ac))
    }

}
