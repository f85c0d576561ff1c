/*
 * Runs the main browsing screen: it loads all content through ContentRepository, then narrows it
 * by content-type tab, category rail, search text and favorites, and shows the result in a grid
 * whose column count follows screen width. Every filter change ends in refreshGrid, which rebuilds
 * the list from the repository using currentType, currentCategory, query and the cached favorites
 * set. refreshCategories rebuilds the rail for the current type and keeps its highlighted index in
 * line with currentCategory. Tapping an item either hands a series to SeriesActivity or turns the
 * visible grid into a PlayerQueue for PlayerActivity.
 */
package com.jalvalor.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvalor.iptv.R
import com.jalvalor.iptv.data.Channel
import com.jalvalor.iptv.data.ContentRepository
import com.jalvalor.iptv.data.ContentType
import com.jalvalor.iptv.data.PlaylistStore
import kotlinx.coroutines.launch

/**
 * Browsing entry point: Live TV / Movies / Series / Radio tabs, a category rail and a grid.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var grid: RecyclerView
    private lateinit var categories: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var emptyView: View
    private lateinit var search: EditText

    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var categoryAdapter: CategoryAdapter

    /**
     * Left public and read again when the background guide load finishes, to decide whether the
     * live grid needs redrawing.
     */
    var currentType: ContentType = ContentType.LIVE
    /**
     * Null means all categories, the FAV constant means favorites only, and any other value is a
     * group name matched exactly.
     */
    private var currentCategory: String? = null
    private var query: String = ""
    /**
     * Cached copy of the stored favorite keys, so the adapter's isFav check never reads storage.
     * It is re-read after each toggle and in onResume.
     */
    private var favorites: Set<String> = HashSet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        grid = findViewById(R.id.grid)
        categories = findViewById(R.id.categories)
        progress = findViewById(R.id.progress)
        emptyView = findViewById(R.id.emptyView)
        search = findViewById(R.id.search)

        favorites = PlaylistStore.getFavorites(this)
        // The toggle callback reloads the whole set from PlaylistStore rather than editing the
        // cache, so the grid always reflects the persisted state.
        channelAdapter = ChannelAdapter(
            isFav = { it.key in favorites },
            onClick = { ch, pos -> openChannel(ch, pos) },
            onFavToggle = { ch ->
                val nowFav = PlaylistStore.toggleFavorite(this, ch.key)
                favorites = PlaylistStore.getFavorites(this)
                Toast.makeText(
                    this, if (nowFav) "★ ${ch.name}" else "☆ ${ch.name}",
                    Toast.LENGTH_SHORT
                ).show()
                refreshGrid()
            }
        )
        grid.adapter = channelAdapter
        applySpanCount()

        // Maps the tapped label back to a filter value: the localized "all" label becomes null,
        // and every other label is kept as is.
        categoryAdapter = CategoryAdapter { name ->
            currentCategory = when (name) {
                getString(R.string.all_categories) -> null
                FAV -> FAV
                else -> name
            }
            refreshGrid()
        }
        categories.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        categories.adapter = categoryAdapter

        // Tabs
        tabViews = mapOf(
            ContentType.LIVE to findViewById<TextView>(R.id.tabLive),
            ContentType.MOVIE to findViewById<TextView>(R.id.tabMovies),
            ContentType.SERIES to findViewById<TextView>(R.id.tabSeries),
            ContentType.RADIO to findViewById<TextView>(R.id.tabRadio)
        )
        // tabViews is lateinit and selectTab iterates it, so this map must exist before the
        // selectTab call below.
        tabViews.forEach { (type, view) -> view.setOnClickListener { selectTab(type) } }

        findViewById<ImageButton>(R.id.btnGuide).setOnClickListener {
            startActivity(Intent(this, GuideActivity::class.java))
        }
        findViewById<ImageButton>(R.id.btnRefresh).setOnClickListener {
            loadContent(force = true)
        }
        findViewById<ImageButton>(R.id.btnPlaylists).setOnClickListener {
            startActivity(Intent(this, PlaylistsActivity::class.java))
        }
        findViewById<Button>(R.id.btnAddFirst).setOnClickListener {
            startActivity(Intent(this, PlaylistsActivity::class.java))
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString()?.trim().orEmpty()
                refreshGrid()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Runs before loading finishes, so the first grid shows whatever the repository already
        // holds. loadContent redraws once data arrives.
        selectTab(ContentType.LIVE)
        loadContent(force = false)
    }

    override fun onResume() {
        super.onResume()
        // Picks up favorites changed on other screens. The grid is redrawn only when the reload
        // below runs or on the next filter change.
        favorites = PlaylistStore.getFavorites(this)
        // Reload when returning if the playlists changed meanwhile.
        if (PlaylistsActivity.playlistsChanged) {
            PlaylistsActivity.playlistsChanged = false
            loadContent(force = true)
        }
    }

    private fun applySpanCount() {
        val widthDp = resources.configuration.screenWidthDp
        // One column per 180dp with at least two. For example, 720dp gives 4 columns, and 300dp
        // gives 1, which is raised to 2.
        val span = (widthDp / 180).coerceAtLeast(2)
        grid.layoutManager = GridLayoutManager(this, span)
    }

    private lateinit var tabViews: Map<ContentType, TextView>

    private fun selectTab(type: ContentType) {
        currentType = type
        currentCategory = null
        tabViews.forEach { (t, v) -> v.isSelected = (t == type) }
        refreshCategories()
        refreshGrid()
    }

    /**
     * force is passed straight to the repository. It is false at startup and true for the refresh
     * button and after playlist edits. The empty view is hidden while loading.
     */
    private fun loadContent(force: Boolean) {
        progress.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        // lifecycleScope runs on the main thread and is cancelled with the activity, so the view
        // updates after load are made on the UI thread.
        lifecycleScope.launch {
            ContentRepository.load(this@MainActivity, force)
            progress.visibility = View.GONE
            val errors = ContentRepository.lastErrors()
            if (errors.isNotEmpty()) {
                Toast.makeText(
                    this@MainActivity, errors.joinToString("\n"), Toast.LENGTH_LONG
                ).show()
            }
            refreshCategories()
            refreshGrid()
            // Load the programme guide in the background; refresh live grid when it arrives.
            launch {
                ContentRepository.loadEpg()
                if (currentType == ContentType.LIVE) refreshGrid()
            }
        }
    }

    private fun refreshCategories() {
        val names = ArrayList<String>()
        names.add(getString(R.string.all_categories))
        names.add(FAV)
        names.addAll(ContentRepository.groupsOf(currentType))
        // Example: names [All, ★ Favorites, News, Sports] with currentCategory "Sports" gives 3.
        // If a reload drops that group, indexOf returns -1, so "All" is highlighted and
        // currentCategory goes back to all as well.
        val idx = when {
            currentCategory == null -> 0
            currentCategory == FAV -> 1
            else -> names.indexOf(currentCategory).also { if (it < 0) currentCategory = null }.coerceAtLeast(0)
        }
        categoryAdapter.submit(names, idx)
    }

    fun refreshGrid() {
        // Search replaces the full type list, and the category filter is then applied on top, so
        // search results are also narrowed by the chosen category.
        var list = if (query.isNotEmpty()) {
            ContentRepository.search(currentType, query)
        } else {
            ContentRepository.channelsOf(currentType)
        }
        currentCategory?.let { cat ->
            list = when (cat) {
                FAV -> list.filter { it.key in favorites }
                else -> list.filter { it.group == cat }
            }
        }
        channelAdapter.submit(list)

        // Read on every refresh to choose which empty-state text to show.
        val hasPlaylists = PlaylistStore.getPlaylists(this).isNotEmpty()
        // With playlists, only the empty-section title shows. With none, the message and the
        // add-first button show as well.
        if (list.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            findViewById<TextView>(R.id.emptyTitle).setText(
                if (hasPlaylists) R.string.empty_section
                else R.string.no_playlists_title
            )
            findViewById<TextView>(R.id.emptyMsg).visibility =
                if (hasPlaylists) View.GONE else View.VISIBLE
            findViewById<Button>(R.id.btnAddFirst).visibility =
                if (hasPlaylists) View.GONE else View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
    }

    private fun openChannel(ch: Channel, position: Int) {
        if (ch.type == ContentType.SERIES) {
            PlayerQueue.currentSeries = ch
            startActivity(Intent(this, SeriesActivity::class.java))
            return
        }
        // The queue is built from the adapter's current filtered list, so the tapped position
        // indexes the same list the user saw.
        val list = channelAdapter.current()
        PlayerQueue.items = list.map {
            PlayItem(
                title = it.name,
                url = it.url,
                logo = it.logo,
                isLive = it.type == ContentType.LIVE,
                isRadio = it.type == ContentType.RADIO,
                channel = it
            )
        }
        // Items are set before the index so the index applies to the new queue.
        PlayerQueue.index = position
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    companion object {
        /**
         * Serves both as the label shown in the rail and as the value stored in currentCategory.
         */
        private const val FAV = "★ Favorites"
    }
}
