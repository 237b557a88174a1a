/*
 * Dialog button handler that starts SettingsActivity from the given MessageActivity; the dialog
 * argument is not used.
 */
package com.bellaren.sstalk

import android.content.DialogInterface
import org.jetbrains.anko.intentFor

internal class GoToSettingsHandler(private val activity: MessageActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.startActivity(activity.intentFor<SettingsActivity>())
    }

}
