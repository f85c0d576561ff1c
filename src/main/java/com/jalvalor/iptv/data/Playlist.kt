package com.jalvalor.iptv.data

/** A source of channels: one M3U URL, one uploaded M3U file, or an Xtream Codes API. */
data class Playlist(
    val id: String,
    var name: String,
    val kind: String,              // KIND_*
    var url: String = "",
    var username: String = "",
    var password: String = "",
    var epgUrl: String = ""
) {
    /**
     * The kind field holds one of these values and chooses how channels are loaded.
     */
    companion object {
        const val KIND_M3U_URL = "m3u_url"
        const val KIND_M3U_FILE = "m3u_file"
        const val KIND_XTREAM = "xtream"
    }
}
