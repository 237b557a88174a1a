/*
 * Closes the supplied progress dialog when a Uri-returning task succeeds, without reading the Uri.
 */
package com.bellaren.sstalk

import android.app.ProgressDialog
import android.net.Uri
import com.google.android.gms.tasks.OnSuccessListener

class DismissOnSuccessListener(private val dialog: ProgressDialog) : OnSuccessListener<Uri> {
    override fun onSuccess(p0: Uri?) {
       dialog.dismiss()
    }
}
