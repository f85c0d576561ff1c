/*
 * Builds one in-memory index of channels from every stored playlist and answers browse, search and
 * episode queries from it. load fetches each playlist by kind on the IO dispatcher and collects
 * channels, EPG URLs, parsed M3U series episodes and error text. loadEpg hands the collected EPG
 * URLs to EpgRepository, so it only has URLs after load has run. The query functions read the
 * channel list that load publishes at its end.
 */
package com.jalvalor.iptv.data

import android.content.Context
import com.jalvalor.iptv.util.Http
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * In-memory index of everything loaded from all playlists, grouped for browsing.
 * Loaded content is cached until a forced reload.
 */
object ContentRepository {

    /**
     * Set only after a whole load pass finishes, so later calls without force return at once.
     */
    @Volatile var loaded = false
        private set
    /**
     * Replaced whole at the end of load rather than mutated, so readers see either the old list or
     * the new one.
     */
    @Volatile private var channels: List<Channel> = emptyList()
    private val m3uSeriesEpisodes = HashMap<String, List<Episode>>()
    private val epgUrls = ArrayList<String>()

    private val errors = ArrayList<String>()

    fun allChannels(): List<Channel> = channels

    fun lastErrors(): List<String> = synchronized(errors) { ArrayList(errors) }

    /** Load (or reload) all playlists on the IO dispatcher. */
    suspend fun load(ctx: Context, force: Boolean = false) = withContext(Dispatchers.IO) {
        if (loaded && !force) return@withContext
        val playlists = PlaylistStore.getPlaylists(ctx)
        val all = ArrayList<Channel>()
        val epg = ArrayList<String>()
        // Errors and M3U episodes are cleared before fetching, while channels and EPG URLs are
        // swapped only after the loop.
        synchronized(errors) { errors.clear() }
        synchronized(m3uSeriesEpisodes) { m3uSeriesEpisodes.clear() }

        for (p in playlists) {
            try {
                when (p.kind) {
                    Playlist.KIND_M3U_URL -> parseM3u(Http.getString(p.url), p, all, epg)
                    Playlist.KIND_M3U_FILE -> {
                        val f = File(ctx.filesDir, "m3u_${p.id}.m3u")
                        // A missing local file adds no channels and records no error.
                        if (f.exists()) parseM3u(f.readText(), p, all, epg)
                    }
                    Playlist.KIND_XTREAM -> {
                        val x = XtreamClient(p.url, p.username, p.password)
                        x.authenticate()
                        all.addAll(x.liveChannels(p.id))
                        all.addAll(x.vodChannels(p.id))
                        all.addAll(x.seriesChannels(p.id))
                        epg.add(x.getEpgUrl())
                    }
                }
                if (p.epgUrl.isNotEmpty()) epg.add(p.epgUrl)
            } catch (e: Exception) {
                // A failing playlist only adds a "name: message" entry, and the loop moves on to
                // the next playlist.
                synchronized(errors) { errors.add("${p.name}: ${e.message ?: "failed to load"}") }
            }
        }
        channels = all
        synchronized(epgUrls) {
            epgUrls.clear()
            // distinct keeps the first occurrence, so a URL given by both a playlist and its M3U
            // header is stored once.
            epgUrls.addAll(epg.distinct())
        }
        loaded = true
    }

    private fun parseM3u(
        text: String, p: Playlist,
        all: MutableList<Channel>, epg: MutableList<String>
    ) {
        val res = M3uParser.parse(text, p.id)
        all.addAll(res.channels)
        epg.addAll(res.epgUrls)
        synchronized(m3uSeriesEpisodes) { m3uSeriesEpisodes.putAll(res.seriesEpisodes) }
    }

    /** Load EPG data from the collected EPG URLs on the IO dispatcher. */
    suspend fun loadEpg() = withContext(Dispatchers.IO) {
        val urls = synchronized(epgUrls) { ArrayList(epgUrls) }
        EpgRepository.ensureLoaded(urls)
    }

    fun channelsOf(type: ContentType): List<Channel> = channels.filter { it.type == type }

    fun groupsOf(type: ContentType): List<String> =
        channelsOf(type).map { it.group }.distinct()

    fun search(type: ContentType, query: String): List<Channel> {
        // Both sides are lowercased with Locale.US, so the query "news" matches "BBC NEWS".
        val q = query.lowercase(Locale.US)
        return channelsOf(type).filter { it.name.lowercase(Locale.US).contains(q) }
    }

    /** Episodes for a series bucket. Xtream series are fetched lazily; M3U series come from parsed data. */
    suspend fun episodesFor(ctx: Context, series: Channel): List<Episode> = withContext(Dispatchers.IO) {
        // Parsed M3U episodes take priority, and a hit skips the playlist lookup.
        synchronized(m3uSeriesEpisodes) { m3uSeriesEpisodes[series.seriesId]?.let { return@withContext it } }
        val p = PlaylistStore.getPlaylists(ctx).firstOrNull { it.id == series.playlistId } ?: return@withContext emptyList()
        if (p.kind == Playlist.KIND_XTREAM) {
            // Fetched from the server on every call, and the result is not kept.
            XtreamClient(p.url, p.username, p.password).seriesEpisodes(series.seriesId)
        } else emptyList()
    }
}
