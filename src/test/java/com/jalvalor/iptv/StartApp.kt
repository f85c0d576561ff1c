package com.jalvalor.iptv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.jalvalor.iptv.data.Playlist
import com.jalvalor.iptv.data.PlaylistStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host's part in starting the app here. It launches the manifest's launcher
 * activity, lets its loading run, prints the texts its window shows and saves the window as
 * target/start.png. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // To try it against a server such as stubs/XtreamStub.java, -Dm3u=URL (with -Depg=URL) and
        // -Dxtream=SERVER,USER,PASS save those playlists first, as the user would have.
        System.getProperty("m3u")?.let {
            PlaylistStore.addPlaylist(app, Playlist("m3u", "M3U", Playlist.KIND_M3U_URL, it, epgUrl = System.getProperty("epg", "")))
        }
        System.getProperty("xtream")?.split(",")?.let { (server, user, pass) ->
            PlaylistStore.addPlaylist(app, Playlist("xtream", "Xtream", Playlist.KIND_XTREAM, server, user, pass))
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        val progress = activity.findViewById<View>(R.id.progress)
        val end = System.currentTimeMillis() + 30_000
        while (progress.visibility != View.GONE && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The guide loads after the content.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        val root = activity.window.decorView
        println("${activity.title} — ${cls.simpleName}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window saved to ${out.absolutePath}")
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView && (v.text.isNotEmpty() || !v.hint.isNullOrEmpty())) {
            println("  ${v.javaClass.simpleName}: ${v.text.ifEmpty { "[${v.hint}]" }}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
