/*
 * Turns M3U playlist text into channel records and collects XMLTV guide URLs from the header line.
 * parse reads the lines once. #EXTINF, #EXTGRP and #EXTVLCOPT lines build up state for the next
 * entry, and any other non-comment line is taken as that entry's stream URL and emitted as a
 * Channel. classify picks each channel's type. groupSeries then folds SERIES channels into one
 * parent per title and keys their episodes by the parent's seriesId. The user agent, referrer,
 * attributes and name are cleared after each URL, but the group carries over to later entries.
 */
package com.jalvalor.iptv.data

import java.util.Locale
import java.util.regex.Pattern

/**
 * M3U / M3U8 parser.
 * Supports #EXTM3U, #EXTINF, #EXTVLCOPT, #EXTGRP, series grouping (S01E03), and
 * the playlist-level XMLTV URL (url-tvg / x-tvg-url / tvg-url).
 */
object M3uParser {

    /**
     * channels lists non-series channels first, then one parent per series; seriesEpisodes maps
     * each parent's seriesId to its episodes, sorted.
     */
    data class Result(
        val channels: List<Channel>,
        val epgUrls: List<String>,
        val seriesEpisodes: Map<String, List<Episode>>
    )

    private val ATTR = Pattern.compile("""([a-zA-Z0-9_\-]+)="(.*?)"""")
    /**
     * Matches key=value pairs whose value has no quotes, so headers that leave their guide URL
     * unquoted still yield it.
     */
    private val ATTR_NOQUOTE = Pattern.compile("""([a-zA-Z0-9_\-]+)=([^\s"]+)""")
    /**
     * Captures title, season, episode and the rest: "Show.S01E03 Pilot" gives "Show", "01", "03"
     * and " Pilot", ignoring case.
     */
    private val SERIES_PAT = Pattern.compile("""(?i)^(.*?)[\s._-]*S(\d{1,3})[\s._-]*E(\d{1,4})(.*)$""")

    fun parse(text: String, playlistId: String): Result {
        val epgUrls = mutableListOf<String>()
        val channels = mutableListOf<Channel>()
        var pending: MutableMap<String, String> = mutableMapOf()
        var pendingName = ""
        var ua = ""; var ref = ""; var grp = ""

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue

            if (line.startsWith("#EXTM3U")) {
                for (p in listOf(ATTR, ATTR_NOQUOTE)) {
                    val m = p.matcher(line)
                    while (m.find()) {
                        val k = m.group(1).lowercase(Locale.US)
                        if (k == "x-tvg-url" || k == "tvg-url" || k == "url-tvg") {
                            // One attribute may list several guides split by commas or semicolons;
                            // any piece that does not start with "http" is dropped.
                            for (u in m.group(2).split(",", ";")) {
                                val t = u.trim()
                                if (t.startsWith("http")) epgUrls.add(t)
                            }
                        }
                    }
                }
                continue
            }
            if (line.startsWith("#EXTINF")) {
                pending = mutableMapOf()
                val am = ATTR.matcher(line)
                // Holds the end of the last quoted attribute, so a comma inside a value such as a
                // group title is not taken as the name separator.
                var attrsEnd = 0
                while (am.find()) { pending[am.group(1).lowercase(Locale.US)] = am.group(2); attrsEnd = am.end() }
                // The name is the text after the first comma that follows the attributes, so it may
                // hold commas itself; if that is empty, tvg-name is used instead.
                pendingName = line.substring(line.indexOf(',', attrsEnd) + 1).trim().ifEmpty { pending["tvg-name"].orEmpty() }
                // grp is not cleared per entry, so this group also applies to following entries
                // that set none.
                pending["group-title"]?.let { grp = it }
                continue
            }
            if (line.startsWith("#EXTGRP:")) { grp = line.removePrefix("#EXTGRP:").trim(); continue }
            if (line.startsWith("#EXTVLCOPT:")) {
                val v = line.removePrefix("#EXTVLCOPT:")
                when {
                    v.startsWith("http-user-agent=") -> ua = v.substringAfter("=").trim()
                    v.startsWith("http-referrer=") -> ref = v.substringAfter("=").trim()
                }
                continue
            }
            if (line.startsWith("#")) continue

            // URL line
            val url = line
            // Without a name, the last path segment stands in, cut to 60 characters:
            // ".../live/1234.ts" gives "1234.ts".
            val name = pendingName.ifEmpty { url.substringAfterLast('/').take(60) }
            val type = classify(pending, grp, name, url)
            val logo = pending["tvg-logo"] ?: pending["logo"] ?: ""
            channels.add(
                Channel(
                    playlistId = playlistId,
                    name = name,
                    logo = logo,
                    group = grp.ifEmpty { defaultGroup(type) },
                    url = url,
                    type = type,
                    tvgId = pending["tvg-id"].orEmpty(),
                    userAgent = ua,
                    referer = ref
                )
            )
            pending = mutableMapOf(); pendingName = ""; ua = ""; ref = ""
        }
        return groupSeries(channels, playlistId, epgUrls)
    }

    private fun defaultGroup(t: ContentType) = when (t) {
        ContentType.LIVE -> "General"
        ContentType.MOVIE -> "Movies"
        ContentType.SERIES -> "Series"
        ContentType.RADIO -> "Radio"
    }

    /** Classify LIVE / MOVIE / SERIES / RADIO using attrs + name + extension heuristics. */
    private fun classify(attrs: Map<String, String>, group: String, name: String, url: String): ContentType {
        // The checks run in order radio, series, movie, so a group "Radio Shows" yields RADIO even
        // though it contains "show".
        val g = group.lowercase(Locale.US); val n = name.lowercase(Locale.US); val u = url.lowercase(Locale.US)

        // Radio: explicit radio="true", radio in group, radio in name, "fm " in a music group, or audio-only stream
        if (attrs["radio"]?.equals("true", true) == true) return ContentType.RADIO
        // && binds tighter than ||, so "fm " in the name counts only when the group also contains
        // "music".
        if ("radio" in g || n.startsWith("radio ") || n.endsWith(" radio")
            || n.contains("fm ") && "music" in g) return ContentType.RADIO
        // The query is cut off first, so "a.mp3?token=1" still counts as audio.
        val path = u.substringBefore('?')
        if (path.endsWith(".mp3") || path.endsWith(".aac") || path.endsWith(".ogg") || path.endsWith(".flac")) return ContentType.RADIO

        // Series: name pattern S01E01, or group contains series
        if (SERIES_PAT.matcher(name).matches()) return ContentType.SERIES
        if ("series" in g || "show" in g) return ContentType.SERIES

        // VOD: file extension or VOD group
        val ext = u.substringAfterLast('.', "").substringBefore('?')
        val vodExt = ext in listOf("mp4", "mkv", "avi", "mov", "wmv", "webm")
        if ("movie" in g || "vod" in g || "film" in g || "cinema" in g) return ContentType.MOVIE
        if (vodExt) return ContentType.MOVIE

        return ContentType.LIVE
    }

    /** Group S01E01 entries into Series channels with episode lists. */
    private fun groupSeries(list: List<Channel>, playlistId: String, epgUrls: List<String>): Result {
        val flat = mutableListOf<Channel>()
        val groups = HashMap<String, MutableList<Episode>>()
        val series = mutableMapOf<String, Channel>()

        for (x in list) {
            if (x.type != ContentType.SERIES) { flat.add(x); continue }
            val m = SERIES_PAT.matcher(x.name)
            // A name that is only a code such as "S01E02" leaves an empty title, so the full name
            // is used as the series name.
            val base = if (m.matches()) m.group(1).trim().trim('-', '.', '_', ' ').ifEmpty { x.name } else x.name
            // Entries that are series only by their group get season 1 and episode 0.
            val s = if (m.matches()) m.group(2).toIntOrNull() ?: 1 else 1
            val e = if (m.matches()) m.group(3).toIntOrNull() ?: 0 else 0
            // The key is lowercased and tied to the playlist, so "Show" and "show" share one
            // parent there.
            val key = "$playlistId:${base.lowercase(Locale.US)}"
            val parent = series.getOrPut(key) {
                Channel(playlistId, base, x.logo, x.group, "", ContentType.SERIES, seriesId = key)
            }
            // The parent takes its name and group from the first episode seen, and gets its logo
            // from the first episode that has one.
            if (parent.logo.isEmpty() && x.logo.isNotEmpty()) series[key] = parent.copy(logo = x.logo)
            groups.getOrPut(key) { mutableListOf() }.add(Episode(x.name, s, e, x.url, x.logo))
        }
        for (eps in groups.values) eps.sortWith(compareBy({ it.season }, { it.episode }))
        // mutableMapOf keeps insertion order, so parents follow in order of first appearance; the
        // HashMap leaves seriesEpisodes unordered.
        flat.addAll(series.values)
        return Result(flat, epgUrls, groups)
    }
}
