package com.bellaren.sstalk

import android.content.Intent
import android.graphics.Bitmap.*
import android.net.Uri
import android.os.SystemClock
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var a: UserProfileActivity
    private val OPT = R.id.profile_menu_group_options

    @Before
    fun setUp() { signIn(); setUpPicasso() }

    private fun open(u: String = "g1", n: String = "Team", g: Boolean = true) {
        a = Robolectric.buildActivity(UserProfileActivity::class.java, Intent()
            .putExtra(FirebaseUtils.KEY_UID, u).putExtra(FirebaseUtils.KEY_NAME, n).putExtra("isGroup", g)).setup().get(); idle()
    }
    private fun ph(u: String) = "+${listOf("me", "ann", "bob", "cat").indexOf(u) + 1}00"
    // g1's members, first is admin
    private fun group(vararg u: String) = u.forEach { put("groups/g1/members/$it", Models.GroupMember(it, ph(it), it == u[0])) }
    private fun m(p: String) = v("groups/g1/members/$p")
    private fun admins() = listOf(m("ann/admin"), m("bob/admin"))
    private fun v(p: String) = read(p, Any::class.java)
    private fun row(i: Int, id: Int = R.id.profile_members_recyclerview) =
        a.findViewById<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 1000, 2000) }.getChildAt(i)
    private fun tap(i: Int, o: Int) { row(i).performClick(); idle(); latestDialog.clickItem(o) }
    private fun menu(id: Int) = RoboMenu(a).also { a.onCreateOptionsMenu(it) }.findItem(id)
    private fun press(id: Int, o: Int) { a.onOptionsItemSelected(menu(id)); idle(); if (o >= 0) latestDialog.clickItem(o) }
    private fun yes() = latestDialog.clickButton(-1) // positive
    private val button get() = a.findViewById<Button>(R.id.profile_options_button)
    private fun until(c: () -> Boolean) = repeat(99) { if (!c()) { idle(); SystemClock.sleep(250) } }.also { assertTrue(c()) }
    private fun pic() = a.findViewById<ImageView>(R.id.user_profile_imageview).drawable.intrinsicWidth
    private fun png(w: Int) = File(RuntimeEnvironment.getApplication().filesDir, "$w.png").apply {
        outputStream().use { createBitmap(w, 4, Config.ARGB_8888).compress(CompressFormat.PNG, 100, it) } }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun items() = latestDialog.listView.adapter.run { (0 until count).map { "${getItem(it)}" } }
    private fun events(u: String) = (v("chats/$u/g1") as Map<*, *>).values.map { (it as Map<*, *>).let { m -> "${m["messageType"]} ${m["message"]}" } }
    private fun started() = shadowOf(a).nextStartedActivity.run { "${component?.shortClassName} $flags ${extras?.run { keySet().sorted().map { "$it=${get(it)}" } }}" }

    @Test
    fun pictureAndMedia() {
        val f = png(6).path
        put("users/bob/profile_pic_url", "file://$f")
        val mm = { t: String, p: String, n: Long -> Models.MessageModel(messageType = t, file_local_path = p, timeInMillis = n) }
        put("chats/me/bob", mapOf("1" to mm("image", f, 2), "2" to mm("audio", f, 1), "3" to mm("image", "/gone", 0), "4" to mm("text", "", 0)))
        open("bob", "+300", false)
        until { pic() == 6 }
        assertEquals(2, a.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter!!.itemCount)
        row(0, R.id.mediaRecyclerView).performClick()
        assertEquals(".ImagePreviewActivity 0 [local_path=$f]", started())
    }

    @Test
    fun groupInfo() {
        put("users/ann/phone", "+200")
        put("groups/g1/info", Models.Group("ann", java.util.GregorianCalendar(2020, 8, 13).timeInMillis))
        group("me", "ann", "bob"); put("groups/g1/members/bob/removed", true)
        open()
        assertEquals("Created by +200 on 13 September 2020", texts(a.findViewById(R.id.toolbar_subtitle_textView))[0])
        val rows = { (0..1).map { row(it).run { texts(this)[0] + findViewById<View>(R.id.admin_textview).visibility } } }
        assertEquals(listOf("+2008", "+1000"), rows())
        row(0).performClick()
        assertEquals(listOf("Make admin", "Remove from group", "View profile", "Message", "Call"), items())
        latestDialog.clickItem(0); yes()
        assertEquals("+2000", rows()[0])
        tap(0, 2); assertEquals(".UserProfileActivity 0 [isGroup=false, name=+200, uid=ann]", started())
        tap(0, 3); assertEquals(".MessageActivity ${Intent.FLAG_ACTIVITY_CLEAR_TOP} [name_or_number=+200, target_type=single, uid=ann]", started())
        shadowOf(a.application).grantPermissions("android.permission.CALL_PHONE")
        tap(0, 4); yes()
        assertEquals("tel:+200", "${shadowOf(a).nextStartedActivity.data}")
        tap(0, 1); yes()
        assertEquals(listOf(true, "removed +200"), listOf(m("ann/removed")) + events("ann"))
    }

    @Test
    fun leaveAndBlock() {
        group("me", "ann", "bob")
        open()
        button.performClick(); yes()
        assertEquals(true, m("me/removed"))
        for (u in listOf("me", "ann", "bob")) assertEquals(listOf("left +100"), events(u))
        assertEquals(listOf(true, false, "Group left", true), admins() + toast() + a.isFinishing)
        open("bob", "+300", false)
        for (s in listOf(true, false)) { button.performClick(); yes(); assertEquals(listOf(s, if (s) "Unblock" else "Block"), listOf(v("blocked/me/bob"), "${button.text}")) }
    }

    @Test
    fun groupOptions() {
        group("me", "ann")
        put("users/me/phone", "+100")
        put("groups/g1/info", Models.Group("me"))
        for (u in listOf("me", "ann")) put("lastMessage/$u/g1", Models.LastMessageDetail("group", "Team"))
        open()
        press(OPT, 1)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, -1, Intent().setData(Uri.fromFile(png(9)))) // -1: RESULT_OK
        until { pic() == 4 } // the upload, cropped 4x4
        press(OPT, 2); yes()
        assertEquals("", v("groups/g1/info/profile_pic_url"))
        press(OPT, 0)
        val d = latestDialog
        val e = d.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText
        e.setText("abc"); yes()
        assertEquals(listOf(true, null), listOf(d.isShowing, v("groups/g1/info/name")))
        e.setText("Crew"); yes()
        for (p in listOf("groups/g1/info/name", "lastMessage/me/g1/nameOrNumber", "lastMessage/ann/g1/nameOrNumber")) assertEquals("Crew", v(p))
        assertEquals(".HomeActivity ${Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK} null", started())
        assertTrue(a.isFinishing)
    }

    @Test
    fun addMembers() {
        group("me", "ann")
        put("lastMessage/me", listOf("ann", "bob", "cat", "g2").associateWith { Models.LastMessageDetail(if (it == "g2") "group" else "single", ph(it)) })
        open()
        press(R.id.profile_menu_add_members, -1)
        assertEquals(listOf("+300", "+400"), items())
        (0..1).forEach(latestDialog::clickItem); yes()
        for (u in listOf("bob", "cat")) assertEquals(listOf(ph(u), "Team"), listOf(m("$u/phoneNumber"), v("lastMessage/$u/g1/nameOrNumber")))
        assertEquals(listOf(1, "New member added"), listOf(ShadowToast.shownToastCount(), toast()))
    }

    @Test
    fun rules() {
        group("ann", "me", "bob")
        open()
        assertNull(menu(R.id.profile_menu_add_members))
        for (o in 0..1) { tap(1, o); assertEquals("You have to be an admin to remove someone", toast()) }
        button.performClick(); yes()
        assertEquals(listOf(true, false), admins())
    }
}
