package com.bellaren.sstalk

import android.text.*
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.utils.Pref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf

@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
class TranslateTest {

    // Translates a row; gives the texts its translation line showed.
    private fun MessageActivity.translate(position: Int, line: Int) = ArrayList<String>().also { shown ->
        row(position).findViewById<TextView>(line).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, a: Int, b: Int, c: Int) {}
            override fun onTextChanged(s: CharSequence, a: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable) { shown.add("$s") }
        })
        row(position).performLongClick()
        act(R.id.action_translate)
    }

    @Test fun translatesAfterTheSettings() {
        put("chats/me/bob/m0", msg("hello you"))
        put("chats/me/bob/m1", msg("the cat", "me", 1))
        val chat = chatWith()
        assertEquals(emptyList<String>(), chat.translate(0, R.id.bubble_left_translation))
        confirm()
        val settings = buildActivity(SettingsActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        settings.findViewById<View>(R.id.default_language_button).performClick()
        latestDialog.clickItem(3) // French
        settings.findViewById<View>(R.id.tap_to_reply_checkbox).performClick()
        assertEquals(true, Pref.isTapToReply(settings))
        assertEquals(listOf("Downloading files for English", "English: [fr] hello you"), chat.translate(0, R.id.bubble_left_translation))
        assertEquals(listOf("English: [fr] the cat"), chat.translate(1, R.id.bubble_right_translation))
    }

    @Test fun smartReplies() {
        put("chats/me/bob/m0", msg("hello there"))
        val chat = chatWith()
        val replies = chat.findViewById<RecyclerView>(R.id.smart_reply_recycler)
        val panel = chat.findViewById<View>(R.id.smart_reply_layout)
        assertEquals(listOf("Hello", "How are you?", "👋", "0"), texts(replies) + "${panel.visibility}")
        replies.getChildAt(0).performClick()
        idle()
        assertEquals(listOf("Hello", "1"), listOf("${chat.input.inputEditText.text}", "${keys("chats/me/bob").size}"))
        Pref.isTapToReply(chat, true)
        replies.getChildAt(1).performClick()
        idle()
        assertEquals(listOf(listOf("How are you?"), "", 8), listOf(messages("chats/bob/me"), "${chat.input.inputEditText.text}", panel.visibility))
    }
}
