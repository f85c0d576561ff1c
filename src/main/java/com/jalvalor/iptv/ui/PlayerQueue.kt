package com.jalvalor.iptv.ui

import com.jalvalor.iptv.data.Channel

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
