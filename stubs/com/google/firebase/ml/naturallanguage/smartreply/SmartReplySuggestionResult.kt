// Stand-in for Firebase ML Kit's SmartReplySuggestionResult: a status and the suggested replies.
package com.google.firebase.ml.naturallanguage.smartreply

class SmartReplySuggestionResult(val status: Int, val suggestions: List<SmartReplySuggestion>) {
    companion object {
        const val STATUS_SUCCESS = 0
        const val STATUS_NOT_SUPPORTED_LANGUAGE = 101
        const val STATUS_NO_REPLY = 200
    }
}
