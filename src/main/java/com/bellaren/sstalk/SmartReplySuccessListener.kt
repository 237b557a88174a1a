/*
 * Handles a finished smart reply request: it logs unsupported-language and no-reply results,
 * passes setVisible whether any suggestions exist, and gives the recycler one row per suggestion
 * bound by SmartReplyBinder, which reaches the activity through this listener.
 */
package com.bellaren.sstalk

import android.util.Log
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.utils.setCustomAdapter
import com.bellaren.sstalk.utils.setVisible
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.naturallanguage.smartreply.SmartReplySuggestionResult

internal class SmartReplySuccessListener(val activity:MessageActivity) : OnSuccessListener<SmartReplySuggestionResult> {
    override fun onSuccess(result: SmartReplySuggestionResult) {
        // The when only logs; any other status is ignored, and every status goes on to the same UI
        // update below.
        when (result.status) {
            SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE ->
                Log.d("MessageActivity", "ML Translation: language not supported ")
            SmartReplySuggestionResult.STATUS_NO_REPLY -> Log.d("MessageActivity", "ML Translation: no reply")
        }
        // For an empty list, as after STATUS_NO_REPLY, setVisible gets false, yet the adapter
        // below is still set with that empty list.
        activity.findViewById<LinearLayout>(R.id.smart_reply_layout).setVisible(result.suggestions.isNotEmpty())

        activity.findViewById<RecyclerView>(R.id.smart_reply_recycler).setCustomAdapter(activity.context,
                result.suggestions, R.layout.item_smart_reply, SmartReplyBinder(this))

    }


}
