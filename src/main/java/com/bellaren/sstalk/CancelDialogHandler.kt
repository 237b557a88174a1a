package com.bellaren.sstalk

import android.content.DialogInterface

/**
 * Stateless, so this one object is shared by every dialog using it.
 */
internal object CancelDialogHandler : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        // Nothing to do; the dialog just closes.
    }

}
