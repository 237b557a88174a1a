/*
 * Background-task body that hands a ChatLoader for this profile activity to the UI thread.
 */
package com.bellaren.sstalk

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class MediaSetup(val activity: UserProfileActivity): (AnkoAsyncContext<UserProfileActivity>) -> Boolean{
    override fun invoke(asyncContext: AnkoAsyncContext<UserProfileActivity>): Boolean {
        return asyncContext.uiThread(ChatLoader(this))
    }
}
