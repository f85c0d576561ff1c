package com.jalvalor.iptv.ui

import com.jalvalor.iptv.data.Channel

/** One playable item in the queue (live channel, movie, or episode). */
data class PlayItem(
    val url: String,
    val title: String,
    val isLive: Boolean,
    val isRadio: Boolean = false,
    val logo: String = "",
    val channel: Channel? = null,
)

/** A hand-off point: the queue to play and where to start. */
object PlayerQueue {
    /**
     * Callers set items and index before starting PlayerActivity, which reads them once when the
     * player is built.
     */
    var items: List<PlayItem> = emptyList()
    var index: Int = 0
    /** Series being played, if any. */
    var currentSeries: Channel? = null
}
