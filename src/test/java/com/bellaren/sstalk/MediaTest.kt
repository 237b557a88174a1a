package com.bellaren.sstalk

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.location.*
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.bellaren.sstalk.views.Holders
import com.google.android.gms.maps.*
import com.google.android.gms.maps.internal.*
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import java.io.File
import java.lang.reflect.Proxy

@Implements(Geocoder::class)
class OneAddressGeocoder {
    @Implementation fun getFromLocation(lat: Double, lng: Double, max: Int) = listOf(Address(null).apply { setAddressLine(0, "1 Main St") })
}

@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MediaTest {

    @Before fun setUp() {
        setUpPicasso()
        // FileProvider caches the first test's folders.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
    }

    private fun file(name: String) = Uri.fromFile(File(getApplication().filesDir, name).apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it) } })

    private fun MessageActivity.pick(item: Int, result: Intent) =
        shadowOf(this).run { clickMenuItem(item); receiveResult(nextStartedActivityForResult.intent, RESULT_OK, result) }

    private fun MessageActivity.holder(position: Int) = list.findViewHolderForAdapterPosition(position) as Holders.MediaMsgHolder
    private fun MessageActivity.tap(position: Int) = holder(position).mediaControl.performClick().also { idle() }
    private val MessageActivity.started get() = shadowOf(this).nextStartedActivity

    private fun preview(intent: Intent) = buildActivity(ImagePreviewActivity::class.java, intent).setup().get()
        .findViewById<ImageView>(R.id.preview_imageview).also { view -> repeat(50) { if (view.drawable == null) { idle(); later(300) } } }

    @Test fun uploadsAndPreviewsAnImage() {
        val chat = chatWith()
        chat.pick(R.id.chat_send_image, Intent().setData(file("a.png")))
        shadowOf(android.os.Looper.getMainLooper()).runOneTask() // lists it; the upload's end stays queued
        chat.list.run { measure(0, 0); layout(0, 0, 500, 900) }
        chat.tap(0)
        assertEquals(emptyList<String>(), keys("chats/bob/me"))
        chat.tap(0)
        val id = keys("chats/bob/me").single()
        assertEquals(values("chats/me/bob/$id/message") + "", values("chats/bob/me/$id/message", "chats/bob/me/$id/file_local_path"))
        chat.holder(0).imageView.performClick()
        val intent = chat.started
        assertNotNull(preview(Intent(intent).putExtra("path", "file:///none")).drawable)
        assertNotNull(preview(intent.putExtra("local_path", "/none")).drawable)
    }

    @Test fun downloadsAndPlaysMedia() {
        put("chats/me/bob/a", msg("${file("storage/a")}", type = "audio"))
        put("chats/me/bob/v", msg("${file("storage/v")}", time = 1, type = "video"))
        put("chats/me/bob/x", msg("", "me", 2, "audio", "/none"))
        val chat = chatWith()
        val bar = chat.holder(1).circularProgressBar
        chat.holder(1).mediaControl.performClick()
        assertEquals(View.VISIBLE, bar.visibility)
        chat.tap(0)
        assertEquals(View.GONE, bar.visibility)
        chat.tap(0)
        chat.tap(1)
        chat.holder(0).bubble.performClick()
        assertEquals(listOf("audio/*", "video/*", "audio/*"), List(3) { chat.started.type })
        File(values("chats/me/bob/v/file_local_path")[0]!!).delete()
        chat.tap(1)
        assertEquals("File not found on the device", toast)
        chat.tap(2)
        assertEquals("File does not exist on this device", toast)
    }

    private fun <T> fake(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        method.returnType.let { if (it.isInterface) fake(it) else if (it == Boolean::class.java) false else null }
    })

    @Test @Config(shadows = [OneAddressGeocoder::class])
    fun sharesALocation() {
        val maps = buildActivity(MapsActivity::class.java).setup().get()
        val share = { // toggles the checkbox, then shares
            maps.findViewById<View>(R.id.enable_address_checkbox).performClick()
            maps.findViewById<View>(R.id.share_location_btn).performClick()
            shadowOf(maps).resultIntent
        }
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java))
        maps.onMapReady(GoogleMap(fake(IGoogleMapDelegate::class.java)))
        maps.loadLocation(LatLng(1.5, 2.5))
        assertEquals("", share().getStringExtra("address"))
        val chat = chatWith()
        chat.pick(R.id.chat_share_location, share())
        idle()
        assertEquals(listOf("1.5,2.5"), messages("chats/bob/me"))
        assertTrue("1 Main St" in texts(chat.row(0)))
        assertNotNull(chat.row(0).findViewById<MapView>(R.id.chat_map_view))
    }
}
