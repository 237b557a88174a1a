// Stand-in for Firebase ML Kit smart reply: no model is shipped, so replies are worked out from the
// last message by a few plain rules.
package com.google.firebase.ml.naturallanguage.smartreply

import com.google.android.gms.tasks.Task
import com.google.firebase.ml.naturallanguage.completeOnMainThread

class FirebaseSmartReply internal constructor() {

    /**
     * No reply when there are no messages or the last one is the local user's; "Yes"/"No" answers to
     * a question; otherwise short acknowledgements that depend on the text.
     */
    fun suggestReplies(messages: List<FirebaseTextMessage>): Task<SmartReplySuggestionResult> =
        completeOnMainThread { suggest(messages) }

    private fun suggest(messages: List<FirebaseTextMessage>): SmartReplySuggestionResult {
        val last = messages.lastOrNull()
        if (last == null || last.isLocalUser) {
            return SmartReplySuggestionResult(SmartReplySuggestionResult.STATUS_NO_REPLY, emptyList())
        }
        val text = last.text.trim()
        val words = text.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        val greeting = words.firstOrNull()?.takeIf { it in GREETINGS }
        val replies = when {
            text.endsWith("?") -> listOf("Yes", "No", "Not sure")
            greeting != null -> listOf(greeting.replaceFirstChar { it.uppercaseChar() }, "How are you?", "👋")
            "thanks" in words || "thank" in words -> listOf("You're welcome", "👍", "Anytime")
            else -> listOf("Ok", "👍", "Thanks")
        }
        return SmartReplySuggestionResult(SmartReplySuggestionResult.STATUS_SUCCESS, replies.map { SmartReplySuggestion(it) })
    }

    private companion object {
        val GREETINGS = setOf("hi", "hello", "hey", "hiya", "howdy")
    }
}
