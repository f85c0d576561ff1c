/*
 * Unit tests of XtreamClient against TestSupport.server, whose player_api.php answers each action
 * from a map and falls back to an account object for any action not in it. withPanel starts a
 * fresh server per call, points a client at its player_api.php with user "u" and password "p",
 * runs the block and shuts the server down even when an assertion throws. The tests cover which
 * auth values log in, how the stream extension is chosen, the fallback group names, and episode
 * parsing.
 */
package com.jalvalor.iptv

import com.jalvalor.iptv.data.XtreamClient
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class XtreamClientTest {
    private fun <T> withPanel(xtream: Map<String, String>, block: (XtreamClient) -> T): T {
        val server = TestSupport.server(emptyMap(), xtream)
        // Password "p" is not "pass", so the default account answer gives auth 0; tests that call
        // authenticate supply their own "" entry through account().
        try { return block(XtreamClient(server.url("/player_api.php").toString(), "u", "p")) } finally { server.shutdown() }
    }

    private fun account(auth: String, formats: String = "[]") = mapOf("" to """{"user_info":{"auth":$auth,"allowed_output_formats":$formats}}""")

    private val oneStream = mapOf("get_live_streams" to """[{"stream_id":3,"name":"A","category_id":"99"}]""")

    @Test
    fun loginIsAcceptedAsStringOrNumberOneOnly() {
        // Auth passes as "1", 1 or 1.0; 0, "0" or "yes" throw IOException, and so does an answer
        // with no user_info.
        for (ok in listOf("\"1\"", "1", "1.0")) withPanel(account(ok)) { it.authenticate() }
        for (bad in listOf("0", "\"0\"", "\"yes\"")) withPanel(account(bad)) { assertThrows(IOException::class.java) { it.authenticate() } }
        withPanel(mapOf("" to "{}")) { assertThrows(IOException::class.java) { it.authenticate() } }
    }

    @Test
    fun choosesTheOutputFormat() {
        // Expected choices: m3u8 when listed, else ts, else the only format given, and an empty
        // list gives m3u8.
        val cases = mapOf("""["ts","m3u8"]""" to "m3u8", """["rtmp","ts"]""" to "ts", """["rtmp"]""" to "rtmp", "[]" to "m3u8")
        for ((formats, ext) in cases) withPanel(account("1", formats) + oneStream) {
            it.authenticate()
            // Stream 3 becomes base/live/u/p/3 plus the chosen extension.
            assertEquals("${it.base}/live/u/p/3.$ext", it.liveChannels("x").single().url)
        }
    }

    /**
     * The category actions get an error object or, when absent from the map, the account JSON;
     * stream category "99" then matches nothing, and the groups fall back to General, Movies and
     * Series.
     */
    @Test
    fun fallsBackToDefaultCategoryNames() = withPanel(oneStream + mapOf(
        "get_live_categories" to """{"error":1}""",
        "get_vod_streams" to """[{"stream_id":4,"name":"M"}]""",
        "get_series" to """[{"series_id":5,"name":"S"}]"""
    )) {
        assertEquals("General", it.liveChannels("x").single().group)
        assertEquals(listOf("Movies", "${it.base}/movie/u/p/4.mp4"), it.vodChannels("x").single().let { m -> listOf(m.group, m.url) })
        assertEquals(listOf("Series", "5"), it.seriesChannels("x").single().let { s -> listOf(s.group, s.seriesId) })
    }

    @Test
    fun readsEpisodesGivenAsObjectOrArray() {
        val s2 = """[{"id":"21","episode_num":1,"season":2,"title":"Two One","container_extension":"mkv"}]"""
        val s1 = """[{"id":"12","episode_num":2,"season":1},{"id":"11","episode_num":1,"season":1,"title":"One One"}]"""
        // The same episodes come once as an object keyed by season and once as an array of season
        // arrays; both must parse alike.
        for (episodes in listOf("""{"2":$s2,"1":$s1}""", "[$s2,$s1]")) withPanel(mapOf("get_series_info" to """{"episodes":$episodes}""")) {
            val list = it.seriesEpisodes("7")
            // Rows sort by season, then episode; id 12 has no title and gets "Episode 2"; the last
            // URL takes its container_extension, mkv.
            assertEquals(listOf("One One", "Episode 2", "Two One"), list.map { e -> e.title })
            assertEquals("${it.base}/series/u/p/21.mkv", list.last().url)
        }
    }
}
