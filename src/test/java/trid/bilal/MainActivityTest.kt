/*
 * Robolectric tests of MainActivity. They check that the location is saved when the permission is
 * granted up front and after a later grant result. They check that the grid matches a PrayTime
 * computed the same way, and that the status bar colour matches the current period. They also
 * check the arrow's rotation under synthetic sensor events, and the values of Qibla.north and
 * LowPassFilter. All tests share the application's default preferences.
 */
package trid.bilal

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.tamrah.islamic.pray.PrayMethod
import org.tamrah.islamic.pray.PrayTime
import trid.bilal.helper.LowPassFilter
import trid.bilal.helper.Qibla

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun setLastKnownLocation(latitude: Double, longitude: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude })
    }

    @Test
    fun showsTodaysTimesAndPeriodForTheDeviceLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setLastKnownLocation(21.4225, 39.8262)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The stored values are Float, so they are compared exactly with Float literals.
        assertEquals(21.4225F, prefs.getFloat("LATITUDE", 0F))
        assertEquals(39.8262F, prefs.getFloat("LONGITUDE", 0F))
        val timezone = TimeZone.getDefault()
        val methods = PrayMethod.byTimeZone(timezone.id)
        // Recomputes with the same float-rounded coordinates, the same time zone and the same
        // methods, so the expected strings equal the activity's.
        val times = PrayTime(Calendar.getInstance(), 21.4225F.toDouble(), 39.8262F.toDouble(), timezone, methods[0], methods[1]).prayerTimes
        val grid = activity.timesGrid
        assertEquals(listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha") zip times.map { DateFormat.getTimeFormat(app).format(it) },
                (0 until 6).map { (grid.getChildAt(2 * it) as TextView).text.toString() to (grid.getChildAt(2 * it + 1) as TextView).text.toString() })
        // Isha's colour before Fajr, then that of the last time passed
        val colors = listOf("#161326", "#0B0C2B", "#C1B2F5", "#8FABD0", "#4B7299", "#918CC6", "#161326")
        // Seven colours indexed by the count of times passed, 0..6. Both ends are Isha's colour.
        // For example, 4 passed (up to Asr) gives "#4B7299", matching PERIODS[3], Asr.
        assertEquals(Color.parseColor(colors[times.count { it.time <= System.currentTimeMillis() }]), activity.window.statusBarColor)
    }

    @Test
    fun asksForTheLocationPermissionAndSavesTheLocationOnceGranted() {
        setLastKnownLocation(51.5074, -0.1278)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without the permission, onCreate only requests it, so no coordinates are stored.
        assertFalse(prefs.contains("LATITUDE"))
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant result is delivered by calling the callback directly with PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(51.5074F, prefs.getFloat("LATITUDE", 0F))
    }

    @Test
    fun arrowPointsToTheKaabaFromTheDeviceHeading() {
        // commit writes synchronously, so onCreate reads these coordinates.
        prefs.edit().putFloat("LATITUDE", 51.5074F).putFloat("LONGITUDE", -0.1278F).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val arrow = activity.findViewById<View>(R.id.arrow)
        // A device lying flat, its top towards where the magnetic field points on the ground
        fun heading(magneticField: FloatArray) = repeat(60) {
            activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0F, 0F, 9.81F)).build())
            activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), magneticField).build())
        }
        // A field along the device's +y axis means the top faces north, so the azimuth is 0 and
        // the rotation is 119.
        heading(floatArrayOf(0F, 20F, -40F))
        assertEquals(119.0F, arrow.rotation, 0.2F)
        // A field along -x puts north to the device's left, so the top faces east and the rotation
        // is 119 - 90 = 29.
        heading(floatArrayOf(-20F, 0F, -40F))
        assertEquals(29.0F, arrow.rotation, 0.2F)
    }

    @Test
    fun qiblaBearingAndLowPassFilter() {
        assertEquals(119.0, Qibla.north(51.5074, -0.1278), 0.1)
        // A bearing west of north comes out negative.
        assertEquals(-64.8, Qibla.north(-6.2, 106.8), 0.1)

        val previous = floatArrayOf(0F, 10F)
        // The filter updates `previous` in place and returns it. A step of 0.2 from (0, 10)
        // towards (10, 0) gives (2, 8).
        assertSame(previous, LowPassFilter.filter(floatArrayOf(10F, 0F), previous))
        assertArrayEquals(floatArrayOf(2F, 8F), previous, 1e-5F)
    }
}
