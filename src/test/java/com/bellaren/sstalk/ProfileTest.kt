/*
 * Robolectric tests for UserProfileActivity on a user or on group g1. They cover the shared media
 * list, group info, member options, leaving, blocking, renaming, the group picture, adding members
 * and admin-only rules. setUp signs in and prepares Picasso. openProfile stores the activity in
 * profile and idles, so it must run before any helper that reads profile. Helpers lay
 * RecyclerViews out by hand and pick dialog items by index, so the tests depend on each dialog's
 * item order.
 */
package com.bellaren.sstalk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bellaren.sstalk.models.Models
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Set by every openProfile call; the helpers read it.
     */
    private lateinit var profile: UserProfileActivity
    /**
     * Maps uid to phone number. putMembers uses getValue, so an unknown uid throws.
     */
    private val phones = mapOf("me" to "+100", "ann" to "+200", "bob" to "+300", "cat" to "+400")
    private val optionsButton get() = profile.findViewById<TextView>(R.id.profile_options_button)

    @Before
    fun setUp() {
        signIn()
        setUpPicasso()
    }

    /**
     * isGroup is true only for g1. It returns the activity controller so a test can destroy the
     * screen.
     */
    private fun openProfile(uid: String = "g1", name: String = "Team") =
        Robolectric.buildActivity(UserProfileActivity::class.java,
            Intent().putExtra("uid", uid).putExtra("name", name).putExtra("isGroup", uid == "g1")).setup().also {
            profile = it.get()
            idle()
        }

    /** The first member is the admin. */
    private fun putMembers(vararg uids: String) {
        for (uid in uids) {
            // Only the first uid gets the admin flag: putMembers("ann", "me", "bob") makes ann the
            // admin.
            put("groups/g1/members/$uid", Models.GroupMember(uid, phones.getValue(uid), uid == uids[0]))
        }
    }

    /**
     * Reading as Any returns raw values such as Boolean true or a String, which assertions compare
     * directly.
     */
    private fun read(path: String) = read(path, Any::class.java)

    private fun adminFlags(vararg uids: String) = uids.map { read("groups/g1/members/$it/admin") }

    /**
     * Lays the list out on each call so its children exist. getChildAt returns null when there are
     * fewer rows than position + 1.
     */
    private fun row(position: Int, listId: Int = R.id.profile_members_recyclerview) = profile.findViewById<RecyclerView>(listId).run {
        layout(0, 0, 1000, 2000)
        getChildAt(position)
    }

    /**
     * Pairs the row's first text with the visibility of its admin badge.
     */
    private fun nameAndBadge(position: Int) = row(position).let { texts(it)[0] to it.findViewById<View>(R.id.admin_textview).visibility }

    private fun pickMemberOption(position: Int, option: Int) {
        row(position).performClick()
        latestDialog.clickItem(option)
    }

    /**
     * A fresh RoboMenu is filled through onCreateOptionsMenu on each call, so the menu reflects
     * the screen's current state. findItem gives null for an item the menu leaves out.
     */
    private fun menuItem(id: Int) = RoboMenu(profile).also { profile.onCreateOptionsMenu(it) }.findItem(id)

    private fun pickGroupOption(option: Int) {
        profile.onOptionsItemSelected(menuItem(R.id.profile_menu_group_options))
        latestDialog.clickItem(option)
    }

    private fun confirm() = latestDialog.clickButton(DialogInterface.BUTTON_POSITIVE)

    private fun latestToast() = ShadowToast.getTextOfLatestToast()

    /**
     * Lists the labels of the latest list dialog from its adapter, in display order.
     */
    private fun dialogItems() = with(latestDialog.listView.adapter) { (0 until count).map { getItem(it).toString() } }

    /**
     * Polls up to 99 times, idling and sleeping 250 ms in real time so background decoding can
     * finish. The final assert reports the actual width if it never matched.
     */
    private fun waitForPictureWidth(width: Int) {
        val picture = profile.findViewById<ImageView>(R.id.user_profile_imageview)
        repeat(99) {
            if (picture.drawable.intrinsicWidth == width) return
            idle()
            SystemClock.sleep(250)
        }
        assertEquals(width, picture.drawable.intrinsicWidth)
    }

    /**
     * A width × 4 PNG in a temp file. Its width is what waitForPictureWidth watches.
     */
    private fun pngFile(width: Int) = File.createTempFile("picture", ".png").apply {
        outputStream().use { Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Returns the type and text of every entry in the user's copy of the g1 chat.
     */
    private fun groupEvents(uid: String) =
        read("chats/$uid/g1", Map::class.java)!!.values.map { (it as Map<*, *>)["messageType"] to it["message"] }

    /**
     * Flags must match exactly. Extras are compared as a map, and null means the intent has none.
     */
    private fun assertStarted(activity: Class<*>, flags: Int, extras: Map<String, Any>?) {
        val intent = shadowOf(profile).nextStartedActivity
        assertEquals(activity.name, intent.component!!.className)
        assertEquals(flags, intent.flags)
        assertEquals(extras, intent.extras?.run { keySet().associateWith { get(it) } })
    }

    @Test
    fun pictureAndMedia() {
        // Messages 1 and 2 point at an existing file, message 3 at a missing one, and message 4 is
        // text. Only 1 and 2 are listed, and row 0 is image 1, the later one.
        val picture = pngFile(6).path
        put("users/bob/profile_pic_url", "file://$picture")
        put("chats/me/bob/1", Models.MessageModel(messageType = "image", file_local_path = picture, timeInMillis = 2))
        put("chats/me/bob/2", Models.MessageModel(messageType = "audio", file_local_path = picture, timeInMillis = 1))
        put("chats/me/bob/3", Models.MessageModel(messageType = "image", file_local_path = "/gone"))
        put("chats/me/bob/4", Models.MessageModel(messageType = "text"))
        val screen = openProfile("bob", "+300")
        waitForPictureWidth(6)
        assertEquals(2, profile.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter!!.itemCount)
        row(0, R.id.mediaRecyclerView).performClick()
        assertStarted(ImagePreviewActivity::class.java, 0, mapOf("local_path" to picture))
        put("chats/me/bob", null)
        // Once the chat is deleted, no row is left.
        assertEquals(null, row(0, R.id.mediaRecyclerView))
        // A closed screen no longer follows the chat.
        screen.destroy()
        put("chats/me/bob/1", Models.MessageModel(messageType = "image", file_local_path = picture))
        // Writes after destroy do not reach messageModels.
        assertEquals(0, profile.messageModels.size)
    }

    @Test
    fun groupInfoAndMemberOptions() {
        put("users/ann/phone", "+200")
        // GregorianCalendar months start at 0, so month 8 is September, shown as "13 September
        // 2020".
        put("groups/g1/info", Models.Group("ann", java.util.GregorianCalendar(2020, 8, 13).timeInMillis))
        putMembers("me", "ann", "bob")
        put("groups/g1/members/bob/removed", true)
        openProfile()
        assertEquals("Created by +200 on 13 September 2020", texts(profile.findViewById(R.id.toolbar_subtitle_textView))[0])
        // Bob is removed, so two rows remain: ann first, then me with the admin badge.
        assertEquals(listOf("+200" to View.GONE, "+100" to View.VISIBLE), (0..1).map(::nameAndBadge))

        row(0).performClick()
        // The index-based picks below follow this order: 0 make admin, 1 remove, 2 profile, 3
        // message, 4 call.
        assertEquals(listOf("Make admin", "Remove from group", "View profile", "Message", "Call"), dialogItems())
        latestDialog.clickItem(0)
        confirm()
        assertEquals("+200" to View.VISIBLE, nameAndBadge(0))

        pickMemberOption(0, 2)
        assertStarted(UserProfileActivity::class.java, 0, mapOf("isGroup" to false, "name" to "+200", "uid" to "ann"))
        pickMemberOption(0, 3)
        assertStarted(MessageActivity::class.java, Intent.FLAG_ACTIVITY_CLEAR_TOP,
            mapOf("name_or_number" to "+200", "target_type" to "single", "uid" to "ann"))
        // Calling needs CALL_PHONE and a confirmation before the tel: intent starts.
        shadowOf(profile.application).grantPermissions("android.permission.CALL_PHONE")
        pickMemberOption(0, 4)
        confirm()
        assertEquals("tel:+200", shadowOf(profile).nextStartedActivity.dataString)

        // Removing ann sets her flag and writes a removed event with her number into her chat.
        pickMemberOption(0, 1)
        confirm()
        assertEquals(true, read("groups/g1/members/ann/removed"))
        assertEquals(listOf("removed" to "+200"), groupEvents("ann"))
    }

    @Test
    fun leaveGroupAndBlockUser() {
        putMembers("me", "ann", "bob")
        openProfile()
        // As a member, the options button leaves after confirmation, and a left event with my
        // number goes to each of the three chats.
        optionsButton.performClick()
        confirm()
        assertEquals(true, read("groups/g1/members/me/removed"))
        for (uid in listOf("me", "ann", "bob")) {
            assertEquals(listOf("left" to "+100"), groupEvents(uid))
        }
        // ann takes over as admin.
        assertEquals(listOf(true, false), adminFlags("ann", "bob"))
        assertEquals("Group left", latestToast())
        assertTrue(profile.isFinishing)

        openProfile("bob", "+300")
        // The button toggles the block: the first confirm stores true and shows "Unblock", the
        // second stores false and shows "Block".
        for ((blocked, buttonText) in listOf(true to "Unblock", false to "Block")) {
            optionsButton.performClick()
            confirm()
            assertEquals(blocked to buttonText, read("blocked/me/bob") to optionsButton.text.toString())
        }
    }

    @Test
    fun groupPictureAndName() {
        putMembers("me", "ann")
        put("users/me/phone", "+100")
        put("groups/g1/info", Models.Group("me"))
        openProfile()
        // Option 1 starts an activity for a result; a 9-pixel-wide PNG is fed back as its data.
        pickGroupOption(1)
        val crop = shadowOf(profile).nextStartedActivityForResult.intent
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pngFile(9))))
        // The upload comes back cropped to 4x4.
        waitForPictureWidth(4)
        // Option 2 removes the picture by storing an empty link.
        pickGroupOption(2)
        confirm()
        assertEquals("", read("groups/g1/info/profile_pic_url"))

        pickGroupOption(0)
        val renameDialog = latestDialog
        // The name field is the first child of the dialog's custom frame.
        val nameInput = renameDialog.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as TextView
        nameInput.setText("abc")
        confirm()
        // "abc" is refused: the dialog stays open and no name is written.
        assertTrue(renameDialog.isShowing)
        assertEquals(null, read("groups/g1/info/name"))
        nameInput.setText("Crew")
        confirm()
        // The new name reaches the group info and every member's lastMessage. Home is then
        // restarted as a new task, and the profile finishes.
        for (path in listOf("groups/g1/info/name", "lastMessage/me/g1/nameOrNumber", "lastMessage/ann/g1/nameOrNumber")) {
            assertEquals("Crew", read(path))
        }
        assertStarted(HomeActivity::class.java, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK, null)
        assertTrue(profile.isFinishing)
    }

    @Test
    fun addsMembers() {
        putMembers("me", "ann")
        for (uid in listOf("ann", "bob", "cat")) {
            put("lastMessage/me/$uid", Models.LastMessageDetail("single", phones.getValue(uid)))
        }
        put("lastMessage/me/g2", Models.LastMessageDetail("group", "Club"))
        openProfile()
        profile.onOptionsItemSelected(menuItem(R.id.profile_menu_add_members))
        idle()
        // Only single conversations whose user is not yet a member are offered: bob (+300) and cat
        // (+400). Ann is a member, and g2 is a group.
        assertEquals(listOf("+300", "+400"), dialogItems())
        latestDialog.clickItem(0)
        latestDialog.clickItem(1)
        confirm()
        for (uid in listOf("bob", "cat")) {
            assertEquals(phones[uid], read("groups/g1/members/$uid/phoneNumber"))
            assertEquals("Team", read("lastMessage/$uid/g1/nameOrNumber"))
        }
        // Adding two members shows one toast, not one for each.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("New member added", latestToast())
    }

    @Test
    fun adminRules() {
        putMembers("ann", "me", "bob")
        openProfile()
        assertEquals(null, menuItem(R.id.profile_menu_add_members))
        // Row 1 is bob.
        for (option in 0..1) {
            pickMemberOption(1, option)
            assertEquals("You have to be an admin to remove someone", latestToast())
        }
        // A non-admin leaving does not change anyone's admin flag.
        optionsButton.performClick()
        confirm()
        assertEquals(listOf(true, false), adminFlags("ann", "bob"))
    }
}
