package com.jalvalor.iptv.data

/** A playable item (live channel, movie, series or radio). For series, [url] is empty and resolved per-episode later. */
data class Channel(
    val playlistId: String,
    val name: String,
    val logo: String = "",
    val group: String = "",
    val url: String = "",
    val type: ContentType,
    val tvgId: String = "",
    /** Series id for `series` items (used to load episodes). */
    val seriesId: String = "",
    /** Optional per-stream HTTP headers. */
    val userAgent: String = "",
    val referer: String = ""
) {
    /**
     * Series items have no url, so the key falls back to playlist plus series id, keeping series
     * from different playlists distinct.
     */
    val key: String get() = if (url.isNotEmpty()) url else "series:$playlistId:$seriesId"
}
