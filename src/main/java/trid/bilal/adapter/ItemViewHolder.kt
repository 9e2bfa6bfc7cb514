/*
 * Caches the views of a drawer child row, which the adapter shows, hides and fills for each item
 * type.
 */
package trid.bilal.adapter

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import trid.bilal.R

class ItemViewHolder(view: View) : ChildViewHolder(view) {

    var startContent: View = view.findViewById(R.id.startContent)
    var radio: RadioButton = view.findViewById(R.id.radio)
    var title: TextView = view.findViewById(R.id.title)
    var endContent: View = view.findViewById(R.id.endContent)
    var config: ImageView = view.findViewById(R.id.config)
    var switch: SwitchCompat = view.findViewById(R.id._switch)
    /**
     * Stays true until the adapter finishes the holder's first bind. While it is true, the switch
     * and click listeners ignore events.
     */
    var onBind = true
}
