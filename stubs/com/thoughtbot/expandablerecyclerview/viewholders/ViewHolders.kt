// Stand-in for the expandable RecyclerView library: the holders of group and child rows.
package com.thoughtbot.expandablerecyclerview.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view)

open class ChildViewHolder(view: View) : RecyclerView.ViewHolder(view)
