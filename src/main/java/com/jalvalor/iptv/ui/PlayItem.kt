package com.jalvalor.iptv.ui

import com.jalvalor.iptv.data.Channel

/** Minimal playlist entry for the playback queue. `channel` links back to the source channel, if any. */
data class PlayItem(
    val title: String,
    val url: String,
    val logo: String = "",
    val isLive: Boolean = false,
    val isRadio: Boolean = false,
    val channel: Channel? = null
)
