/*
 * Builds the navigation drawer's rows for the thoughtbot expandable adapter: each Header group
 * gets a title and an icon, and each Item child is set up by its ItemType. City rows show a radio
 * button that mirrors the item's selected flag. Setting rows show a switch backed by a boolean in
 * the default SharedPreferences, keyed by the item name. System rows open the notification channel
 * settings, and the remaining kind opens either a link or a plugin's configuration screen. Holders
 * are recycled, so each bind resets the listeners and visibility it relies on.
 */
package trid.bilal.adapter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import trid.bilal.R

class DrawerAdapter(private val context: Context, headers: List<ExpandableGroup<*>>) :
        ExpandableRecyclerViewAdapter<HeaderViewHolder, ItemViewHolder>(headers) {


    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): HeaderViewHolder {
        return HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.nav_drawer_list_header, parent, false))
    }

    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.nav_drawer_list_item, parent, false))
    }

    override fun onBindChildViewHolder(holder: ItemViewHolder, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int) {
        val item = group!!.items[childIndex] as Item
        // A recycled holder keeps the click listener from its last bind, so it is cleared here.
        // Only the SYSTEM branch and the last branch set a new one.
        holder.itemView.setOnClickListener(null)
        if (item.type == ItemType.CITY) {
            holder.title.text = context.resources.getText(item.label)
            holder.startContent.visibility = View.VISIBLE
            holder.endContent.visibility = View.INVISIBLE
            holder.radio.visibility = View.VISIBLE
            // Nothing in this branch changes selected or listens to the radio, so the radio only
            // shows the state that was already stored.
            holder.radio.isChecked = item.selected
        } else if (item.type == ItemType.SETTING) {
            holder.title.text = context.resources.getText(item.label)
            holder.radio.visibility = View.INVISIBLE
            holder.endContent.visibility = View.VISIBLE
            holder.config.visibility = View.GONE
            holder.switch.visibility = View.VISIBLE

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The old listener is removed before isChecked is set, so restoring the stored value
            // does not write it back or call notifyItemChanged.
            holder.switch.setOnCheckedChangeListener(null)
            // A key that was never saved reads as true, so a new setting starts switched on.
            holder.switch.isChecked = prefs.getBoolean(item.name, true)
            holder.switch.setOnCheckedChangeListener { buttonView, isChecked ->
                // ignore changes made programmatically during the first bind
                if (buttonView.isShown && !holder.onBind) {
                    prefs.edit().putBoolean(item.name, isChecked).apply()
                    // Rebinding the row reads the preferences again, which refreshes isEnabled as
                    // well.
                    notifyItemChanged(flatPosition)
                }
            }

            // extra names another boolean preference that enables this switch, and a missing value
            // counts as enabled. An empty extra leaves the switch enabled.
            if (item.extra.isNotEmpty()) {
                holder.switch.isEnabled = prefs.getBoolean(item.extra, true)
            } else {
                holder.switch.isEnabled = true
            }

        } else if (item.type == ItemType.SYSTEM) {
            holder.title.text = context.resources.getText(item.label)
            holder.startContent.visibility = View.INVISIBLE
            holder.endContent.visibility = View.INVISIBLE
            holder.itemView.setOnClickListener {
                if (it.isShown && !holder.onBind) {
                    // This settings action exists from API level 26 onward. It needs both the
                    // package name and the channel id extras.
                    val i = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    i.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    i.putExtra(Settings.EXTRA_CHANNEL_ID, "trid.bilal.notification")
                    context.startActivity(i)
                }
            }
        } else {
            // Plugin rows and the get_more row share this branch, where the config icon is shown
            // and the switch is hidden.
            holder.startContent.visibility = View.INVISIBLE
            holder.endContent.visibility = View.VISIBLE
            holder.config.visibility = View.VISIBLE
            holder.switch.visibility = View.GONE

            if (item.label == R.string.get_more) {
                holder.config.visibility = View.GONE
                holder.title.text = context.resources.getText(item.label)
                holder.itemView.setOnClickListener {
                    // For the get_more row, extra holds the URI that is opened with ACTION_VIEW.
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(item.extra))
                    context.startActivity(i)
                }

            } else {
                // Here name must be an installed package name, or getApplicationInfo throws
                // NameNotFoundException.
                val appInfo = context.packageManager.getApplicationInfo(item.name, 0)
                holder.title.text = context.packageManager.getApplicationLabel(appInfo)
                holder.itemView.setOnClickListener {
                    val i = Intent("trid.bilal.plugin.config")
                    // Here extra is the activity class name inside that package, so the intent is
                    // explicit and also carries the custom action.
                    i.component = ComponentName(appInfo.packageName, item.extra)
                    context.startActivity(i)
                }
            }
        }
        // From now on onBind stays false for this holder, so its listeners treat later events as
        // user actions.
        holder.onBind = false
    }


    override fun onBindGroupViewHolder(holder: HeaderViewHolder, flatPosition: Int, group: ExpandableGroup<*>?) {
        // This smart cast throws ClassCastException if the group is not a Header.
        group as Header

        holder.title.text = context.resources.getText(group.label)
        holder.icon.setImageResource(group.icon)

    }

}
