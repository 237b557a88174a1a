/*
 * Robolectric tests for media messages: image upload and preview, audio and video download and
 * player intents, and location sharing through MapsActivity. The class runs with a 1000dp screen
 * height. Pictures are real PNG files in the app's files folder, and the same files serve as audio
 * and video content. setUp clears FileProvider's static cache so each test resolves its own
 * folders. The map test builds GoogleMap on reflective proxy fakes, and swaps in
 * OneAddressGeocoder as the Geocoder shadow.
 */
package com.bellaren.sstalk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.bellaren.sstalk.views.Holders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy

/** Offline at latitude 0. */
@Implements(Geocoder::class)
class OneAddressGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
        if (latitude == 0.0) throw IOException() else listOf(Address(null).apply { setAddressLine(0, "1 Main St") })
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MediaTest {

    @Before
    fun setUp() {
        setUpPicasso()
        // FileProvider caches the first test's folders.
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        // The cache field is private and static, so it must be made accessible before it can be
        // read and cleared.
        cache.isAccessible = true
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun pictureFile(name: String): Uri {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it) }
        return Uri.fromFile(file)
    }

    /**
     * Plays out a picker: it clicks the menu item, takes the intent started for a result, and
     * returns RESULT_OK with the given data.
     */
    private fun MessageActivity.attach(menuItem: Int, result: Intent) {
        val shadow = shadowOf(this)
        shadow.clickMenuItem(menuItem)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    /**
     * The cast throws if the row is not a media row or is not laid out.
     */
    private fun MessageActivity.mediaHolder(position: Int) =
        messageList.findViewHolderForAdapterPosition(position) as Holders.MediaMsgHolder

    private fun MessageActivity.tapMediaControl(position: Int) {
        mediaHolder(position).mediaControl.performClick()
        idle()
    }

    /**
     * Polls up to 50 times, idling and moving the clock 300 ms while no drawable is set. It
     * returns the view either way, so the caller must assert the drawable itself.
     */
    private fun previewPicture(intent: Intent): ImageView {
        val picture = launch<ImagePreviewActivity>(intent).findViewById<ImageView>(R.id.preview_imageview)
        repeat(50) {
            if (picture.drawable == null) {
                idle()
                advanceClock(300)
            }
        }
        return picture
    }

    @Test
    fun uploadsAndPreviewsAnImage() {
        val chat = openChatWith()
        chat.attach(R.id.chat_send_image, Intent().setData(pictureFile("a.png")))
        // Lists the image; the upload's end stays queued.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // Manual measure and layout creates holder 0, which the taps below need.
        chat.messageList.measure(0, 0)
        chat.messageList.layout(0, 0, 500, 900)
        // Cancels the upload, then uploads again.
        chat.tapMediaControl(0)
        assertEquals(emptyList<String>(), childKeys("chats/bob/me"))
        chat.tapMediaControl(0)
        // single() also asserts that the retry produced exactly one message.
        val id = childKeys("chats/bob/me").single()
        assertEquals(readString("chats/me/bob/$id/message"), readString("chats/bob/me/$id/message"))
        // The recipient's copy carries the same message text, but an empty local path.
        assertEquals("", readString("chats/bob/me/$id/file_local_path"))

        // Tapping the image starts the preview. Both previews load even though their path extras
        // point to files that do not exist.
        chat.mediaHolder(0).imageView.performClick()
        val previewIntent = chat.nextStartedIntent
        assertNotNull(previewPicture(Intent(previewIntent).putExtra("path", "file:///none")).drawable)
        assertNotNull(previewPicture(previewIntent.putExtra("local_path", "/none")).drawable)
    }

    @Test
    fun downloadsAndPlaysMedia() {
        // Rows are ordered by time: audio "a" at 0, video "v" at 1, and my audio "x" at 2, whose
        // local path does not exist.
        put("chats/me/bob/a", message(pictureFile("storage/a").toString(), type = "audio"))
        put("chats/me/bob/v", message(pictureFile("storage/v").toString(), time = 1, type = "video"))
        put("chats/me/bob/x", message("", "me", 2, "audio", "/none"))
        val chat = openChatWith()
        val videoProgress = chat.mediaHolder(1).circularProgressBar
        // The video's progress bar shows at once. It is hidden after the looper has been idled by
        // the next tap.
        chat.mediaHolder(1).mediaControl.performClick()
        assertEquals(View.VISIBLE, videoProgress.visibility)
        chat.tapMediaControl(0)
        assertEquals(View.GONE, videoProgress.visibility)

        chat.tapMediaControl(0)
        chat.tapMediaControl(1)
        chat.mediaHolder(0).bubble.performClick()
        // The taps on 0 and 1 and the bubble click each start a player. The three queued intents
        // are popped in that order.
        val playerTypes = List(3) { chat.nextStartedIntent.type }
        assertEquals(listOf("audio/*", "video/*", "audio/*"), playerTypes)

        // Deleting the downloaded video file makes its control report a missing file. My own audio
        // "x" gives a different toast.
        File(readString("chats/me/bob/v/file_local_path")!!).delete()
        chat.tapMediaControl(1)
        assertEquals("File not found on the device", toastText)
        chat.tapMediaControl(2)
        assertEquals("File does not exist on this device", toastText)
    }

    /**
     * Every method call returns another fake when the return type is an interface, false for
     * boolean, and null for anything else.
     */
    private fun <T> fake(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        when {
            method.returnType.isInterface -> fake(method.returnType)
            method.returnType == Boolean::class.java -> false
            else -> null
        }
    })

    /**
     * Each call flips the address checkbox before sharing, so successive shares alternate between
     * including and leaving out the address.
     */
    private fun MapsActivity.toggleAddressAndShare(): Intent {
        findViewById<View>(R.id.enable_address_checkbox).performClick()
        findViewById<View>(R.id.share_location_btn).performClick()
        return shadowOf(this).resultIntent
    }

    @Test
    @Config(shadows = [OneAddressGeocoder::class])
    fun sharesALocation() {
        val maps = launch<MapsActivity>()
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java))
        maps.onMapReady(GoogleMap(fake(IGoogleMapDelegate::class.java)))
        // Nothing is shared before a place is chosen.
        maps.findViewById<View>(R.id.share_location_btn).performClick()
        // With no place chosen, the share click does not finish the screen.
        assertFalse(maps.isFinishing)
        // Latitude 0 makes the shadow geocoder throw, and 1.5 gets an address. The first toggle's
        // share still carries an empty address.
        maps.loadLocation(LatLng(0.0, 2.5))
        maps.loadLocation(LatLng(1.5, 2.5))
        assertEquals("", maps.toggleAddressAndShare().getStringExtra("address"))
        val chat = openChatWith()
        val shadow = shadowOf(chat)
        // Without the location permission it is asked for and the map does not open.
        shadow.clickMenuItem(R.id.chat_share_location)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadow.lastRequestedPermission.requestedPermissions.toList())
        // The permission request is the only intent started for a result, so taking it leaves none
        // for the map.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.nextStartedActivityForResult.intent.action)
        assertNull(shadow.nextStartedActivityForResult)
        shadowOf(chat.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadow.clickMenuItem(R.id.chat_share_location)
        val started = shadow.nextStartedActivityForResult.intent
        assertEquals(MapsActivity::class.java.name, started.component!!.className)
        // Feeds back the second toggle's result, which carries the address. The message text is
        // "lat,lng", here "1.5,2.5", and the row shows the address and holds a MapView.
        shadow.receiveResult(started, Activity.RESULT_OK, maps.toggleAddressAndShare())
        idle()
        assertEquals(listOf("1.5,2.5"), messageTexts("chats/bob/me"))
        assertTrue(texts(chat.row(0)).contains("1 Main St"))
        assertNotNull(chat.row(0).findViewById<MapView>(R.id.chat_map_view))
    }
}
