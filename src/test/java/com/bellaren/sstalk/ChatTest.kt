package com.bellaren.sstalk

import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.*
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.stfalcon.chatkit.messages.MessageInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

internal fun open(intent: Intent) = buildActivity(MessageActivity::class.java, intent).setup().get().also { idle() }
internal fun chatWith(uid: String = "bob", type: String = "single") = signIn().let { open(Intent().putExtra(FirebaseUtils.KEY_UID, uid)
    .putExtra("name_or_number", if (type == "single") "+200" else "").putExtra("target_type", type)) }
internal fun msg(text: String, from: String = "bob", time: Long = 0, type: String = "message", path: String = "") =
    Models.MessageModel(text, "", type, from, type != "message", path, time)
internal val MessageActivity.list get() = findViewById<RecyclerView>(R.id.messagesList)
internal fun MessageActivity.row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
internal fun MessageActivity.act(item: Int) = actionMode!!.menu.performIdentifierAction(item, 0).also { idle() }
internal val MessageActivity.input get() = findViewById<MessageInput>(R.id.messageInputField)
internal fun keys(path: String) = read(path, Map::class.java)?.keys?.map { "$it" } ?: emptyList()
internal fun values(vararg paths: String) = paths.map { read(it, String::class.java) }
internal fun messages(chat: String) = keys(chat).map { values("$chat/$it/message")[0] }
internal fun later(millis: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))
internal fun confirm() = latestDialog.clickButton(BUTTON_POSITIVE)
internal val toast: String get() = ShadowToast.getTextOfLatestToast()

@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
class ChatTest {

    private fun seed(vararg texts: String) = texts.forEachIndexed { i, t -> put("chats/me/bob/m$i", msg(t, if (i == 1) "me" else "bob", i * 9L)) }

    private fun MessageActivity.send(text: String) = input.run { inputEditText.setText(text); button.performClick(); idle() }

    private val MessageActivity.selection get() = "${listOf(selectedMessageIDs, selectedItemPosition, selectedMessageModel.map { it.message })}"

    @Test fun opensAndSends() {
        seed("hi", "yo")
        put("messageStatus/bob/me/m1", Models.MessageStatus(delivered = true))
        val chat = chatWith()
        val tick = shadowOf(chat.row(1).findViewById<android.widget.ImageView>(R.id.message_status_image_view).drawable).createdFromResId
        assertEquals(listOf(R.drawable.ic_delivered_tick, null), listOf(tick, values("messageStatus/me/bob/m0/read")[0]))
        later(1000)
        chat.send("hello")
        assertEquals(listOf("hello"), messages("chats/bob/me"))
        assertEquals(listOf("true", "+200", "+100"), values("messageStatus/me/bob/m0/read", "lastMessage/me/bob/nameOrNumber", "lastMessage/bob/me/nameOrNumber"))
    }

    @Test fun sendsInAGroup() {
        for (uid in listOf("me", "b", "c")) put("groups/g1/members/$uid", Models.GroupMember(uid, removed = uid == "c"))
        chatWith("g1", "group").send("hey")
        assertEquals("[[hey], [], group]", "${listOf(messages("chats/b/g1"), messages("chats/c/g1"), values("lastMessage/b/g1/type")[0])}")
    }

    @Test fun selectsInStepCopiesAndForwards() {
        seed("one", "two", "three")
        put("lastMessage/me/carol", Models.LastMessageDetail("single", "+300"))
        val chat = chatWith()
        chat.row(0).performLongClick()
        chat.row(1).performLongClick() // ignored while selecting
        for (i in listOf(2, 1, 1)) chat.row(i).performClick()
        assertEquals(listOf("2", "[[m0, m2], [0, 2], [one, three]]"), listOf(chat.actionMode!!.title, chat.selection))
        chat.act(R.id.action_copy)
        val copied = chat.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(listOf("one\nthree", "[[], [], []]"), listOf(copied, chat.selection))
        chat.row(1).performLongClick()
        val chosen = ArrayList(chat.selectedMessageModel)
        chat.act(R.id.action_forward)
        // Robolectric hands on the live list; ending the selection empties it.
        val forward = buildActivity(ForwardActivity::class.java, shadowOf(chat).nextStartedActivity.putExtra("msg_model", chosen)).setup().get()
        idle()
        forward.findViewById<RecyclerView>(R.id.chat_forward_list).getChildAt(0).performClick()
        open(shadowOf(forward).nextStartedActivity)
        assertEquals(listOf(listOf("two"), listOf("two")), listOf(messages("chats/carol/me"), messages("chats/me/carol")))
    }

    @Test fun deletesWithOneSnackbarAndClears() {
        seed("one", "two", "three")
        val chat = chatWith()
        var snackbars = 0
        chat.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(p: View, c: View) { snackbars++ }
            override fun onChildViewRemoved(p: View, c: View) = Unit
        })
        chat.row(0).performLongClick()
        chat.row(2).performClick()
        chat.act(R.id.action_delete)
        confirm()
        later(5000)
        assertEquals(listOf(listOf("two"), 1, "+200"), listOf(messages("chats/me/bob"), snackbars, values("lastMessage/me/bob/nameOrNumber")[0]))
        shadowOf(chat).clickMenuItem(R.id.chat_clear)
        confirm()
        assertEquals(listOf(emptyList<String>(), "Messages cleared"), listOf(keys("chats/me/bob"), toast))
    }

    @Test fun scrolls() {
        for (i in 10..39) put("chats/me/bob/m$i", msg("m$i", time = i * 86_400_000L - 43_200_000))
        val chat = chatWith()
        val views = listOf(R.id.bottomScrollButton, R.id.smart_reply_root_layout, R.id.dateStickyHeader).map { chat.findViewById<View>(it) }
        val scroll = { position: Int -> chat.list.scrollToPosition(position); later(1000); views.map { it.visibility } }
        assertEquals(listOf(listOf(0, 8, 8), listOf("20 January 1970")), listOf(scroll(10), texts(views[2])))
        for (y in listOf(100f, 200f)) chat.list.dispatchTouchEvent(MotionEvent.obtain(0, 0, if (y < 200) 0 else 2, 9f, y, 0))
        assertEquals(0, views[2].visibility)
        assertEquals(8, scroll(1)[2])
        views[0].performClick()
        later(1000)
        assertEquals(listOf(8, 0, 8), views.map { it.visibility })
    }
}
