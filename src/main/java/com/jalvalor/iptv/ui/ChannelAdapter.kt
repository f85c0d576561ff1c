/*
 * Binds Channel items into grid rows and provides two helpers that other screens reuse for logos
 * and guide lines. Each bind fills the name, the group, a live chip, a favorite mark decided by
 * the isFav callback, and the logo. For live items it also fills the current and next programme
 * from EpgRepository; other types hide those views, so a recycled row does not keep an earlier
 * channel's lines. Taps and long presses resolve the row's current position and hand the item to
 * the owner's callbacks. The adapter never notifies itself after a toggle, so the favorite mark
 * changes only when the owner resubmits or notifies.
 */
package com.jalvalor.iptv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalvalor.iptv.R
import com.jalvalor.iptv.data.Channel
import com.jalvalor.iptv.data.ContentType
import com.jalvalor.iptv.data.EpgRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The browsing grid. A tap plays (or opens) the item; a long press toggles it as a favorite. */
class ChannelAdapter(
    private val isFav: (Channel) -> Boolean,
    private val onClick: (Channel, Int) -> Unit,
    private val onFavToggle: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    private var items = listOf<Channel>()

    fun submit(list: List<Channel>) { items = list; notifyDataSetChanged() }

    /**
     * Returns the same list passed to submit, in display order; the positions given to onClick
     * index into it.
     */
    fun current(): List<Channel> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        holder.name.text = ch.name
        holder.subtitle.text = ch.group
        holder.chip.visibility = if (ch.type == ContentType.LIVE) View.VISIBLE else View.GONE
        holder.fav.visibility = if (isFav(ch)) View.VISIBLE else View.GONE
        // Called on every bind so that a recycled row always replaces the previous item's logo.
        loadLogo(holder.logo, ch.logo)
        if (ch.type == ContentType.LIVE) {
            bindNowNext(ch, holder.now, holder.next, holder.nowProgress)
        } else {
            holder.now.visibility = View.GONE
            holder.next.visibility = View.GONE
            holder.nowProgress.visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(items[pos], pos)
        }
        holder.itemView.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onFavToggle(items[pos])
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.logo)
        val name: TextView = v.findViewById(R.id.name)
        val subtitle: TextView = v.findViewById(R.id.subtitle)
        val chip: TextView = v.findViewById(R.id.chip)
        val fav: ImageView = v.findViewById(R.id.fav)
        val now: TextView = v.findViewById(R.id.now)
        val next: TextView = v.findViewById(R.id.next)
        val nowProgress: ProgressBar = v.findViewById(R.id.nowProgress)
    }

    companion object {
        /**
         * One formatter shared by all binds. SimpleDateFormat keeps internal state, so calls must
         * stay on one thread, such as the main thread that binding runs on. It also takes the
         * default zone and locale once, when the class loads.
         */
        private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

        private fun time(ms: Long) = timeFmt.format(Date(ms))

        /** Shows a logo through Glide, or the placeholder when there is none. */
        fun loadLogo(view: ImageView, url: String) {
            // For an empty url, any pending Glide request for the view is cleared before the
            // placeholder is set. Without the clear, a request started for a recycled row's
            // earlier logo could finish later and overwrite the placeholder.
            if (url.isNotEmpty()) {
                // The same drawable serves while loading and on error, so a broken logo url looks
                // the same as having none.
                Glide.with(view).load(url).placeholder(R.drawable.ic_logo).error(R.drawable.ic_logo).into(view)
            } else {
                Glide.with(view).clear(view)
                view.setImageResource(R.drawable.ic_logo)
            }
        }

        /** Shows the guide's current and next programme; false when the channel has neither. */
        fun bindNowNext(ch: Channel, now: TextView, next: TextView, bar: ProgressBar): Boolean {
            val (cur, nxt) = EpgRepository.nowNext(ch)
            // Example: a programme running from 09:00 to 10:00 titled News renders as "09:00–10:00
            // News". A missing programme yields an empty string, and that view is hidden below.
            now.text = cur?.let { "${time(it.start)}–${time(it.end)}  ${it.title}" } ?: ""
            next.text = nxt?.let { "Next: ${time(it.start)}  ${it.title}" } ?: ""
            if (cur != null) {
                // The span is at least 1 ms, so a programme whose start equals its end cannot
                // cause a divide by zero. Example: 15 minutes into a 60-minute slot gives
                // 15*100/60 = 25.
                val span = (cur.end - cur.start).coerceAtLeast(1)
                // The multiply by 100 happens on Long values before toInt, so large millisecond
                // values cannot overflow an Int. The result is not clamped here; ProgressBar keeps
                // progress within its own range.
                bar.progress = ((System.currentTimeMillis() - cur.start) * 100 / span).toInt()
            }
            now.visibility = if (cur != null) View.VISIBLE else View.GONE
            // The bar follows the now line, so it shows only while there is a current programme.
            // When cur is null, the bar keeps its old progress but stays hidden.
            bar.visibility = now.visibility
            next.visibility = if (nxt != null) View.VISIBLE else View.GONE
            // GuideActivity's adapter uses a false result to show its own no-guide text in place
            // of the hidden lines.
            return cur != null || nxt != null
        }
    }
}
