package com.bellaren.sstalk.models

import java.io.Serializable

/**
 * The records kept in the database. Every field has a default, so the database can build them.
 */
object Models {

    /**
     * One chat message. Chats are ordered by reverseTimeStamp (minus the send time), newest first.
     */
    class MessageModel(
        var message: String = "",
        var caption: String = "",
        var messageType: String = "message",
        var from: String = "",
        var isFile: Boolean = false,
        var file_local_path: String = "",
        var timeInMillis: Long = 0,
        var reverseTimeStamp: Long = -timeInMillis
    ) : Serializable

    class LastMessageDetail(var type: String = "", var nameOrNumber: String = "")

    class MessageStatus(var read: Boolean = false, var delivered: Boolean = false)

    class Group(var createdBy: String? = null, var createdOn: Long = 0)

    class GroupMember(
        var uid: String = "",
        var phoneNumber: String = "",
        var admin: Boolean = false,
        var removed: Boolean = false
    )
}
