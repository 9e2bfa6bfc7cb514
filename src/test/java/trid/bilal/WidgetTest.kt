/*
 * Robolectric tests of the next-prayer widget. The first test stores New York coordinates, runs
 * the startup initializers and places two widgets. It checks the first widget's name,
 * remaining-time message and icon against the next time computed with PrayTime. It then checks
 * that one unique periodic work is enqueued and that its update broadcast names both widgets and
 * refills them. The second test checks the wording of `message` for durations on both sides of
 * zero and for each time index.
 */
package trid.bilal

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.tamrah.islamic.pray.PrayMethod
import org.tamrah.islamic.pray.PrayTime
import trid.bilal.helper.hour
import trid.bilal.helper.isJumuah
import trid.bilal.helper.message
import trid.bilal.helper.minute
import trid.bilal.helper.second
import trid.bilal.widget.NextTimeAppWidget

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun placedWidgetsShowTheNextPrayerAndTheirWorkerRefreshesThem() {
        // commit is synchronous, so the coordinates are in place before the provider first reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("LATITUDE", 40.7128F).putFloat("LONGITUDE", -74.006F).commit()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "trid.bilal.androidx-startup")
        val manager = AppWidgetManager.getInstance(app)
        // Placing the first widget enables the provider, which enqueues the worker
        val placed = System.currentTimeMillis()
        val ids = shadowOf(manager).createWidgets(NextTimeAppWidget::class.java, R.layout.next_time_app_widget, 2)
        val view = shadowOf(manager).getViewFor(ids[0])

        val timezone = TimeZone.getDefault()
        val methods = PrayMethod.byTimeZone(timezone.id)
        fun times(days: Int) = PrayTime(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) },
                40.7128F.toDouble(), -74.006F.toDouble(), timezone, methods[0], methods[1]).prayerTimes
        // indexOfFirst gives -1 when every one of today's times has passed.
        val today = times(0).indexOfFirst { it.time > System.currentTimeMillis() }
        // After Isha, tomorrow's Fajr
        val (index, next) = if (today < 0) 0 to times(1)[0] else today to times(0)[today]
        // Index 2 (Dhuhr) shows "Jumuah" on days where isJumuah holds for the next time.
        val name = if (index == 2 && next.time.isJumuah()) "Jumuah" else app.resources.getStringArray(R.array.times)[index]
        assertEquals(name, view.findViewById<TextView>(R.id.time).text.toString())
        // The time left as it was when placed, or a minute less if a minute has turned since
        assertTrue(view.findViewById<TextView>(R.id.remaining).text.toString() in
                listOf(placed, System.currentTimeMillis()).map { (next.time - it).message(app.resources, index) })
        // Icons by time index: Sunrise, Dhuhr and Asr share the sunrise icon, and Maghrib uses the
        // sunset one.
        val icons = listOf(R.drawable.ic_fajr, R.drawable.ic_sunrise, R.drawable.ic_sunrise, R.drawable.ic_sunrise, R.drawable.ic_sunset, R.drawable.ic_isha)
        assertEquals(icons[index], shadowOf(view.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)

        // WorkManager runs the periodic work at once; its broadcast updates every widget
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("NextTimeWidgetUpdate").get().size)
        // Blanks both widgets, so the final check can only pass if the worker's update filled them
        // again.
        for (id in ids) manager.updateAppWidget(id, RemoteViews(app.packageName, R.layout.next_time_app_widget))
        // The work runs off the main thread, so this polls up to 100 times, 50 ms apart (about
        // five seconds), idling the main looper in between.
        for (wait in 1..100) {
            if (shadowOf(app).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // single fails if there is no update broadcast or more than one.
        val update = shadowOf(app).broadcastIntents.single { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(ids.toList(), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        // Lets the update broadcast reach the provider before the widgets are read.
        shadowOf(Looper.getMainLooper()).idle()
        for (id in ids) assertEquals(name, shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.time).text.toString())
    }

    @Test
    fun messageRules() {
        val resources = app.resources
        // Less than a minute on either side of a time reads "Soon"; index 1 (Sunrise) names the
        // time instead.
        assertEquals("Soon", 59L.second.message(resources, 0))
        assertEquals("Soon", (-59L).second.message(resources, 5))
        assertEquals("Sunrise soon", 30L.second.message(resources, 1))
        assertEquals("In 2 hours", 2L.hour.message(resources, 2))
        assertEquals("In 1 minute", 1L.minute.message(resources, 3))
        // 90 minutes reads as hours plus minutes, and a negative duration reads as "ago".
        assertEquals("In 1 hour and 30 minutes", 90L.minute.message(resources, 4))
        assertEquals("1 hour and 30 minutes ago", (-90L).minute.message(resources, 4))
        assertEquals("Sunrise was 5 minutes ago", (-5L).minute.message(resources, 1))
    }
}
