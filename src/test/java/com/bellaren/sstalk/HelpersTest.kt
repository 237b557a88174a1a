/*
 * Robolectric checks for small utilities: the share chooser service returns no targets, the info
 * and confirm dialog helpers call back only from the positive button, and toBitmap sizes its
 * bitmap from the view's measurement.
 */
package com.bellaren.sstalk

import android.content.ComponentName
import android.content.DialogInterface
import android.widget.TextView
import com.bellaren.sstalk.utils.ShareIntentChooserService
import com.bellaren.sstalk.utils.showConfirmDialog
import com.bellaren.sstalk.utils.showInfoDialog
import com.bellaren.sstalk.utils.toBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun directShareOffersNoTargetsYet() {
        val service = Robolectric.setupService(ShareIntentChooserService::class.java)
        // A null filter still yields an empty target list.
        assertTrue(service.onGetChooserTargets(ComponentName("com.bellaren.sstalk", "HomeActivity"), null).isEmpty())
    }

    @Test
    fun dialogsCallBackOnTheirButtons() {
        val screen = Robolectric.setupActivity(SettingsActivity::class.java)
        // One counter runs across all three dialogs. It goes to 1 after the info dialog, stays at
        // 1 after a negative click, and goes to 2 after a positive one.
        var calls = 0
        screen.showInfoDialog("Saved", cancelable = false) { calls++ }
        assertFalse(shadowOf(latestDialog).isCancelable)
        latestDialog.clickButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, calls)

        screen.showConfirmDialog("Sure?") { calls++ }
        latestDialog.clickButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(latestDialog.isShowing)
        assertEquals(1, calls)
        screen.showConfirmDialog("Sure?") { calls++ }
        latestDialog.clickButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, calls)
    }

    @Test
    fun viewsDrawIntoABitmapOfTheirSize() {
        val view = TextView(Robolectric.setupActivity(SettingsActivity::class.java)).apply { text = "Hello" }
        // toBitmap also lays the view out. The unattached view ends up with a width equal to its
        // measured width.
        val bitmap = view.toBitmap
        assertEquals(view.measuredWidth, bitmap.width)
        assertEquals(view.measuredHeight, bitmap.height)
        assertEquals(view.measuredWidth, view.width)
    }
}
