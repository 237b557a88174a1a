// Stand-in for Firebase Storage's OnProgressListener: told how far a transfer has got.
package com.google.firebase.storage

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}
