/*
 * Drives a chat's translation and smart replies end to end. A translation first shows nothing,
 * then works once SettingsActivity sets a default language. A suggestion fills the input, or is
 * sent when tap-to-reply is on.
 */
package com.bellaren.sstalk

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.utils.Pref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class TranslateTest {

    /** Translates a row; gives the texts its translation line showed. */
    private fun MessageActivity.translate(position: Int, translationLine: Int): List<String> {
        val shown = ArrayList<String>()
        // Watching afterTextChanged records every text set on the line, in order, such as a
        // download notice and then the result.
        row(position).findViewById<TextView>(translationLine).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                shown.add(s.toString())
            }
        })
        row(position).performLongClick()
        clickAction(R.id.action_translate)
        return shown
    }

    @Test
    fun translatesAfterTheSettings() {
        put("chats/me/bob/m0", message("hello you"))
        put("chats/me/bob/m1", message("the cat", "me", 1))
        put("chats/me/bob/m2", message("hola amigo", time = 2))
        val chat = openChatWith()
        // Before a default language is set, translating leaves the translation line unchanged.
        assertEquals(emptyList<String>(), chat.translate(0, R.id.bubble_left_translation))
        confirmDialog()
        val settings = launch<SettingsActivity>(chat.nextStartedIntent)
        settings.findViewById<View>(R.id.default_language_button).performClick()
        latestDialog.clickItem(3) // French
        settings.findViewById<View>(R.id.tap_to_reply_checkbox).performClick()
        assertTrue(Pref.isTapToReply(settings))
        // Row 0 has the English words "hello" and "you", so it is identified as English, and the
        // first use shows a download line before the translation.
        assertEquals(listOf("Downloading files for English", "English: [fr] hello you"), chat.translate(0, R.id.bubble_left_translation))
        // Row 1 is the local user's own English message and shows no download line, since English
        // was already fetched for row 0.
        assertEquals(listOf("English: [fr] the cat"), chat.translate(1, R.id.bubble_right_translation))
        // The French model is there, the Spanish one is fetched first.
        assertEquals(listOf("Downloading files for Spanish", "Spanish: [fr] hola amigo"), chat.translate(2, R.id.bubble_left_translation))
    }

    @Test
    fun smartRepliesFillTheInputOrSend() {
        put("chats/me/bob/m0", message("hello there"))
        val chat = openChatWith()
        val replies = chat.findViewById<RecyclerView>(R.id.smart_reply_recycler)
        val panel = chat.findViewById<View>(R.id.smart_reply_layout)
        assertEquals(listOf("Hello", "How are you?", "👋"), texts(replies))
        assertEquals(View.VISIBLE, panel.visibility)
        replies.getChildAt(0).performClick()
        idle()
        // With tap-to-reply off, a click only fills the input; chats/me/bob still holds just m0,
        // so nothing was sent.
        assertEquals("Hello", chat.messageInput.inputEditText.text.toString())
        assertEquals(listOf("m0"), childKeys("chats/me/bob"))

        Pref.isTapToReply(chat, true)
        // With tap-to-reply on, the click sends "How are you?", seen in chats/bob/me, then empties
        // the input and hides the panel.
        replies.getChildAt(1).performClick()
        idle()
        assertEquals(listOf("How are you?"), messageTexts("chats/bob/me"))
        assertEquals("", chat.messageInput.inputEditText.text.toString())
        assertEquals(View.GONE, panel.visibility)
    }
}
