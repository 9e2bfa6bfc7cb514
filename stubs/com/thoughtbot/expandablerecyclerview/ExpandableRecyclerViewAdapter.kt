// Stand-in for the expandable RecyclerView library: lays out each group's row, followed by its
// children's rows while it is expanded, as flat adapter positions.
package com.thoughtbot.expandablerecyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

abstract class ExpandableRecyclerViewAdapter<GVH : GroupViewHolder, CVH : ChildViewHolder>(
        private val groups: List<ExpandableGroup<*>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Groups start collapsed.
    private val expanded = BooleanArray(groups.size)

    abstract fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): GVH

    abstract fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): CVH

    abstract fun onBindChildViewHolder(holder: CVH, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int)

    abstract fun onBindGroupViewHolder(holder: GVH, flatPosition: Int, group: ExpandableGroup<*>?)

    private fun shownChildren(group: Int) = if (expanded[group]) groups[group].items.size else 0

    // The group index and the child index at a flat position; -1 on a group's own row.
    private fun locate(flatPosition: Int): Pair<Int, Int> {
        var position = flatPosition
        for (group in groups.indices) {
            if (position <= shownChildren(group)) {
                return Pair(group, position - 1)
            }
            position -= shownChildren(group) + 1
        }
        throw IndexOutOfBoundsException("flat position $flatPosition")
    }

    override fun getItemCount() = groups.indices.sumOf { 1 + shownChildren(it) }

    override fun getItemViewType(position: Int) = if (locate(position).second < 0) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            return onCreateChildViewHolder(parent, viewType)
        }
        val holder = onCreateGroupViewHolder(parent, viewType)
        holder.itemView.setOnClickListener { toggle(holder.bindingAdapterPosition) }
        return holder
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (group, child) = locate(position)
        if (child < 0) {
            // Only the group holder is bound here. The thoughtbot library also calls the holder's
            // expand or collapse hook according to the group's state.
            onBindGroupViewHolder(holder as GVH, position, groups[group])
        } else {
            onBindChildViewHolder(holder as CVH, position, groups[group], child)
        }
    }

    // Expands or collapses the group whose row is at flatPosition.
    private fun toggle(flatPosition: Int) {
        val group = locate(flatPosition).first
        expanded[group] = !expanded[group]
        if (expanded[group]) {
            notifyItemRangeInserted(flatPosition + 1, groups[group].items.size)
        } else {
            notifyItemRangeRemoved(flatPosition + 1, groups[group].items.size)
        }
    }
}
