/*
 * Drives the main screen against a mock server that serves one M3U file, an Xtream panel's JSON
 * replies and nothing for a missing path. Four playlists are stored before the activity starts: a
 * web M3U, a local M3U file, an Xtream login and a URL with no content. One launch therefore
 * exercises every loading path together with a failure. Helpers select a tab or a category chip
 * and read back the grid's names in display order through TestSupport.shown.
 */
package com.jalvalor.iptv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvalor.iptv.TestSupport.addPlaylist
import com.jalvalor.iptv.TestSupport.shown
import com.jalvalor.iptv.ui.MainActivity
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private lateinit var server: MockWebServer
    private lateinit var main: MainActivity

    @Before fun setUp() {
        TestSupport.reset()
        // The first map serves playlist bodies by path. The second is keyed by Xtream action name,
        // with one JSON reply per action.
        server = TestSupport.server(
            mapOf("/list.m3u" to """
                #EXTM3U
                #EXTINF:-1 tvg-id="news.one" group-title="News",News One
                http://h/news1.ts
                #EXTINF:-1 group-title="Sports",Sport Two
                http://h/sport2.ts
                #EXTINF:-1 group-title="Movies",Big Film
                http://h/film.mp4
                #EXTINF:-1,Jazz Radio
                http://h/jazz.mp3
                """.trimIndent()),
            mapOf(
                "get_live_categories" to """[{"category_id":"5","category_name":"Xtream News"}]""",
                "get_live_streams" to """[{"stream_id":1,"name":"X Live","category_id":"5","epg_channel_id":"x.live"}]""",
                "get_vod_streams" to """[{"stream_id":7,"name":"X Movie","container_extension":"mkv"}]""",
                "get_series" to """[{"series_id":9,"name":"X Show"}]"""
            )
        )
        addPlaylist("m3u_url", "Web", server.url("/list.m3u").toString())
        val file = addPlaylist("m3u_file", "Local")
        // The local playlist is read from filesDir as m3u_ plus the stored id, so the test writes
        // the file there directly instead of going through a picker.
        File(TestSupport.app.filesDir, "m3u_${file.id}.m3u").writeText("#EXTM3U\n#EXTINF:-1 group-title=\"Local\",File Channel\nhttp://h/file.ts\n")
        addPlaylist("xtream", "Panel", server.url("/").toString(), user = "user", pass = "pass")
        // /missing.m3u has no entry, and the toast assertion below expects this source to fail
        // with HTTP 404.
        addPlaylist("m3u_url", "Broken", server.url("/missing.m3u").toString())
        main = TestSupport.startMain()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Clicks a tab, checks that it took the selected state, and returns the names now in the grid.
     */
    private fun tab(id: Int): List<String> {
        main.findViewById<View>(id).performClick()
        assertTrue(main.findViewById<View>(id).isSelected)
        return shown(main)
    }

    private fun chip(label: String) {
        // The rail is laid out 4000 pixels wide so that every chip gets a child view to click;
        // RecyclerView only creates views for what fits.
        val rail = TestSupport.laidOut(main.findViewById(R.id.categories), w = 4000, h = 100)
        (0 until rail.childCount).map { rail.getChildAt(it) as TextView }.single { it.text == label }.performClick()
    }

    @Test
    fun loadsEveryPlaylistUnderItsTabAndReportsTheFailedOne() {
        // Live follows playlist order: the web M3U's two live entries, then the file's channel,
        // then the Xtream stream. The .mp4 film and the group-less .mp3 go to Movies and Radio
        // instead.
        assertEquals(listOf("News One", "Sport Two", "File Channel", "X Live"), tab(R.id.tabLive))
        assertEquals(listOf("Big Film", "X Movie"), tab(R.id.tabMovies))
        assertEquals(listOf("Jazz Radio"), tab(R.id.tabRadio))
        assertEquals(listOf("X Show"), tab(R.id.tabSeries))
        // The failed source is reported by its name and status while the other sources still load.
        assertEquals("Broken: HTTP 404", ShadowToast.getTextOfLatestToast())

        // This adds the same URL again under another name. After the refresh, Radio lists Jazz
        // Radio twice, because entries from different playlists are not merged.
        addPlaylist("m3u_url", "Later", server.url("/list.m3u").toString())
        tab(R.id.tabRadio)
        main.findViewById<View>(R.id.btnRefresh).performClick()
        // The reload finishes in the background, so the check waits for the grid to change instead
        // of asserting at once.
        TestSupport.waitUntil("reload") { shown(main) == listOf("Jazz Radio", "Jazz Radio") }
    }

    @Test
    fun categorySearchAndFavoritesNarrowTheGrid() {
        chip("Sports")
        assertEquals(listOf("Sport Two"), shown(main))
        chip("All")
        main.findViewById<EditText>(R.id.search).setText("news")
        assertEquals(listOf("News One"), shown(main))
        main.findViewById<EditText>(R.id.search).setText("")

        // In the unfiltered live grid, row 3 is X Live, as the first test shows; the long press
        // marks it as a favorite.
        TestSupport.gridRow(main, 3).performLongClick()
        chip("★ Favorites")
        assertEquals(listOf("X Live"), shown(main))
        // The Xtream stream's subtitle is the category name looked up through category_id 5, not
        // the raw id.
        assertEquals("Xtream News", TestSupport.gridRow(main, 0).findViewById<TextView>(R.id.subtitle).text)
    }
}
