/*
 * A drawer group holding a title resource, an icon resource and its child Items.
 */
package trid.bilal.adapter

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class Header(var name: String, @StringRes var label: Int, @DrawableRes var icon: Int, items: List<Item>)
    : ExpandableGroup<Item>(name, items)
