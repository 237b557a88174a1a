/*
 * Robolectric tests for the chat screen. Each test writes data to paths with put, opens
 * MessageActivity through openChatWith, and drives the screen's views: rows, the input field, the
 * action-mode menu and the overlays. It then reads the paths back with readString, childKeys or
 * messageTexts to check what the screen wrote. The top-level helpers are internal, so the other
 * test classes in this package share them. Time moves only when advanceClock steps the paused main
 * looper, which lets timed behaviour be checked at exact points.
 */
package com.bellaren.sstalk

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.stfalcon.chatkit.messages.MessageInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Robolectric's setup() takes the activity through create, start, resume and visible before get()
 * returns it, so views and listeners are live when the caller gets the activity.
 */
internal inline fun <reified T : Activity> launch(intent: Intent = Intent()) = Robolectric.buildActivity(T::class.java, intent).setup().get()
/**
 * Each read pops the next intent from the shadow's queue of started activities. Two reads in a row
 * therefore return two different intents, and a read with nothing queued returns null.
 */
internal val Activity.nextStartedIntent: Intent get() = shadowOf(this).nextStartedActivity

/**
 * Idling the main looper after launch lets the chat's posted work run before the caller asserts
 * anything.
 */
internal fun openChat(intent: Intent) = launch<MessageActivity>(intent).also { idle() }

/** Signs in as me (+100) and opens a chat with a user (+200) or a group. */
internal fun openChatWith(uid: String = "bob", type: String = "single"): MessageActivity {
    signIn()
    val name = if (type == "single") "+200" else ""
    return openChat(Intent().putExtra("uid", uid).putExtra("name_or_number", name).putExtra("target_type", type))
}

/**
 * The arguments are positional and follow the model's constructor order. The fifth argument is
 * true for every type except "message", so it is true for "audio" and false for plain text.
 */
internal fun message(text: String, from: String = "bob", time: Long = 0, type: String = "message", localPath: String = "") =
    Models.MessageModel(text, "", type, from, type != "message", localPath, time)

internal val MessageActivity.messageList: RecyclerView get() = findViewById(R.id.messagesList)
internal val MessageActivity.messageInput: MessageInput get() = findViewById(R.id.messageInputField)
/**
 * findViewHolderForAdapterPosition returns null for a position that has not been laid out, so the
 * !! throws when a row is off screen.
 */
internal fun MessageActivity.row(position: Int) = messageList.findViewHolderForAdapterPosition(position)!!.itemView
/**
 * Needs an action mode, which only exists once a long-click has started a selection; otherwise the
 * !! throws. The idle afterwards lets the action's writes finish.
 */
internal fun MessageActivity.clickAction(item: Int) = actionMode!!.menu.performIdentifierAction(item, 0).also { idle() }

internal fun readString(path: String) = read(path, String::class.java)
/**
 * A path that does not exist reads as null and gives an empty list, so an empty chat compares
 * equal to emptyList().
 */
internal fun childKeys(path: String) = read(path, Map::class.java)?.keys?.map { it.toString() } ?: emptyList()
/**
 * Gives one message text per child key, so a chat holding one message yields a one-element list.
 */
internal fun messageTexts(chat: String) = childKeys(chat).map { readString("$chat/$it/message") }

/**
 * Runs every main-looper task due within the next millis, moving the paused clock forward by that
 * amount.
 */
internal fun advanceClock(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
internal fun confirmDialog() = latestDialog.clickButton(DialogInterface.BUTTON_POSITIVE)
internal val toastText: String get() = ShadowToast.getTextOfLatestToast()

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    // Message index 1 is from "me" and the others are from "bob", each at time index * 9.
    // putChat("hi", "yo") writes m0 from bob at 0 and m1 from me at 9, so row 1 is always my own
    // message.
    private fun putChat(vararg texts: String) {
        texts.forEachIndexed { index, text ->
            put("chats/me/bob/m$index", message(text, if (index == 1) "me" else "bob", index * 9L))
        }
    }

    // Types into MessageInput's edit text and clicks its send button, then idles so the write has
    // landed before the caller reads the paths.
    private fun MessageActivity.send(text: String) {
        messageInput.inputEditText.setText(text)
        messageInput.button.performClick()
        idle()
    }

    @Test
    fun showsTicksMarksReadAndSends() {
        putChat("hi", "yo")
        // The status is written under the recipient's side, messageStatus/bob/me, because m1 is my
        // message to bob.
        put("messageStatus/bob/me/m1", Models.MessageStatus(delivered = true))
        val chat = openChatWith()
        val tick = chat.row(1).findViewById<ImageView>(R.id.message_status_image_view)
        assertEquals(R.drawable.ic_delivered_tick, shadowOf(tick.drawable).createdFromResId)
        // Marked read a second after it shows.
        assertNull(readString("messageStatus/me/bob/m0/read"))
        advanceClock(1000)
        assertEquals("true", readString("messageStatus/me/bob/m0/read"))
        // Sending writes into bob's copy, chats/bob/me. Each side's lastMessage entry then names
        // the other party: "+200" from the name extra, and "+100" for me.
        chat.send("hello")
        assertEquals(listOf("hello"), messageTexts("chats/bob/me"))
        assertEquals("+200", readString("lastMessage/me/bob/nameOrNumber"))
        assertEquals("+100", readString("lastMessage/bob/me/nameOrNumber"))
    }

    @Test
    fun sendsToTheGroupsCurrentMembers() {
        // Member c is marked removed, so only b should receive the group message.
        for (uid in listOf("me", "b", "c")) {
            put("groups/g1/members/$uid", Models.GroupMember(uid, removed = uid == "c"))
        }
        openChatWith("g1", "group").send("hey")
        assertEquals(listOf("hey"), messageTexts("chats/b/g1"))
        // The removed member's copy stays empty.
        assertEquals(emptyList<String>(), messageTexts("chats/c/g1"))
        assertEquals("group", readString("lastMessage/b/g1/type"))
    }

    @Test
    fun selectsCopiesAndForwards() {
        putChat("one", "two", "three")
        put("lastMessage/me/carol", Models.LastMessageDetail("single", "+300"))
        val chat = openChatWith()
        // The long-click on row 0 starts the selection with that row.
        chat.row(0).performLongClick()
        // Ignored while selecting.
        chat.row(1).performLongClick()
        // Clicking 2, then 1, then 1 again adds row 2, adds row 1 and then drops it. That leaves
        // rows 0 and 2, so the title reads "2".
        for (position in listOf(2, 1, 1)) {
            chat.row(position).performClick()
        }
        assertEquals("2", chat.actionMode!!.title)
        assertEquals(listOf("m0", "m2"), chat.selectedMessageIDs)
        assertEquals(listOf(0, 2), chat.selectedItemPosition)
        assertEquals(listOf("one", "three"), chat.selectedMessageModel.map { it.message })

        // Copy joins the selected texts with a newline, puts them on the clipboard and ends the
        // selection, which empties all three selection lists.
        chat.clickAction(R.id.action_copy)
        val clip = chat.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("one\nthree", clip.getItemAt(0).text.toString())
        assertEquals(emptyList<Any>(), chat.selectedMessageIDs + chat.selectedItemPosition + chat.selectedMessageModel)

        chat.row(1).performLongClick()
        val chosen = ArrayList(chat.selectedMessageModel)
        chat.clickAction(R.id.action_forward)
        // Robolectric hands on the live list; ending the selection empties it.
        val forward = launch<ForwardActivity>(chat.nextStartedIntent.putExtra("msg_model", chosen))
        idle()
        // Child 0 is the conversation with carol, the only entry written under lastMessage/me.
        forward.findViewById<RecyclerView>(R.id.chat_forward_list).getChildAt(0).performClick()
        // Opening the chat started by the forward screen writes the forwarded message into both
        // sides of the carol conversation.
        openChat(forward.nextStartedIntent)
        assertEquals(listOf("two"), messageTexts("chats/carol/me"))
        assertEquals(listOf("two"), messageTexts("chats/me/carol"))
    }

    @Test
    fun deletesWithOneSnackbarAndClears() {
        putChat("one", "two", "three")
        val chat = openChatWith()
        var snackbars = 0
        // Every child added to the content view is counted as a snackbar. Deleting two messages
        // must add exactly one.
        chat.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                snackbars++
            }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        // Rows 0 and 2 are selected, so only "two" should survive.
        chat.row(0).performLongClick()
        chat.row(2).performClick()
        chat.clickAction(R.id.action_delete)
        confirmDialog()
        // Moving the clock 5 s lets any delayed work tied to the snackbar run before the chat is
        // checked.
        advanceClock(5000)
        assertEquals(listOf("two"), messageTexts("chats/me/bob"))
        assertEquals(1, snackbars)
        // Deleting messages leaves the conversation's lastMessage name in place.
        assertEquals("+200", readString("lastMessage/me/bob/nameOrNumber"))

        // Clear is an options-menu item. After confirmation the whole chat path has no children,
        // and a toast reports it.
        shadowOf(chat).clickMenuItem(R.id.chat_clear)
        confirmDialog()
        assertEquals(emptyList<String>(), childKeys("chats/me/bob"))
        assertEquals("Messages cleared", toastText)
    }

    @Test
    fun scrollButtonAndDateHeaderFollowTheScroll() {
        for (day in 10..39) {
            // Day d is stamped at d * 86,400,000 − 43,200,000 ms, which is noon UTC on day d of
            // January 1970 (days past 31 roll into February). For example, m20 falls at noon on 20
            // January, so its date is the same in any zone within 12 hours of UTC.
            put("chats/me/bob/m$day", message("m$day", time = day * 86_400_000L - 43_200_000))
        }
        val chat = openChatWith()
        val scrollButton = chat.findViewById<View>(R.id.bottomScrollButton)
        val dateHeader = chat.findViewById<View>(R.id.dateStickyHeader)
        val smartReplies = chat.findViewById<View>(R.id.smart_reply_root_layout)
        val overlays = listOf(scrollButton, smartReplies, dateHeader)
        // Position 10 holds m20, because the messages are listed m10 to m39 in time order. Away
        // from the bottom, only the scroll button shows.
        chat.messageList.scrollToPosition(10)
        advanceClock(1000)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), overlays.map { it.visibility })
        assertEquals(listOf("20 January 1970"), texts(dateHeader))

        // A touch drag of 100 px down the list makes the date header visible.
        chat.messageList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9f, 100f, 0))
        chat.messageList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 9f, 200f, 0))
        assertEquals(View.VISIBLE, dateHeader.visibility)
        // One second after scrolling to position 1, the header is hidden again.
        chat.messageList.scrollToPosition(1)
        advanceClock(1000)
        assertEquals(View.GONE, dateHeader.visibility)

        // The scroll button jumps to the bottom. After a second the button is gone and the smart
        // replies show.
        scrollButton.performClick()
        advanceClock(1000)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), overlays.map { it.visibility })
    }
}
