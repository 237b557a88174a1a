/*
 * Fills an Anko alert saying no default language is set, with a button that opens SettingsActivity
 * and a Cancel button whose handler does nothing, so the dialog just closes.
 */
package com.bellaren.sstalk

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class DefaultLanguageAlertBuilder(private val activity: MessageActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.message = "You have not set any default language. Go to Menu -> Setting to set it."
        builder.positiveButton("Go to setting", GoToSettingsHandler(activity))
        builder.negativeButton("Cancel", CancelDialogHandler)


    }

}
