/*
 * Robolectric tests of the drawer and of its Item type. The first test installs a fake plugin
 * package and registers it for the plugin config action, so that MainActivity's headers() lists
 * it. It then opens the drawer, expands the three groups, and checks the row titles, radio and
 * switches, the stored preferences, and the intents each row starts. It also checks that recycled
 * holders follow their new position. The second test round-trips an Item through a Parcel and
 * checks that an unknown ItemType code throws.
 */
package trid.bilal

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import trid.bilal.adapter.Item
import trid.bilal.adapter.ItemType
import trid.bilal.adapter.ItemViewHolder

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @Test
    fun groupsExpandAndTheirItemsWork() {
        val app = RuntimeEnvironment.getApplication()
        val plugin = "trid.bilal.plugin.demo"
        // The package and the resolve info are both needed. Together they make
        // queryIntentActivities return the demo plugin, and nonLocalizedLabel gives the "Demo
        // plugin" title.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = plugin
            applicationInfo = ApplicationInfo().apply { packageName = plugin; nonLocalizedLabel = "Demo plugin" }
        })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("trid.bilal.plugin.config"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = plugin; name = "$plugin.Config" } })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START, false)
        val list = activity.findViewById<RecyclerView>(R.id.drawerList)
        // Idles the main looper first so that layout pending from a click runs before the lookup;
        // !! fails the test if the row is not laid out.
        fun row(position: Int): RecyclerView.ViewHolder {
            shadowOf(Looper.getMainLooper()).idle()
            return list.findViewHolderForAdapterPosition(position)!!
        }
        fun item(position: Int) = row(position) as ItemViewHolder
        fun started() = shadowOf(activity).nextStartedActivity

        // Cities, notifications and plugins, expanded from the last so that the rows above stay put
        for (group in 2 downTo 0) row(group).itemView.performClick()
        // Nine rows: three group headers, plus one, three and two children.
        assertEquals(listOf("Cities", "Current location", "Notifications", "Prayer time notifications", "Athan",
                "System notification settings", "Plugins", "Demo plugin", "Get more"),
                (0 until 9).map { row(it).itemView.findViewById<TextView>(R.id.title).text.toString() })
        assertTrue(item(1).radio.isChecked)

        assertTrue(item(4).switch.isEnabled)
        // Turning "notification" off stores false. Collapsing and re-expanding the notifications
        // group then rebinds the athan row, so its switch becomes disabled.
        item(3).switch.performClick()
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notification", true))
        row(2).itemView.performClick()
        row(2).itemView.performClick()
        assertFalse(item(4).switch.isEnabled)

        item(5).itemView.performClick()
        val channel = started()
        // The system row opens channel settings with the ID of the channel onCreate created, so
        // the channel must exist.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
        assertNotNull(activity.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(channel.getStringExtra(Settings.EXTRA_CHANNEL_ID)))
        item(7).itemView.performClick()
        val config = started()
        assertEquals("trid.bilal.plugin.config" to ComponentName(plugin, "$plugin.Config"), config.action to config.component)
        item(8).itemView.performClick()
        assertEquals(Intent.ACTION_VIEW to Uri.parse("market://search?q=trid.bilal.plugin"), started().let { it.action to it.data })

        // Recycled rows
        val (athan, demo) = item(4) to item(7)
        // Binds the athan holder to the notification row and the plugin holder to the
        // current-location row. Its click must then no longer start the plugin, and binding must
        // not write the "athan" preference.
        list.adapter!!.run { bindViewHolder(athan, 3); bindViewHolder(demo, 1) }
        demo.itemView.performClick()
        assertNotEquals(config.component, started().component)
        assertTrue(athan.switch.isEnabled && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("athan", true))
    }

    @Test
    fun itemSurvivesAParcelAndUnknownTypesThrow() {
        val parcel = Parcel.obtain()
        Item("athan", R.string.athan, ItemType.SETTING, true, "notification").writeToParcel(parcel, 0)
        // The parcel must be rewound before reading back what was written.
        parcel.setDataPosition(0)
        val item = Item.CREATOR.createFromParcel(parcel)
        assertEquals(listOf("athan", R.string.athan, ItemType.SETTING, true, "notification"),
                listOf(item.name, item.label, item.type, item.selected, item.extra))
        assertThrows(NoSuchElementException::class.java) { ItemType.from(0) }
    }
}
