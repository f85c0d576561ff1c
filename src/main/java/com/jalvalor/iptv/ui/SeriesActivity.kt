/*
 * Lists the episodes of the series held in PlayerQueue.currentSeries and starts playback from a
 * tapped episode. The series must be set before this activity starts; without one, the activity
 * finishes at once. Episodes are fetched in the lifecycle scope. A tap replaces PlayerQueue's
 * items with the whole episode list and sets its index to the tapped position, then starts
 * PlayerActivity, which reads the queue from that shared object.
 */
package com.jalvalor.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvalor.iptv.R
import com.jalvalor.iptv.data.ContentRepository
import com.jalvalor.iptv.data.Episode
import kotlinx.coroutines.launch

/** The episodes of PlayerQueue.currentSeries; a tap plays from that episode on. */
class SeriesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        // Returning here skips all the view setup below; the screen closes without any message.
        val series = PlayerQueue.currentSeries ?: run { finish(); return }

        findViewById<TextView>(R.id.title).text = series.name
        ChannelAdapter.loadLogo(findViewById<ImageView>(R.id.cover), series.logo)
        val list = findViewById<RecyclerView>(R.id.episodes)
        list.layoutManager = LinearLayoutManager(this)

        lifecycleScope.launch {
            // The call suspends until the episode list is ready, and an empty result is a normal
            // outcome handled just below.
            val episodes = ContentRepository.episodesFor(this@SeriesActivity, series)
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            // The adapter is still installed for an empty list; it simply has no rows.
            findViewById<View>(R.id.emptyView).visibility = if (episodes.isEmpty()) View.VISIBLE else View.GONE
            list.adapter = EpisodeAdapter(episodes, getString(R.string.season)) { pos ->
                PlayerQueue.items = episodes.map {
                    PlayItem(title = it.title, url = it.url, logo = it.logo, isLive = false, isRadio = false)
                }
                // pos indexes the same episodes list that was just mapped, so the index lines up
                // with the queue. Example: tapping the third row sets index 2.
                PlayerQueue.index = pos
                startActivity(Intent(this@SeriesActivity, PlayerActivity::class.java))
            }
        }
    }

    private class EpisodeAdapter(
        val items: List<Episode>,
        val seasonLabel: String,
        val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = items[position]
            holder.title.text = e.title
            // Example: with the label "Season", season 2 episode 5 reads "Season 2 • E5".
            holder.sub.text = "$seasonLabel ${e.season} • E${e.episode}"
            holder.itemView.setOnClickListener {
                // The position is resolved at click time; a row being removed reports NO_POSITION
                // and is ignored.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onClick(pos)
            }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.epTitle)
            val sub: TextView = v.findViewById(R.id.epSub)
        }
    }
}
