/*
 * Drives a home screen widget showing the next prayer name, an icon and the time left until it.
 * When the first widget is added, onEnabled schedules a unique 15-minute periodic worker. That
 * worker broadcasts an update intent, which reaches onUpdate, and onUpdate redraws each widget id
 * through updateAppWidget. Each update recomputes today's times from the saved location and the
 * device time zone.
 */
package trid.bilal.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.text.Html
import android.util.Log
import android.widget.RemoteViews
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.tamrah.islamic.pray.PrayMethod
import org.tamrah.islamic.pray.PrayTime
import trid.bilal.R
import trid.bilal.helper.isJumuah
import trid.bilal.helper.message

/**
 * Implementation of App Widget functionality.
 */
class NextTimeAppWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.v("NextTimeAppWidget", "onUpdate")
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        Log.v("NextTimeAppWidget", "onEnabled")
        // KEEP leaves an already scheduled job of this name untouched, so enabling again does not
        // restart the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("NextTimeWidgetUpdate", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(NextTimeWidgetUpdateWorker::class.java, 15, TimeUnit.MINUTES).build())
    }

    override fun onDisabled(context: Context) {
        Log.v("NextTimeAppWidget", "onDisabled")
    }
}

internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // Location comes from shared preferences stored as floats; with nothing saved, both fall back
    // to 0.
    val latitude = prefs.getFloat("LATITUDE", 0.0F).toDouble()
    val longitude = prefs.getFloat("LONGITUDE", 0.0F).toDouble()
    Log.v("widget", "updateAppWidget")
    Log.v("lastLocation", "$latitude,$longitude")
    val timezone = TimeZone.getDefault()
    // The list from byTimeZone is read by position: element 0 is the calculation method and
    // element 1 the Asr method.
    val selectedMethods = PrayMethod.byTimeZone(timezone.id)

    var pt = PrayTime(Calendar.getInstance(),
            latitude = latitude,
            longitude = longitude,
            timezone = timezone,
            method = selectedMethods[0],
            asrMethod = selectedMethods[1])

    var index = -1
    var diff = 0L
    // index ends as the first prayer time later than now; it stays -1 when every time today has
    // passed.
    pt.prayerTimes.forEachIndexed { i, date ->
        if (index == -1 && date.time > System.currentTimeMillis()) {
            index = i
            diff = date.time - Calendar.getInstance().timeInMillis
        }
    }

    // Keeps index inside the label array so the lookup below cannot overrun; -1 is left for the
    // next step.
    if (index >= context.resources.getStringArray(R.array.times).size)
        index = context.resources.getStringArray(R.array.times).size - 1

    var iconRes = when (index) {
        0 -> R.drawable.ic_fajr
        1,2,3 -> R.drawable.ic_sunrise
        4 -> R.drawable.ic_sunset
        5 -> R.drawable.ic_isha
        else -> R.drawable.ic_isha
    }
    
    // Every time today is over, so tomorrow's times are computed and their first entry is shown.
    if (index == -1) { // the next time is fajr
        pt = PrayTime(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) },
                latitude = latitude,
                longitude = longitude,
                timezone = timezone,
                method = selectedMethods[0],
                asrMethod = selectedMethods[1])
        index = 0
        diff = pt.prayerTimes[index].time - Calendar.getInstance().timeInMillis
        iconRes = R.drawable.ic_fajr
    }
    val timestamp = pt.prayerTimes[index].time

    // On a Friday, index 2 is labelled with the Jumuah string instead of its usual name.
    val nextPrayerTime = if (index == 2 && timestamp.isJumuah()) {
        context.resources.getString(R.string.jumuah)
    } else {
        context.resources.getStringArray(R.array.times)[index]
    }

    val views = RemoteViews(context.packageName, R.layout.next_time_app_widget)
    views.setTextViewText(R.id.time, nextPrayerTime)
    // Here diff is the gap to a future time, so message() takes its "after" branch. Html.fromHtml
    // renders any markup in those string resources.
    views.setTextViewText(R.id.remaining, Html.fromHtml(diff.message(context.resources, index)))
    views.setImageViewResource(R.id.icon, iconRes)

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
