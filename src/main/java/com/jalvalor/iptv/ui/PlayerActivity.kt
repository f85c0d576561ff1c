/*
 * Runs a fullscreen ExoPlayer over the whole PlayerQueue list and keeps PlayerQueue.index in step
 * with the player's current item. onCreate either closes at once on an empty queue or calls
 * initPlayer, which builds the player, loads every queue entry and installs a listener. That
 * listener and the key handler drive updateOverlay, which fills the title, radio panel and EPG
 * now/next lines and then hides the info overlay after four seconds. onStart and onStop toggle
 * playWhenReady, and onDestroy stops the pending hide and releases the player.
 */
package com.jalvalor.iptv.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide
import com.jalvalor.iptv.R
import com.jalvalor.iptv.data.EpgRepository
import com.jalvalor.iptv.util.Http

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fullscreen playback. Uses Media3 ExoPlayer with a programmatic queue so channel
 * up/down can move through a live list and episodes advance automatically.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var infoOverlay: View
    private lateinit var radioPanel: View
    /**
     * Stays null when onCreate finishes early on an empty queue, so every later use goes through a
     * null check.
     */
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Formats EPG start and end times as 24-hour clock text in the device locale, for example
     * "20:05".
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    private val hideInfo = Runnable { infoOverlay.visibility = View.GONE }
    /**
     * Allows one automatic retry per media item; it is set by the first error and cleared only
     * when the player moves to another item.
     */
    private var retried = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        playerView = findViewById(R.id.playerView)
        infoOverlay = findViewById(R.id.infoOverlay)
        radioPanel = findViewById(R.id.radioPanel)

        // Without this check, initPlayer would hand ExoPlayer an empty list with a start index
        // that points at nothing.
        if (PlayerQueue.items.isEmpty()) {
            finish()
            return
        }
        initPlayer()
    }

    private fun initPlayer() {
        val httpFactory = OkHttpDataSource.Factory(Http.client)
        // Apply the starting item's User-Agent and Referer to every request.
        val headers = mutableMapOf<String, String>()
        // The headers come only from the starting item, and the one data source factory is shared
        // by the whole queue, so channels reached later with up or down are requested with these
        // same values.
        val startCh = PlayerQueue.items.getOrNull(PlayerQueue.index)?.channel
        headers["User-Agent"] = startCh?.userAgent?.takeIf { it.isNotEmpty() } ?: "ClearImageIPTV/1.0 (Android)"
        startCh?.referer?.takeIf { it.isNotEmpty() }?.let { headers["Referer"] = it }
        httpFactory.setDefaultRequestProperties(headers)

        val factory: MediaSource.Factory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(httpFactory)

        // Use extension renderers when they are available.
        val renderers = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        val exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(factory)
            .setRenderersFactory(renderers)
            .build()
        player = exo
        playerView.player = exo

        val items = PlayerQueue.items.map { item ->
            MediaItem.Builder()
                .setUri(item.url)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(item.title).build())
                .build()
        }
        // Loads the full list at once and starts at PlayerQueue.index from position 0, so the
        // player's own next and previous calls move through the queue.
        exo.setMediaItems(items, PlayerQueue.index, 0L)
        exo.playWhenReady = true
        exo.prepare()

        exo.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Copies the player's index back into PlayerQueue so that currentItem(), the
                // overlay and the key handling describe what is actually playing.
                PlayerQueue.index = exo.currentMediaItemIndex
                retried = false
                updateOverlay()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (!retried) {
                    retried = true
                    Toast.makeText(this@PlayerActivity, R.string.playback_error, Toast.LENGTH_SHORT).show()
                    // On the first error, restarts the same item from its default position and
                    // prepares it again; a second error on that item only shows the error code
                    // name.
                    exo.seekToDefaultPosition(exo.currentMediaItemIndex)
                    exo.prepare()
                } else {
                    Toast.makeText(this@PlayerActivity, error.errorCodeName, Toast.LENGTH_LONG).show()
                }
            }
        })
        // Called directly because the listener is added after setMediaItems, so the overlay for
        // the first item is filled here.
        updateOverlay()
    }

    /**
     * Returns null when the index is out of range, and callers then skip their work.
     */
    private fun currentItem() = PlayerQueue.items.getOrNull(PlayerQueue.index)

    private fun updateOverlay() {
        val item = currentItem() ?: return
        // Radio: show station title and logo in the radio panel.
        if (item.isRadio) {
            radioPanel.visibility = View.VISIBLE
            findViewById<TextView>(R.id.radioTitle).text = item.title
            val art = findViewById<ImageView>(R.id.radioArt)
            if (item.logo.isNotEmpty()) {
                Glide.with(art).load(item.logo).placeholder(R.drawable.ic_logo)
                    .error(R.drawable.ic_logo).into(art)
            } else {
                art.setImageResource(R.drawable.ic_logo)
            }
        } else {
            radioPanel.visibility = View.GONE
        }

        findViewById<TextView>(R.id.infoTitle).text = item.title
        val nowView = findViewById<TextView>(R.id.infoNow)
        val nextView = findViewById<TextView>(R.id.infoNext)
        val ch = item.channel
        if (item.isLive && ch != null) {
            val (now, next) = EpgRepository.nowNext(ch)
            // With now starting at 20:00 and ending at 21:00, this shows "20:00–21:00  " followed
            // by the title; a missing entry gives empty text, and the view is hidden below.
            nowView.text = now?.let { "${timeFmt.format(Date(it.start))}–${timeFmt.format(Date(it.end))}  ${it.title}" } ?: ""
            nextView.text = next?.let { "Next: ${timeFmt.format(Date(it.start))}  ${it.title}" } ?: ""
            nowView.visibility = if (now != null) View.VISIBLE else View.GONE
            nextView.visibility = if (next != null) View.VISIBLE else View.GONE
        } else {
            nowView.visibility = View.GONE
            nextView.visibility = View.GONE
        }
        infoOverlay.visibility = View.VISIBLE
        // Removing the pending hide first means each call restarts the full four-second timer
        // instead of adding a second, earlier hide.
        handler.removeCallbacks(hideInfo)
        handler.postDelayed(hideInfo, 4000)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Before the player exists, every key gets the default handling.
        val exo = player ?: return super.dispatchKeyEvent(event)
        val isLiveOrRadio = currentItem()?.let { it.isLive || it.isRadio } == true
        // Only key-down events are handled, so the matching key-up still reaches the default
        // handling; returning true consumes the event.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // D-pad up/down = channel/station up/down for live and radio while the
            // controller is not fully visible; otherwise the keys keep their default handling.
            when (event.keyCode) {
                // Up moves to the next queue item and down moves to the previous one; when the
                // controller is fully visible, the keys move focus in the controller instead.
                KeyEvent.KEYCODE_DPAD_UP -> if (isLiveOrRadio && !playerView.isControllerFullyVisible) {
                    exo.seekToNextMediaItem(); return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> if (isLiveOrRadio && !playerView.isControllerFullyVisible) {
                    exo.seekToPreviousMediaItem(); return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { exo.playWhenReady = !exo.playWhenReady; return true }
                // The channel keys work for every item type, whether or not the controller is
                // showing.
                KeyEvent.KEYCODE_CHANNEL_UP -> { exo.seekToNextMediaItem(); return true }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { exo.seekToPreviousMediaItem(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        // Resumes after onStop paused playback; on the first start the player has already been set
        // to play.
        player?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        // Pause playback while the activity is not visible.
        player?.playWhenReady = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending hide so it cannot run against the views after the activity is
        // destroyed.
        handler.removeCallbacks(hideInfo)
        player?.release()
        // Clearing the reference makes later key events and lifecycle calls skip the released
        // player.
        player = null
    }
}
