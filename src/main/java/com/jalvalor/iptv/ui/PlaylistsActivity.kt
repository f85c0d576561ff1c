/*
 * Shows the saved playlists in a list and lets the user add or delete them. Each delete and each
 * successful save writes through PlaylistStore, raises the shared playlistsChanged flag and then
 * reloads the whole list with refresh. The add dialog and the document picker share state through
 * pickButton and pendingFileUri: the picker callback fills them in, and the save handler reads the
 * chosen file from them. Before saving, input is checked according to the selected playlist type,
 * and an invalid entry leaves the dialog open.
 */
package com.jalvalor.iptv.ui

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvalor.iptv.R
import com.jalvalor.iptv.data.Playlist
import com.jalvalor.iptv.data.PlaylistStore
import java.io.File
import java.util.UUID

class PlaylistsActivity : AppCompatActivity() {

    private lateinit var adapter: PlaylistAdapter
    /**
     * Each time showAddDialog runs, it resets these fields to point at the dialog that is now
     * open, so a file chosen for an earlier dialog never carries over.
     */
    private var pickButton: Button? = null
    private var pendingFileUri: Uri? = null

    /**
     * Registered as a property initializer, so registration happens while the activity is being
     * constructed, before it is started, which the Activity Result API requires. If the picker is
     * cancelled, the callback gets null and the earlier selection stays.
     */
    private val filePicker: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            pendingFileUri = uri
            // The fallback text covers URIs whose lastPathSegment is null.
            pickButton?.text = uri.lastPathSegment ?: "file selected"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)

        // Deleting a row removes the playlist by id, raises the shared flag and reloads the list
        // from the store.
        adapter = PlaylistAdapter { pl ->
            PlaylistStore.removePlaylist(this, pl.id)
            playlistsChanged = true
            refresh()
        }
        findViewById<RecyclerView>(R.id.playlistList).apply {
            layoutManager = LinearLayoutManager(this@PlaylistsActivity)
            adapter = this@PlaylistsActivity.adapter
        }

        findViewById<Button>(R.id.btnAdd).setOnClickListener { showAddDialog() }
        refresh()
    }

    /**
     * Reloads the full list from the store and replaces the adapter contents; nothing is updated
     * in place.
     */
    private fun refresh() = adapter.submit(PlaylistStore.getPlaylists(this))

    private fun showAddDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_add_playlist, null)
        val dialog = AlertDialog.Builder(this, R.style.Theme_ClearImage_Dialog)
            .setView(view).create()

        val typeGroup = view.findViewById<RadioGroup>(R.id.typeGroup)
        val inName = view.findViewById<EditText>(R.id.inName)
        val inUrl = view.findViewById<EditText>(R.id.inUrl)
        val inUser = view.findViewById<EditText>(R.id.inUser)
        val inPass = view.findViewById<EditText>(R.id.inPass)
        val inEpg = view.findViewById<EditText>(R.id.inEpg)
        val btnPick = view.findViewById<Button>(R.id.btnPickFile)
        pickButton = btnPick
        pendingFileUri = null

        typeGroup.setOnCheckedChangeListener { _, id ->
            val isFile = id == R.id.typeM3uFile
            val isXtream = id == R.id.typeXtream
            inUrl.visibility = if (isFile) View.GONE else View.VISIBLE
            inUrl.hint = getString(if (isXtream) R.string.server_url else R.string.m3u_url)
            btnPick.visibility = if (isFile) View.VISIBLE else View.GONE
            inUser.visibility = if (isXtream) View.VISIBLE else View.GONE
            inPass.visibility = if (isXtream) View.VISIBLE else View.GONE
        }

        btnPick.setOnClickListener { filePicker.launch(arrayOf("*/*")) }
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Takes the first 8 characters of a random UUID, for example "3f2a9c1b". For file
            // playlists, the copied file is named with the same id as m3u_3f2a9c1b.m3u.
            val id = UUID.randomUUID().toString().substring(0, 8)
            val kind = when (typeGroup.checkedRadioButtonId) {
                R.id.typeXtream -> Playlist.KIND_XTREAM
                R.id.typeM3uFile -> Playlist.KIND_M3U_FILE
                else -> Playlist.KIND_M3U_URL
            }
            val url = inUrl.text.toString().trim()
            val name = inName.text.toString().trim().ifEmpty {
                when (kind) {
                    Playlist.KIND_M3U_URL -> url.substringAfterLast('/').take(24).ifEmpty { "Playlist" }
                    Playlist.KIND_XTREAM -> "Xtream"
                    else -> "My playlist"
                }
            }
            // Each failed check returns from the click listener only, so the dialog stays open and
            // nothing is stored.
            when (kind) {
                Playlist.KIND_XTREAM -> {
                    if (url.isEmpty() || inUser.text.isEmpty() || inPass.text.isEmpty()) {
                        toast("Server, username and password are required"); return@setOnClickListener
                    }
                }
                Playlist.KIND_M3U_URL -> {
                    // A prefix check like this accepts both http and https URLs.
                    if (!url.startsWith("http")) { toast("Enter a valid playlist URL"); return@setOnClickListener }
                }
                else -> {
                    val u = pendingFileUri
                    if (u == null) { toast("Choose an M3U file"); return@setOnClickListener }
                    // The chosen document is copied into the app's files directory before the
                    // record is saved. A null stream fails the !! with an exception, which the
                    // catch below turns into a toast, the same as a read error.
                    try {
                        contentResolver.openInputStream(u)!!.use { ins ->
                            File(filesDir, "m3u_$id.m3u").outputStream().use { out -> ins.copyTo(out) }
                        }
                    } catch (e: Exception) {
                        toast("Could not read file: ${e.message}"); return@setOnClickListener
                    }
                }
            }
            // The URL, user and password are saved as typed even when their fields are hidden for
            // the selected type.
            PlaylistStore.addPlaylist(
                this, Playlist(id, name, kind, url, inUser.text.toString().trim(),
                    inPass.text.toString().trim(), inEpg.text.toString().trim())
            )
            playlistsChanged = true
            toast(getString(R.string.added))
            dialog.dismiss()
            refresh()
        }
        dialog.show()
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    private class PlaylistAdapter(
        val onDelete: (Playlist) -> Unit
    ) : RecyclerView.Adapter<PlaylistAdapter.VH>() {

        private var items = listOf<Playlist>()
        // Replaces the list and redraws every row, because there is no per-item diffing.
        fun submit(list: List<Playlist>) { items = list; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            holder.name.text = p.name
            holder.info.text = when (p.kind) {
                Playlist.KIND_XTREAM -> "Xtream • ${p.url}"
                Playlist.KIND_M3U_FILE -> "M3U file"
                else -> "M3U • ${p.url}"
            }
            holder.delete.setOnClickListener {
                // The position is read when the click happens instead of being captured at bind
                // time, because rows shift after a deletion. NO_POSITION means the row is no
                // longer bound, so the click is ignored.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onDelete(items[pos])
            }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.plName)
            val info: TextView = v.findViewById(R.id.plInfo)
            val delete: ImageButton = v.findViewById(R.id.plDelete)
        }
    }

    /**
     * Shared by every instance in the process. This activity only ever sets it to true and never
     * reads or clears it.
     */
    companion object {
        /** Set when a playlist is added or removed. */
        var playlistsChanged = false
    }
}
