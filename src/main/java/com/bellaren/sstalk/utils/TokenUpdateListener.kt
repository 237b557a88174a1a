/*
 * Stores the device's Firebase instance ID token under the current user's FCMToken node, keyed by
 * instance ID. A failed task writes nothing.
 */
package com.bellaren.sstalk.utils

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

internal object TokenUpdateListener : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(it: Task<InstanceIdResult>) {
        if (!it.isSuccessful) {
            return
        }

        FirebaseUtils.ref.FCMToken(FirebaseUtils.uid).child(it.result!!.id).setValue(it.result!!.token)
    }

}
