/*
 * Plays items from the main screen's grid and checks PlayerActivity's queue, info overlay and
 * D-pad handling. setUp serves a playlist of three live channels, a radio station and two films,
 * plus a guide with programmes only for Two. Every stream path answers with a socket that never
 * responds. Each test picks a tab and a row, follows the started PlayerActivity, and reads views
 * through a helper that reports hidden views as "-".
 */
package com.jalvalor.iptv

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.jalvalor.iptv.TestSupport.programme
import com.jalvalor.iptv.data.ContentRepository
import com.jalvalor.iptv.data.ContentType
import com.jalvalor.iptv.data.EpgRepository
import com.jalvalor.iptv.ui.MainActivity
import com.jalvalor.iptv.ui.PlayerActivity
import com.jalvalor.iptv.ui.PlayerQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val files = HashMap<String, Any>()
    private lateinit var server: MockWebServer
    private lateinit var main: MainActivity

    @Before fun setUp() {
        TestSupport.reset()
        server = TestSupport.server(files)
        val s = server.url("/").toString()
        // Streams that never answer keep the player buffering, as a slow stream does.
        for (name in listOf("one.ts", "two.ts", "three.ts", "city.mp3", "a.mp4", "b.mp4")) {
            files["/$name"] = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        }
        // Only Two is matched by tvg-id, so only its overlay has now and next lines.
        files["/guide.xml"] = """<tv>${programme("two.id", -20, 20, "Match")}${programme("two.id", 20, 80, "Highlights")}</tv>"""
        // Two carries a user-agent option, which is checked later against the request the player
        // actually sends.
        files["/list.m3u"] = "#EXTM3U url-tvg=\"${s}guide.xml\"\n" +
            "#EXTINF:-1,One\n${s}one.ts\n#EXTINF:-1 tvg-id=\"two.id\",Two\n#EXTVLCOPT:http-user-agent=Box/2\n${s}two.ts\n" +
            "#EXTINF:-1,Three\n${s}three.ts\n#EXTINF:-1,City Radio\n${s}city.mp3\n" +
            "#EXTINF:-1,Film A\n${s}a.mp4\n#EXTINF:-1,Film B\n${s}b.mp4\n"
        TestSupport.addPlaylist("m3u_url", "Web", "${s}list.m3u")
        main = TestSupport.startMain()
    }

    @After fun tearDown() = server.shutdown()

    private fun play(tab: Int, row: Int): PlayerActivity {
        main.findViewById<View>(tab).performClick()
        TestSupport.gridRow(main, row).performClick()
        return TestSupport.follow(main, PlayerActivity::class.java)
    }

    /** Hides the controls, as their timeout does, then presses D-pad up. */
    private fun PlayerActivity.pressUp() {
        val view = findViewById<PlayerView>(R.id.playerView)
        view.hideController()
        // This ensures the key presses below reach the activity with no controller on screen.
        assertEquals(false, view.isControllerFullyVisible)
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP))
        // Passed an always-true condition so the key handling gets one waiting pass before the
        // caller asserts.
        TestSupport.waitUntil("key") { true }
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "-" }

    @Test
    fun playsTheTappedLiveChannelWithItsGuideThenDpadUpMovesOn() {
        val two = ContentRepository.channelsOf(ContentType.LIVE).single { it.name == "Two" }
        // The guide loads in the background; waiting for Two's current programme keeps the overlay
        // assertions from racing it.
        TestSupport.waitUntil("guide") { EpgRepository.nowNext(two).first != null }
        val player = play(R.id.tabLive, 1)
        // Tapping a live channel queues the live channels in grid order, not just the tapped one.
        assertEquals(listOf("One", "Two", "Three"), PlayerQueue.items.map { it.title })
        assertEquals(listOf("Two", true, true), listOf(player.text(R.id.infoTitle), player.text(R.id.infoNow).endsWith("  Match"), player.text(R.id.infoNext).endsWith("  Highlights")))
        // The radio panel stays hidden for a video channel.
        assertEquals("-", player.text(R.id.radioTitle))
        // Requests are drained, waiting up to five seconds for each, until the player's fetch of
        // two.ts appears. If takeRequest times out, the sequence ends and first throws.
        val request = generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }.first { it.path == "/two.ts" }
        assertEquals("Box/2", request.getHeader("User-Agent"))
        player.pressUp()
        // Up moves the queue from index 1 to 2. Three has no guide data, so its now line is
        // hidden.
        assertEquals(listOf(2, "Three", "-"), listOf(PlayerQueue.index, player.text(R.id.infoTitle), player.text(R.id.infoNow)))
    }

    @Test
    fun radioShowsTheStationPanel() {
        val player = play(R.id.tabRadio, 0)
        // A radio item shows the station name in the radio panel.
        assertEquals("City Radio", player.text(R.id.radioTitle))
    }

    @Test
    fun dpadUpKeepsAMovie() {
        val player = play(R.id.tabMovies, 0)
        player.pressUp()
        // Movies do not step through the queue: Up leaves index 0 and Film A in place.
        assertEquals(listOf(0, "Film A"), listOf(PlayerQueue.index, player.text(R.id.infoTitle)))
    }
}
