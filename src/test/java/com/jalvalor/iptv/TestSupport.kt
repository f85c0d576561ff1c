package com.jalvalor.iptv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvalor.iptv.data.ContentRepository
import com.jalvalor.iptv.data.Playlist
import com.jalvalor.iptv.data.PlaylistStore
import com.jalvalor.iptv.ui.ChannelAdapter
import com.jalvalor.iptv.ui.MainActivity
import com.jalvalor.iptv.ui.PlaylistsActivity
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers for the tests: the app as the host starts it, and a server on this machine. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** The app's state lives in objects that outlast one test: start each test from nothing saved. */
    fun reset() {
        runBlocking { ContentRepository.load(app, force = true) }
        ContentRepository::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        PlaylistsActivity.playlistsChanged = false
    }

    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** MainActivity from the manifest's launcher entry, with its loading done. */
    fun startMain(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil("loading") { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        return main
    }

    /** Builds and starts the activity that [from] asked for last. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next: Intent = shadowOf(from).nextStartedActivity!!
        check(next.component!!.className == cls.name) { "started ${next.component}" }
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Lays a list out whole, so that every row is a child. */
    fun laidOut(list: RecyclerView, w: Int = 1000, h: Int = 4000): RecyclerView {
        list.itemAnimator = null
        list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, w, h)
        return list
    }

    /** An XMLTV time, [minutes] from now, in UTC. */
    fun xmltv(minutes: Long): String = java.text.SimpleDateFormat("yyyyMMddHHmmss +0000", java.util.Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(System.currentTimeMillis() + minutes * 60_000))

    fun programme(channel: String, from: Long, to: Long, title: String) =
        """<programme channel="$channel" start="${xmltv(from)}" stop="${xmltv(to)}"><title>$title</title></programme>"""

    /** The [i]th tile of the main grid, laid out. */
    fun gridRow(main: MainActivity, i: Int): View = laidOut(main.findViewById(R.id.grid)).getChildAt(i)

    fun shown(main: MainActivity): List<String> =
        (main.findViewById<RecyclerView>(R.id.grid).adapter as ChannelAdapter).current().map { it.name }

    fun addPlaylist(kind: String, name: String, url: String = "", epg: String = "", user: String = "", pass: String = ""): Playlist =
        Playlist(name.lowercase().replace(' ', '_'), name, kind, url, user, pass, epg).also { PlaylistStore.addPlaylist(app, it) }

    /**
     * Serves each path's body; player_api.php answers from [xtream] by its action ("" for the
     * account, which by default lets in any user whose password is "pass").
     */
    fun server(files: Map<String, Any>, xtream: Map<String, String> = emptyMap()): MockWebServer {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                if (url.encodedPath == "/player_api.php") {
                    val account = """{"user_info":{"auth":${if (url.queryParameter("password") == "pass") 1 else 0}}}"""
                    return MockResponse().setBody(xtream[url.queryParameter("action") ?: ""] ?: account)
                }
                return when (val body = files[url.encodedPath]) {
                    is ByteArray -> MockResponse().setBody(Buffer().write(body))
                    is MockResponse -> body
                    null -> MockResponse().setResponseCode(404)
                    else -> MockResponse().setBody(body.toString())
                }
            }
        }
        server.start()
        return server
    }
}
