/*
 * Robolectric tests that open a series from the main screen's Series tab and check its episode
 * rows and the player queue, once for an M3U playlist and once for an Xtream panel. setUp serves
 * an M3U list that gives E02 before E01 and a panel whose get_series_info gives season 2 before
 * season 1, saves both playlists, waits for loading and switches tabs. openSecondEpisode taps a
 * grid tile, follows to SeriesActivity, waits for its progress view to hide, reads every row, taps
 * the second row and returns the row texts plus the queued URL, which each test compares whole.
 */
package com.jalvalor.iptv

import android.view.View
import android.widget.TextView
import com.jalvalor.iptv.ui.MainActivity
import com.jalvalor.iptv.ui.PlayerActivity
import com.jalvalor.iptv.ui.PlayerQueue
import com.jalvalor.iptv.ui.SeriesActivity
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    private lateinit var server: MockWebServer
    private lateinit var main: MainActivity

    @Before fun setUp() {
        // Repository and playlist flags live in objects that outlast a test, so they are cleared
        // before these playlists are saved and the main screen is started.
        TestSupport.reset()
        server = TestSupport.server(
            mapOf("/list.m3u" to "#EXTM3U\n#EXTINF:-1 group-title=\"Shows\",Show S01E02\nhttp://h/e2.mp4\n" +
                "#EXTINF:-1 group-title=\"Shows\",Show S01E01\nhttp://h/e1.mp4\n"),
            mapOf(
                "get_series" to """[{"series_id":9,"name":"Panel Show"}]""",
                "get_series_info" to """{"episodes":{"2":[{"id":"21","episode_num":1,"season":2,"title":"Finale"}],
                    "1":[{"id":"11","episode_num":1,"season":1,"title":"Pilot"}]}}"""
            )
        )
        TestSupport.addPlaylist("m3u_url", "Web", server.url("/list.m3u").toString())
        // The password must be "pass": TestSupport.server answers the account call with auth 1
        // only for that password, and with auth 0 for any other.
        TestSupport.addPlaylist("xtream", "Panel", server.url("/").toString(), user = "u", pass = "pass")
        main = TestSupport.startMain()
        main.findViewById<View>(R.id.tabSeries).performClick()
    }

    @After fun tearDown() = server.shutdown()

    /** Opens the series in the grid's [row], then taps its second episode. */
    private fun openSecondEpisode(row: Int): List<String> {
        TestSupport.gridRow(main, row).performClick()
        val screen = TestSupport.follow(main, SeriesActivity::class.java)
        TestSupport.waitUntil("episodes") { screen.findViewById<View>(R.id.progress).visibility == View.GONE }
        // Measuring the list at 1000×4000 gives every episode row a child view, so getChildAt(1)
        // below exists.
        val list = TestSupport.laidOut(screen.findViewById(R.id.episodes))
        val rows = (0 until list.childCount).map { i ->
            list.getChildAt(i).let { "${it.findViewById<TextView>(R.id.epTitle).text} | ${it.findViewById<TextView>(R.id.epSub).text}" }
        }
        list.getChildAt(1).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Index 1 with the tapped row second means the queue holds the listed episodes, not just
        // the tapped one, and none of them may be marked live or radio.
        assertEquals(1, PlayerQueue.index)
        assertEquals(false, PlayerQueue.items.any { it.isLive || it.isRadio })
        return rows + PlayerQueue.items[1].url
    }

    @Test
    fun m3uSeriesListsItsEpisodesInOrder() {
        // The playlist lists S01E02 first, yet E01 is expected on top, so the rows must come out
        // in episode order; the URL is e2.mp4, the second row's.
        assertEquals(
            listOf("Show S01E01 | Season 1 • E1", "Show S01E02 | Season 1 • E2", "http://h/e2.mp4"),
            openSecondEpisode(0)
        )
    }

    @Test
    fun xtreamSeriesFetchesItsEpisodes() {
        // Season "2" comes first in the JSON but Pilot is expected first; the URL is base +
        // series/u/pass/ + id "21" + ".mp4", since that episode has no container_extension.
        assertEquals(
            listOf("Pilot | Season 1 • E1", "Finale | Season 2 • E1", "${server.url("/")}series/u/pass/21.mp4"),
            openSecondEpisode(1)
        )
    }
}
