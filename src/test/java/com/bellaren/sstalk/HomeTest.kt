/*
 * Robolectric tests for the home screen and the FirebaseUtils helpers behind its conversation
 * rows: the name, last-message preview, read tick and mute icon. Also covered are the permission
 * request at start and storing the device token. setUp signs in before every test. Each test
 * writes paths with put, then either launches HomeActivity and idles, or binds a helper to bare
 * views and watches them follow later writes.
 */
package com.bellaren.sstalk

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.TokenUpdateListener
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.InstanceIdResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = signIn()

    @Test
    fun listsConversationsAndOpensThem() {
        // One single chat with bob, where my m1 has been read, and one group whose last message is
        // an "added" event. There is also an undelivered status for incoming m9, and g1 is muted.
        put("lastMessage/me/bob", Models.LastMessageDetail(FirebaseUtils.KEY_CONVERSATION_SINGLE, "+200"))
        put("lastMessage/me/g1", Models.LastMessageDetail(FirebaseUtils.KEY_CONVERSATION_GROUP, "Team"))
        put("groups/g1/info/name", "Team")
        put("chats/me/bob/m1", Models.MessageModel(message = "hi", from = "me"))
        put("chats/me/g1/e1", Models.MessageModel(message = "+300", messageType = FirebaseUtils.EVENT_TYPE_ADDED))
        put("messageStatus/bob/me/m1", Models.MessageStatus(read = true, delivered = true))
        put("messageStatus/me/bob/m9", Models.MessageStatus())
        put("users/me/muted/g1", true)

        val home = Robolectric.setupActivity(HomeActivity::class.java)
        idle()
        val list = home.findViewById<RecyclerView>(R.id.conversation_list)
        // Measuring and laying out by hand makes the RecyclerView create its row views. Child 0 is
        // bob and child 1 is the group.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val bob = list.getChildAt(0)
        val group = list.getChildAt(1)
        assertEquals("+200", bob.findViewById<TextView>(R.id.conversation_name).text.toString())
        assertEquals("hi", bob.findViewById<TextView>(R.id.last_message).text.toString())
        assertEquals(R.drawable.ic_read_round, shadowOf(bob.findViewById<ImageView>(R.id.last_message_status).drawable).createdFromResId)
        assertEquals("Team", group.findViewById<TextView>(R.id.conversation_name).text.toString())
        // An added event shows a fixed preview, not its message text "+300".
        assertEquals("❗ A new member was added", group.findViewById<TextView>(R.id.last_message).text.toString())
        assertEquals(View.VISIBLE, group.findViewById<View>(R.id.mute_icon).visibility)
        // Incoming messages are marked delivered at start.
        assertEquals(true, read("messageStatus/me/bob/m9/delivered", Boolean::class.javaObjectType))

        // The row click starts MessageActivity with the same uid, name_or_number and target_type
        // extras that openChatWith passes.
        bob.performClick()
        val chat = shadowOf(home).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, chat.component!!.className)
        assertEquals("bob", chat.getStringExtra(FirebaseUtils.KEY_UID))
        assertEquals("+200", chat.getStringExtra("name_or_number"))
        assertEquals(FirebaseUtils.KEY_CONVERSATION_SINGLE, chat.getStringExtra("target_type"))

        // Tapping the avatar opens a list dialog. Item 0 starts the profile screen with the number
        // as its name.
        bob.findViewById<View>(R.id.conversation_pic).performClick()
        latestDialog.clickItem(0)
        val profile = shadowOf(home).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("+200", profile.getStringExtra(FirebaseUtils.KEY_NAME))
    }

    @Test
    fun asksForContactsAndStorageWhenMissing() {
        // Without either permission, the first launch requests both in one request. Once both are
        // granted, a second launch requests nothing.
        val asked = shadowOf(Robolectric.setupActivity(HomeActivity::class.java)).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertNull(shadowOf(Robolectric.setupActivity(HomeActivity::class.java)).lastRequestedPermission)
    }

    @Test
    fun previewShowsEventsAndMediaAndFollowsTheLastMessage() {
        val preview = TextView(context)
        val tick = ImageView(context)
        // The preview is bound to the conversation x. Each later put replaces its only message m,
        // so the preview must follow every write.
        FirebaseUtils.setLastMessage("x", preview, tick)
        val expected = listOf(
            Models.MessageModel(messageType = FirebaseUtils.EVENT_TYPE_LEFT) to "❗ A member left",
            Models.MessageModel(messageType = FirebaseUtils.EVENT_TYPE_CREATED) to "❗ Group was created",
            Models.MessageModel(messageType = FirebaseUtils.EVENT_TYPE_REMOVED) to "❗ A member was removed",
            Models.MessageModel(message = "hello", from = "x") to "hello",
            Models.MessageModel(messageType = "image", from = "x") to "🖼 Image",
            Models.MessageModel(messageType = "video", from = "x") to "🎥 Video",
            Models.MessageModel(messageType = "audio", from = "x") to "🎵 Audio",
            Models.MessageModel(messageType = "location", from = "x", caption = "Main St") to "📌 Main St",
            Models.MessageModel(messageType = "location", from = "x") to "📌  Location"
        )
        for ((model, text) in expected) {
            put("chats/me/x/m", model)
            assertEquals(text, preview.text.toString())
        }
        // The tick stays hidden through all these messages.
        assertEquals(View.GONE, tick.visibility)
        // Deleting the whole chat hides the preview.
        put("chats/me/x", null)
        assertEquals(View.GONE, preview.visibility)
    }

    @Test
    fun muteIconShowsOnlyForTrue() {
        val icon = ImageView(context)
        // With no stored value the icon is hidden. Only true shows it, and false hides it again.
        FirebaseUtils.setMuteIcon("x", icon)
        idle()
        assertEquals(View.GONE, icon.visibility)
        put("users/me/muted/x", true)
        assertEquals(View.VISIBLE, icon.visibility)
        put("users/me/muted/x", false)
        assertEquals(View.GONE, icon.visibility)
    }

    @Test
    fun tokenIsStoredOnlyWhenTheRequestSucceeds() {
        // A failed task writes nothing. A successful one stores the token under its id,
        // users/me/tokens/device1 = "token1".
        TokenUpdateListener.onComplete(Tasks.forException(Exception("offline")))
        idle()
        assertNull(read("users/me/tokens", Map::class.java))
        TokenUpdateListener.onComplete(Tasks.forResult(object : InstanceIdResult {
            override fun getId() = "device1"
            override fun getToken() = "token1"
        }))
        idle()
        assertEquals("token1", read("users/me/tokens/device1", String::class.java))
    }
}
