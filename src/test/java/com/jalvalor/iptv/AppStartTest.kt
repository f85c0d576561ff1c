/*
 * Checks a first launch with no stored playlists. The main screen must show its empty title, its
 * message and an add button, and clicking that button must lead to PlaylistsActivity.
 * TestSupport.reset runs before the test, so no earlier state carries over.
 */
package com.jalvalor.iptv

import android.view.View
import android.widget.TextView
import com.jalvalor.iptv.ui.PlaylistsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before fun setUp() = TestSupport.reset()

    @Test
    fun firstStartShowsNoPlaylistsAndTheAddButtonOpensPlaylists() {
        val main = TestSupport.startMain()
        assertEquals("No playlists yet", main.findViewById<TextView>(R.id.emptyTitle).text.toString())
        // isShown is true only if the view and all its ancestors are visible and attached, so this
        // checks that the message is actually on screen.
        assertEquals(true, main.findViewById<View>(R.id.emptyMsg).isShown)
        val add = main.findViewById<View>(R.id.btnAddFirst)
        assertEquals(true, add.isShown)
        add.performClick()
        TestSupport.follow(main, PlaylistsActivity::class.java)
    }
}
