/*
 * Shows one row per live channel with its logo and its current and next programme. onCreate waits
 * in the activity's lifecycle scope for the guide to load. If the guide has no data at all, it
 * replaces the spinner with an empty view; otherwise it installs a row adapter over the live
 * channels. The adapter reuses ChannelAdapter's logo and now/next helpers and adds only a fallback
 * line for channels the guide has nothing for.
 */
package com.jalvalor.iptv.ui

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
import com.jalvalor.iptv.data.Channel
import com.jalvalor.iptv.data.ContentRepository
import com.jalvalor.iptv.data.ContentType
import com.jalvalor.iptv.data.EpgRepository
import kotlinx.coroutines.launch

/** The programme guide: now and next for every live channel. */
class GuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        val list = findViewById<RecyclerView>(R.id.guideList)
        val progress = findViewById<ProgressBar>(R.id.guideProgress)
        list.layoutManager = LinearLayoutManager(this)

        // The coroutine is cancelled if the activity is destroyed before the guide loads.
        // lifecycleScope resumes on the main dispatcher, so the views below are touched on the UI
        // thread.
        lifecycleScope.launch {
            ContentRepository.loadEpg()
            progress.visibility = View.GONE
            // With no guide data at all, the list never gets an adapter, and the empty view takes
            // its place.
            if (!EpgRepository.hasData()) {
                list.visibility = View.GONE
                findViewById<View>(R.id.guideEmpty).visibility = View.VISIBLE
            } else {
                // The live channel list is read once here; the adapter keeps it and never
                // refreshes it.
                list.adapter = GuideAdapter(ContentRepository.channelsOf(ContentType.LIVE), getString(R.string.no_epg))
            }
        }
    }

    private class GuideAdapter(val items: List<Channel>, val noEpg: String) : RecyclerView.Adapter<GuideAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_guide_row, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = items[position]
            holder.name.text = ch.name
            ChannelAdapter.loadLogo(holder.logo, ch.logo)
            // When bindNowNext finds neither programme, it has already hidden both lines. The now
            // line is made visible again to carry the no-guide text, and next stays hidden. In
            // GuideTest the unmatched Gamma row shows this text.
            if (!ChannelAdapter.bindNowNext(ch, holder.now, holder.next, holder.nowProgress)) {
                holder.now.text = noEpg
                holder.now.visibility = View.VISIBLE
            }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.logo)
            val name: TextView = v.findViewById(R.id.name)
            val now: TextView = v.findViewById(R.id.now)
            val next: TextView = v.findViewById(R.id.next)
            val nowProgress: ProgressBar = v.findViewById(R.id.nowProgress)
        }
    }
}
