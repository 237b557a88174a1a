/*
 * Robolectric tests for FirebaseUtils helpers that bind stored data to views, files and dialogs:
 * delivery ticks, the cached profile thumbnail and group admin actions. setUp signs in and
 * prepares Picasso before every test. Each test then changes a path with put and checks that the
 * bound view, the cached file or the group path follows.
 */
package com.bellaren.sstalk

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import com.bellaren.sstalk.models.Models
import com.bellaren.sstalk.utils.FirebaseUtils
import com.bellaren.sstalk.utils.Pref
import com.bellaren.sstalk.utils.utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    /**
     * Fetched from RuntimeEnvironment on every use, so it is always the current test's
     * application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        signIn()
        setUpPicasso()
    }

    /**
     * Compares icons by the resource id their drawable was created from.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun ticksGoFromPendingToSentDeliveredAndRead() {
        // Only this view has the message_status_image_view id. The view without it is expected to
        // get the round icon set instead of the ticks.
        val outgoing = ImageView(context).apply { id = R.id.message_status_image_view }
        val round = ImageView(context)
        FirebaseUtils.setDeliveryStatusTick("bob", "m1", outgoing)
        FirebaseUtils.setDeliveryStatusTick("bob", "m1", round)
        // Before any status exists, both views show the pending icon.
        idle()
        assertEquals(R.drawable.ic_message_pending_gray_24dp, icon(outgoing))
        assertEquals(R.drawable.ic_message_pending_gray_24dp, icon(round))
        val steps = listOf(
            Models.MessageStatus() to listOf(R.drawable.ic_tick_sent_grey_24dp, R.drawable.ic_sent_round),
            Models.MessageStatus(delivered = true) to listOf(R.drawable.ic_delivered_tick, R.drawable.ic_delivered_round),
            Models.MessageStatus(read = true, delivered = true) to listOf(R.drawable.ic_read_green, R.drawable.ic_read_round)
        )
        for ((status, icons) in steps) {
            // The target keeps the status of my message.
            put("messageStatus/bob/me/m1", status)
            // The check follows each put with no idle, so the views must update as soon as the
            // status changes.
            assertEquals(icons, listOf(icon(outgoing), icon(round)))
        }
    }

    @Test
    fun profileThumbnailCacheFollowsTheLink() {
        // Storage permission lets the helper read and write the cached copy under profilePicPath.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val copy = File(utils.profilePicPath + "bob.jpg")
        copy.parentFile!!.mkdirs()
        copy.writeText("old")
        // The saved link and the stored link are both "link1", so the existing copy is kept and
        // still reads "old".
        Pref.Profile.setProfileUrl(context, "bob", "link1")
        put("users/bob/profile_pic_url", "link1")
        val view = ImageView(context)
        FirebaseUtils.loadProfileThumbnail(context, "bob", view)
        idle()
        assertEquals("old", copy.readText())

        val picture = File(context.cacheDir, "new.png")
        picture.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val link = Uri.fromFile(picture).toString()
        put("users/bob/profile_pic_url", link)
        // Picasso hands its results over in batches, after a delay on the clock.
        repeat(5) {
            // The real sleep gives Picasso's background threads time to work. idleFor then runs
            // what they delivered to the main looper, for five rounds in all.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        assertTrue(Pref.Profile.isProfileUrlSame(context, "bob", link))
        assertTrue(copy.readText() != "old")

        // An empty link and a null link each delete the copy. The file is written again in between
        // so that the null case is checked separately.
        put("users/bob/profile_pic_url", "")
        assertFalse(copy.exists())
        copy.writeText("old")
        put("users/bob/profile_pic_url", null)
        assertFalse(copy.exists())
    }

    @Test
    fun adminsRemoveMembersAndGrantAdmin() {
        val screen = Robolectric.setupActivity(SettingsActivity::class.java)
        // The third GroupMember argument is true only for me.
        val members = listOf(Models.GroupMember("me", "+100", true), Models.GroupMember("bob", "+200"))
        for (m in members) put("groups/g1/members/${m.uid}", m)
        // With the fifth argument false, item 0 grants bob admin. In the second call it is true,
        // and item 1 removes him.
        FirebaseUtils.showTargetOptionMenuFromProfile(screen, "bob", "g1", "+200", false, true, members, "Team")
        latestDialog.clickItem(0)
        latestDialog.clickButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(true, read("groups/g1/members/bob/admin", Boolean::class.javaObjectType))

        FirebaseUtils.showTargetOptionMenuFromProfile(screen, "bob", "g1", "+200", true, true, members, "Team")
        latestDialog.clickItem(1)
        latestDialog.clickButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(true, read("groups/g1/members/bob/removed", Boolean::class.javaObjectType))
        // The removal writes one removed event into each member's copy of the group chat,
        // including the copy of the member who removed bob.
        for (uid in listOf("me", "bob")) {
            val events = read("chats/$uid/g1", Map::class.java)!!.values.map { (it as Map<*, *>)["messageType"] }
            assertEquals(listOf(FirebaseUtils.EVENT_TYPE_REMOVED), events)
        }
    }
}
