/*
 * Tests how EpgRepository loads guides and matches them to channels, both directly and through the
 * guide screen. A mutable map from path to body backs the mock server, so a test can change what a
 * URL returns between loads. guide wraps programme elements in a tv document that also declares
 * channel b.id with display name Beta, which lets tests match by name as well as by id. Programme
 * times passed to TestSupport.programme act as minutes from now in these tests.
 */
package com.jalvalor.iptv

import android.view.View
import android.widget.TextView
import com.jalvalor.iptv.TestSupport.programme
import com.jalvalor.iptv.TestSupport.xmltv
import com.jalvalor.iptv.data.Channel
import com.jalvalor.iptv.data.ContentType
import com.jalvalor.iptv.data.EpgRepository
import com.jalvalor.iptv.ui.GuideActivity
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    /**
     * The retry and refetch tests rely on replacing an entry here between two loads of the same
     * path.
     */
    private val files = HashMap<String, Any>()
    private lateinit var server: MockWebServer

    @Before fun setUp() {
        TestSupport.reset()
        server = TestSupport.server(files)
    }

    @After fun tearDown() = server.shutdown()

    private fun guide(vararg programmes: String) =
        """<?xml version="1.0" encoding="UTF-8"?><tv><channel id="b.id"><display-name>Beta</display-name></channel>${programmes.joinToString("")}</tv>"""

    /**
     * A live channel with an empty name, so only tvgId can match it to a guide.
     */
    private fun channel(tvgId: String) = Channel("p", "", type = ContentType.LIVE, tvgId = tvgId)

    /**
     * The assertions that follow read guide data straight after this call, so ensureLoaded must
     * finish loading before it returns.
     */
    private fun load(path: String, body: Any) {
        files[path] = body
        EpgRepository.ensureLoaded(listOf(server.url(path).toString()))
    }

    @Test
    fun guideScreenShowsNowAndNextMatchedByIdOrName() {
        files["/guide.xml"] = guide(
            programme("alpha.id", -30, 30, "Morning News"), programme("alpha.id", 30, 90, "Weather"),
            programme("b.id", -10, 50, "Cooking")
        )
        // The playlist header names the guide. Beta has no tvg-id, so its programmes come through
        // the guide's display name, while Gamma matches nothing.
        files["/list.m3u"] = "#EXTM3U url-tvg=\"${server.url("/guide.xml")}\"\n" +
            "#EXTINF:-1 tvg-id=\"alpha.id\",Alpha\nhttp://h/a\n#EXTINF:-1,Beta\nhttp://h/b\n#EXTINF:-1,Gamma\nhttp://h/g\n"
        TestSupport.addPlaylist("m3u_url", "Web", server.url("/list.m3u").toString())
        val main = TestSupport.startMain()
        main.findViewById<View>(R.id.btnGuide).performClick()
        val screen = TestSupport.follow(main, GuideActivity::class.java)
        // The guide loads in the background, and the spinner hides only after loadEpg returns, so
        // that is the condition awaited.
        TestSupport.waitUntil("guide") { screen.findViewById<View>(R.id.guideProgress).visibility == View.GONE }
        // Laying out the list is what creates the row views read below.
        val rows = TestSupport.laidOut(screen.findViewById(R.id.guideList))
        // Hidden views read as "-", so a hidden line can be told apart from an empty one.
        fun text(row: Int, id: Int) = rows.getChildAt(row).findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "-" }
        assertEquals(listOf("Alpha", "Beta", "Gamma"), (0..2).map { text(it, R.id.name) })
        // Only the endings are compared, because the times in front depend on the clock and the
        // zone.
        assertEquals(listOf(true, true), listOf(text(0, R.id.now).endsWith("  Morning News"), text(0, R.id.next).endsWith("  Weather")))
        assertEquals(listOf(true, "-"), listOf(text(1, R.id.now).endsWith("  Cooking"), text(1, R.id.next)))
        assertEquals(listOf("No programme information", "-"), listOf(text(2, R.id.now), text(2, R.id.next)))
    }

    @Test
    fun loadsGzippedGuides() {
        val gz = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write(guide(programme("gz.id", -5, 5, "Zipped")).toByteArray()) }
        }.toByteArray()
        load("/guide.xml.gz", gz)
        // The .gz body must be unzipped before parsing; finding the title shows that it was.
        assertEquals("Zipped", EpgRepository.nowNext(channel("gz.id")).first?.title)
    }

    @Test
    fun readsTimesWithOffsetZuluOrLocalZone() {
        // Now is rounded down to whole seconds because the guide time format has no milliseconds;
        // otherwise the parsed start could never equal base.
        val base = System.currentTimeMillis() / 1000 * 1000
        // Formats base as wall-clock time in the given zone and appends the suffix. For example, a
        // time part of 120000 in UTC reads 140000 in GMT+02:00, followed by " +0200".
        fun at(tz: TimeZone, suffix: String) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = tz }.format(java.util.Date(base)) + suffix
        val plus2 = TimeZone.getTimeZone("GMT+02:00")
        load("/times.xml", guide(
            """<programme channel="t.off" start="${at(plus2, " +0200")}" stop="${xmltv(60)}"><title>A</title></programme>""",
            """<programme channel="t.z" start="${at(TimeZone.getTimeZone("UTC"), " Z")}" stop="${xmltv(60)}"><title>B</title></programme>""",
            """<programme channel="t.local" start="${at(TimeZone.getDefault(), "")}" stop="${xmltv(60)}"><title>C</title></programme>"""
        ))
        // All three strings describe the same instant, so each must parse to base: with an
        // explicit offset, with Z for UTC, and with no suffix read in the device zone.
        assertEquals(listOf(base, base, base), listOf("t.off", "t.z", "t.local").map { EpgRepository.programsFor(channel(it)).single().start })
    }

    @Test
    fun keepsSixHoursBackToFortyEightAheadAndSwitchesAtTheBoundary() {
        val edge = System.currentTimeMillis() / 60_000 * 60_000
        // The gap between edge and now is under a minute, so integer division gives 0. Ended then
        // ends exactly where Current starts.
        val mins = (edge - System.currentTimeMillis()) / 60_000
        load("/window.xml", guide(
            programme("w.id", -8 * 60, -7 * 60, "Old"), programme("w.id", -5 * 60, -4 * 60, "Recent"),
            programme("w.id", mins - 30, mins, "Ended"), programme("w.id", mins, mins + 30, "Current"),
            programme("w.id", 47 * 60, 48 * 60, "Soon"), programme("w.id", 49 * 60, 50 * 60, "Far")
        ))
        // Old ends 7 hours back and Far starts 49 hours ahead, so both fall outside the
        // 6-hour-back and 48-hour-ahead window. Recent and Soon sit just inside it. Ended is still
        // kept.
        assertEquals(listOf("Recent", "Ended", "Current", "Soon"), EpgRepository.programsFor(channel("w.id")).map { it.title })
        // At the shared boundary, the programme that is starting counts as current, not the one
        // that is ending.
        assertEquals(listOf("Current", "Soon"), EpgRepository.nowNext(channel("w.id")).toList().map { it?.title })
    }

    @Test
    fun retriesAFailedGuideOnTheNextCall() {
        // A body that does not parse yields nothing for the channel. The URL must not count as
        // loaded, or the second load below would be skipped.
        load("/retry.xml", "not xml")
        assertNull(EpgRepository.nowNext(channel("r.id")).first)
        load("/retry.xml", guide(programme("r.id", -5, 5, "Back")))
        assertEquals("Back", EpgRepository.nowNext(channel("r.id")).first?.title)
    }

    @Test
    fun aRefetchedGuideReplacesWhatANameFound() {
        // No tvgId, so only the name Beta links this channel to b.id, through the guide's
        // display-name.
        val beta = Channel("p", "Beta", type = ContentType.LIVE)
        load("/refetch.xml", guide(programme("b.id", -5, 5, "Before")))
        assertEquals("Before", EpgRepository.nowNext(beta).first?.title)
        // As if six hours had passed: the url is due again.
        (EpgRepository::class.java.getDeclaredField("loadedUrls").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        load("/refetch.xml", guide(programme("b.id", -5, 5, "After")))
        assertEquals("After", EpgRepository.nowNext(beta).first?.title)
    }
}
