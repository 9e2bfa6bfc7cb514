/*
 * Holds the drawer group row's views, looked up once when the holder is created.
 */
package trid.bilal.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder
import trid.bilal.R

class HeaderViewHolder(view: View) : GroupViewHolder(view) {
    var title: TextView = view.findViewById(R.id.title)
    var icon: ImageView = view.findViewById(R.id.icon)
    private var expand: ImageView = view.findViewById(R.id.expand)
}
