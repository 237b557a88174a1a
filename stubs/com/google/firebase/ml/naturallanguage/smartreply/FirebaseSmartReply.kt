// Stand-in for Firebase ML Kit smart reply: replies worked out from the last message by a few plain rules.
package com.google.firebase.ml.naturallanguage.smartreply

import com.google.android.gms.tasks.Task
import com.google.firebase.ml.naturallanguage.completeOnMainThread
import com.google.firebase.ml.naturallanguage.smartreply.SmartReplySuggestionResult.Companion.STATUS_NO_REPLY
import com.google.firebase.ml.naturallanguage.smartreply.SmartReplySuggestionResult.Companion.STATUS_SUCCESS

class FirebaseSmartReply internal constructor() {

    /** None when the last message is the local user's; yes/no to a question; else replies fitting the text. */
    fun suggestReplies(messages: List<FirebaseTextMessage>): Task<SmartReplySuggestionResult> = completeOnMainThread {
        val last = messages.lastOrNull()
        // Only the last message is read here and no unsupported-language status is ever given,
        // unlike ML Kit, which reads recent messages and reports that status.
        if (last == null || last.isLocalUser) SmartReplySuggestionResult(STATUS_NO_REPLY, emptyList())
        else SmartReplySuggestionResult(STATUS_SUCCESS, repliesTo(last.text.trim()).map(::SmartReplySuggestion))
    }

    private fun repliesTo(text: String): List<String> {
        val words = text.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        val greeting = words.firstOrNull()?.takeIf { it in GREETINGS }
        return when {
            text.endsWith("?") -> listOf("Yes", "No", "Not sure")
            greeting != null -> listOf(greeting.replaceFirstChar { it.uppercaseChar() }, "How are you?", "👋")
            "thanks" in words || "thank" in words -> listOf("You're welcome", "👍", "Anytime")
            else -> listOf("Ok", "👍", "Thanks")
        }
    }

    private companion object {
        val GREETINGS = setOf("hi", "hello", "hey", "hiya", "howdy")
    }
}

class FirebaseTextMessage private constructor(internal val text: String, internal val isLocalUser: Boolean) {
    companion object {
        /**
         * timestampMillis and remoteUserId are dropped in this stub; ML Kit keeps them with the
         * message.
         */
        fun createForLocalUser(text: String, timestampMillis: Long) = FirebaseTextMessage(text, true)

        fun createForRemoteUser(text: String, timestampMillis: Long, remoteUserId: String) = FirebaseTextMessage(text, false)
    }
}

class SmartReplySuggestion(val text: String)

class SmartReplySuggestionResult(val status: Int, val suggestions: List<SmartReplySuggestion>) {
    companion object {
        const val STATUS_SUCCESS = 0
        const val STATUS_NOT_SUPPORTED_LANGUAGE = 1
        const val STATUS_NO_REPLY = 2
    }
}
