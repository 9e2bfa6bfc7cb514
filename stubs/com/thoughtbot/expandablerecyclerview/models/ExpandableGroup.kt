// Stand-in for the expandable RecyclerView library: children shown under one row.
package com.thoughtbot.expandablerecyclerview.models

import android.os.Parcelable

/**
 * The title is dropped here; the library's class keeps it for getTitle.
 */
open class ExpandableGroup<T : Parcelable>(title: String, val items: List<T>)
