/*
 * Shows today's six prayer times for a stored location, gives the screen a background and status
 * bar colour for the current period, and turns an arrow towards the qibla from compass readings.
 * It also fills a drawer with cities, notification settings and plugin entries. onCreate creates
 * the notification channel and the drawer. If the location permission is already granted it saves
 * the location; otherwise it asks for it. Then it calls showTimes, which reads the stored
 * coordinates and sets `qibla`. onRequestPermissionsResult saves and shows again once the
 * permission arrives. Sensor events arrive only between onResume and onPause, and onSensorChanged
 * reads the `qibla` that showTimes last set.
 */
package trid.bilal

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.TimeZone
import org.tamrah.islamic.pray.PrayMethod
import org.tamrah.islamic.pray.PrayTime
import trid.bilal.adapter.DrawerAdapter
import trid.bilal.adapter.Header
import trid.bilal.adapter.Item
import trid.bilal.adapter.ItemType
import trid.bilal.helper.LowPassFilter
import trid.bilal.helper.Qibla
import trid.bilal.helper.afterMeasured
import trid.bilal.helper.getHeaderBitmap
import trid.bilal.helper.setStatusBarColor
import trid.bilal.helper.toDegree

class MainActivity : AppCompatActivity(), SensorEventListener {

    val timesGrid: GridLayout get() = findViewById(R.id.timesGrid)

    private lateinit var sensorManager: SensorManager
    /**
     * Low-pass filtered readings of the accelerometer and magnetic field. Both start at zero, so
     * getRotationMatrix fails until both sensors have reported.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    /**
     * Bearing of the qibla in degrees from north, written by showTimes; it is 0.0 until then.
     */
    private var qibla = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v("MainActivity", "onCreate")
        setContentView(R.layout.activity_main)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // The ID "trid.bilal.notification" is the channel the drawer's system-settings row opens.
        // Creating a channel again with the same ID updates it rather than adding a second one.
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
                "trid.bilal.notification", getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT))

        findViewById<RecyclerView>(R.id.drawerList).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = DrawerAdapter(this@MainActivity, headers())
        }

        // Without the permission, showTimes below still runs on whatever coordinates an earlier
        // run stored.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            saveLocation()
        } else {
            // Request code 1 is not checked when the result comes back.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
        showTimes()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request gives an empty array, so firstOrNull gives null and nothing is
        // saved.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            saveLocation()
            showTimes()
        }
    }

    private fun headers(): List<Header> {
        // Each activity answering the action "trid.bilal.plugin.config" becomes an Item whose name
        // is its package and whose extra is its class name; the label is 0.
        val plugins = packageManager.queryIntentActivities(Intent("trid.bilal.plugin.config"), 0).map {
            Item(it.activityInfo.packageName, 0, ItemType.PLUGIN, false, it.activityInfo.name)
        }
        // "current_location" is the only item created selected. "athan" carries "notification" as
        // its extra, and DrawerTest shows its switch disabled while that setting is off.
        return listOf(
                Header("cities", R.string.cities, R.drawable.ic_cities, listOf(
                        Item("current_location", R.string.current_location, ItemType.CITY, true, ""))),
                Header("notifications", R.string.notifications, R.drawable.ic_notifications, listOf(
                        Item("notification", R.string.notification, ItemType.SETTING, false, ""),
                        Item("athan", R.string.athan, ItemType.SETTING, false, "notification"),
                        Item("system", R.string.system, ItemType.SYSTEM, false, ""))),
                Header("plugins", R.string.plugins, R.drawable.ic_plugins, plugins +
                        Item("get_more", R.string.get_more, ItemType.PLUGIN, false, "market://search?q=trid.bilal.plugin")))
    }

    /**
     * Saves the device's last known location where the widget reads it.
     */
    private fun saveLocation() {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Uses the first enabled provider that has a cached fix. With none, it returns and keeps
        // any coordinates stored before.
        val location = locationManager.getProviders(true).firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) } ?: return
        // Coordinates are stored as Float, so the readers below and the tests work with the
        // float-rounded values.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putFloat("LATITUDE", location.latitude.toFloat())
                .putFloat("LONGITUDE", location.longitude.toFloat())
                .apply()
    }

    private fun showTimes() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // When nothing was saved, both coordinates default to 0, and times and qibla are computed
        // for latitude 0, longitude 0.
        val latitude = prefs.getFloat("LATITUDE", 0.0F).toDouble()
        val longitude = prefs.getFloat("LONGITUDE", 0.0F).toDouble()
        qibla = Qibla.north(latitude, longitude)
        val timezone = TimeZone.getDefault()
        // The two entries byTimeZone returns for the device's zone are passed as PrayTime's two
        // method arguments.
        val selectedMethods = PrayMethod.byTimeZone(timezone.id)
        val times = PrayTime(Calendar.getInstance(), latitude, longitude, timezone, selectedMethods[0], selectedMethods[1]).prayerTimes

        // Clearing the grid stops the second call, made after the permission is granted, from
        // appending a second set of rows.
        timesGrid.removeAllViews()
        // zip stops at the shorter of the names and the times. Each pair adds a name cell and then
        // a time cell, so child 2i is a name and child 2i+1 its time.
        resources.getStringArray(R.array.times).zip(times).forEach { (name, time) ->
            timesGrid.addView(TextView(this).apply { text = name })
            timesGrid.addView(TextView(this).apply { text = DateFormat.getTimeFormat(this@MainActivity).format(time) })
        }

        // The period is that of the last time passed today, and Isha's before Fajr.
        val passed = times.count { it.time <= System.currentTimeMillis() }
        // Adding PERIODS.size - 1 keeps the index in 0..5. With 0 times passed it gives 5 (Isha);
        // with 3 passed it gives 2 (Dhuhr); with all 6 passed it gives 5 again.
        val header = PERIODS[(passed + PERIODS.size - 1) % PERIODS.size]
        val main = findViewById<View>(R.id.main)
        // The background bitmap and status bar colour are set inside afterMeasured on the grid,
        // not straight away.
        timesGrid.afterMeasured {
            main.background = getHeaderBitmap(header)
            setStatusBarColor(header)
        }
    }

    override fun onResume() {
        super.onResume()
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removes both sensor registrations made in onResume, so no events arrive while the
        // activity is paused.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Accelerometer events update `gravity`; any other type updates `geomagnetic`. Only these
        // two types are registered.
        LowPassFilter.filter(event.values, if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity else geomagnetic)
        val rotation = FloatArray(9)
        // When the readings cannot give an orientation (for example in free fall), the arrow keeps
        // its last rotation.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            // Element 0 of getOrientation is the azimuth in radians, converted through toDegree.
            // For London the qibla is 119°: facing north the arrow turns 119 - 0 = 119, and facing
            // east it turns 119 - 90 = 29.
            val azimuth = SensorManager.getOrientation(rotation, FloatArray(3))[0].toDouble().toDegree
            findViewById<View>(R.id.arrow).rotation = (qibla - azimuth).toFloat()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    companion object {
        /**
         * The order matches the six times, Fajr to Isha, that showTimes indexes.
         */
        private val PERIODS = intArrayOf(R.mipmap.ic_fajr, R.mipmap.ic_sunrise, R.mipmap.ic_dhuhr,
                R.mipmap.ic_asr, R.mipmap.ic_maghrib, R.mipmap.ic_isha)
    }
}
