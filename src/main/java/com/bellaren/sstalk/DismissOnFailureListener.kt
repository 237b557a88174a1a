/*
 * Closes the supplied progress dialog when the task it listens to fails, ignoring the exception.
 */
package com.bellaren.sstalk

import android.app.ProgressDialog
import com.google.android.gms.tasks.OnFailureListener

class DismissOnFailureListener(private val dialog: ProgressDialog) : OnFailureListener {
    override fun onFailure(p0: Exception) {
        dialog.dismiss()
    }

}
