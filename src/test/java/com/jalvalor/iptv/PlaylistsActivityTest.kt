/*
 * Exercises PlaylistsActivity's add dialog and list against PlaylistStore for each source kind.
 * openDialog clicks Add, takes the newest dialog and picks a type radio button. The test then
 * fills the fields, presses Save, and reads back both the stored playlist and the list rows. The
 * static playlistsChanged flag is checked so that saving or deleting sets it and rejected input
 * does not.
 */
package com.jalvalor.iptv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.jalvalor.iptv.data.PlaylistStore
import com.jalvalor.iptv.ui.PlaylistsActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaylistsActivityTest {
    private lateinit var screen: PlaylistsActivity

    @Before fun setUp() {
        TestSupport.reset()
        screen = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
    }

    private fun openDialog(type: Int = R.id.typeM3uUrl): Dialog {
        screen.findViewById<TextView>(R.id.btnAdd).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The type is picked first because it decides which fields show, as the Xtream test's
        // check of the user field relies on.
        dialog.findViewById<RadioButton>(type).performClick()
        return dialog
    }

    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Dialog.save() = findViewById<TextView>(R.id.btnSave).performClick()

    private fun rows(): List<String> {
        // The list must be laid out before its rows exist to be read.
        val list = TestSupport.laidOut(screen.findViewById(R.id.playlistList))
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.plName).text.toString() }
    }

    @Test
    fun addsAnM3uUrlWithItsGuide() {
        val d = openDialog()
        d.type(R.id.inName, "Home"); d.type(R.id.inUrl, "http://example.test/list.m3u"); d.type(R.id.inEpg, "http://example.test/epg.xml")
        d.save()
        val p = PlaylistStore.getPlaylists(screen).single()
        assertEquals(listOf("Home", "m3u_url", "http://example.test/list.m3u", "http://example.test/epg.xml"), listOf(p.name, p.kind, p.url, p.epgUrl))
        assertEquals(listOf("Home"), rows())
        // The flag is static, so it outlives this activity for other screens to read.
        assertTrue(PlaylistsActivity.playlistsChanged)
    }

    @Test
    fun addsAnXtreamLogin() {
        val d = openDialog(R.id.typeXtream)
        assertTrue(d.findViewById<EditText>(R.id.inUser).isShown)
        d.type(R.id.inUrl, "example.test:8080"); d.type(R.id.inUser, "user"); d.type(R.id.inPass, "pass")
        d.save()
        val p = PlaylistStore.getPlaylists(screen).single()
        // With no name typed, the playlist is named Xtream, and the server is stored exactly as
        // entered, with no scheme added.
        assertEquals(listOf("Xtream", "xtream", "example.test:8080", "user", "pass"), listOf(p.name, p.kind, p.url, p.username, p.password))
        assertEquals(listOf("Xtream"), rows())
    }

    @Test
    fun addsAnM3uFileThenDeletesIt() {
        val d = openDialog(R.id.typeM3uFile)
        d.findViewById<TextView>(R.id.btnPickFile).performClick()
        // The pick button starts the system document picker for a result; the test answers that
        // request itself below.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val src = File.createTempFile("picked", ".m3u").apply { writeText("#EXTM3U\n#EXTINF:-1,One\nhttp://x/1.ts\n") }
        // Delivers a file Uri as the picked document, the way the picker's result would.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        d.type(R.id.inName, "Local")
        d.save()
        val p = PlaylistStore.getPlaylists(screen).single()
        // Saving copies the picked content into filesDir as m3u_ followed by the new id, so later
        // reads do not depend on the picked Uri.
        val copy = File(screen.filesDir, "m3u_${p.id}.m3u")
        assertEquals(src.readText(), copy.readText())
        assertEquals(listOf("Local"), rows())

        // Cleared by hand so the assertion after the delete proves that the delete set it.
        PlaylistsActivity.playlistsChanged = false
        TestSupport.laidOut(screen.findViewById(R.id.playlistList)).getChildAt(0).findViewById<View>(R.id.plDelete).performClick()
        assertTrue(PlaylistStore.getPlaylists(screen).isEmpty())
        // Deleting removes the copied file together with the stored entry.
        assertFalse(copy.exists())
        assertEquals(emptyList<String>(), rows())
        assertTrue(PlaylistsActivity.playlistsChanged)
    }

    @Test
    fun mistakesSaveNothing() {
        var d = openDialog()
        // An ftp URL is refused as invalid.
        d.type(R.id.inUrl, "ftp://example.test/list.m3u"); d.save()
        assertEquals("Enter a valid playlist URL", ShadowToast.getTextOfLatestToast())
        d.dismiss()
        d = openDialog(R.id.typeXtream)
        // A missing password alone is enough to refuse the save.
        d.type(R.id.inUrl, "example.test"); d.type(R.id.inUser, "user"); d.save()
        assertEquals("Server, username and password are required", ShadowToast.getTextOfLatestToast())
        d.dismiss()
        d = openDialog(R.id.typeM3uFile)
        // Saving the file type with nothing picked is refused.
        d.save()
        assertEquals("Choose an M3U file", ShadowToast.getTextOfLatestToast())
        assertTrue(PlaylistStore.getPlaylists(screen).isEmpty())
        // None of the refused saves touched the store or the flag.
        assertFalse(PlaylistsActivity.playlistsChanged)
    }
}
