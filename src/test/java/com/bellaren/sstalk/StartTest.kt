/*
 * Checks that HomeActivity, opened once "me" is signed in, shows the text "SSTalk" in its view
 * tree.
 */
package com.bellaren.sstalk

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: the launcher, signed in, and what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startsAtTheSignedInUsersHomeScreen() {
        signIn("me", "+15550100")
        val home = Robolectric.setupActivity(HomeActivity::class.java)
        // Runs work posted to the main thread, so texts that are filled in late are there to be
        // read.
        idle()
        val shown = texts(home.window.decorView)
        println("Home screen of +15550100: $shown")
        assertTrue(shown.contains("SSTalk"))
    }
}
