// Stand-in for Firebase ML Kit's FirebaseTextMessage: one message of a conversation given to smart reply.
package com.google.firebase.ml.naturallanguage.smartreply

class FirebaseTextMessage private constructor(
    internal val text: String,
    internal val timestampMillis: Long,
    internal val isLocalUser: Boolean,
    internal val remoteUserId: String?
) {
    companion object {
        @JvmStatic
        fun createForLocalUser(text: String, timestampMillis: Long): FirebaseTextMessage =
            FirebaseTextMessage(text, timestampMillis, true, null)

        @JvmStatic
        fun createForRemoteUser(text: String, timestampMillis: Long, remoteUserId: String): FirebaseTextMessage =
            FirebaseTextMessage(text, timestampMillis, false, remoteUserId)
    }
}
