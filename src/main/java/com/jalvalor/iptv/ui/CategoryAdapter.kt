/*
 * Renders a list of labels as selectable chips and reports taps to its owner. The owner calls
 * submit with the labels and the index to highlight. A tap then moves the highlight by itself,
 * rebinding just the old and the new row, before calling onSelect with the tapped label, so the
 * owner need not resubmit to show the change.
 */
package com.jalvalor.iptv.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvalor.iptv.R

/** The category rail: one chip per label, the selected one highlighted. */
class CategoryAdapter(
    private val onSelect: (String) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    private var names = listOf<String>()
    /**
     * Index into names, not a label. submit replaces it without checking it against the list, so a
     * value outside the list just leaves every chip unhighlighted.
     */
    private var selected = 0

    fun submit(list: List<String>, selectedIndex: Int) {
        names = list
        selected = selectedIndex
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false) as TextView)

    override fun getItemCount() = names.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.label.text = names[position]
        holder.label.isSelected = position == selected
        holder.label.setOnClickListener {
            // The position is read when the click happens, not captured at bind time, because rows
            // can move after binding. NO_POSITION means the row is being removed, so the tap is
            // dropped.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            val old = selected
            selected = pos
            // Both rows are rebound: the old one to clear its highlight and the new one to set it.
            // Tapping the already selected chip rebinds it twice and still calls onSelect.
            notifyItemChanged(old)
            notifyItemChanged(pos)
            onSelect(names[pos])
        }
    }

    class VH(val label: TextView) : RecyclerView.ViewHolder(label)
}
