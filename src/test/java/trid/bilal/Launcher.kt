/*
 * Starts the app in Robolectric and dumps what it shows. It prints the times grid, the drawer
 * titles and the widget's text, and writes PNGs of the main window and the widget under target/.
 * Before the activity is built, the startup initializers run, the location permission is granted
 * and a GPS fix is set. The fix can be chosen with the system properties latitude and longitude.
 * The drawer and the widget are only shown after the activity's main looper has been idled.
 */
package trid.bilal

import android.Manifest
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import trid.bilal.widget.NextTimeAppWidget

/**
 * The app's start, with Robolectric as its host (see README.md). It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Runs the androidx startup initializers registered under this authority before the widget
        // provider is used.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "trid.bilal.androidx-startup")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply {
                    // For example, -Dlatitude=51.5074 and -Dlongitude=-0.1278 on the test JVM;
                    // without them, the defaults shown are used.
                    latitude = System.getProperty("latitude", "21.4225").toDouble()
                    longitude = System.getProperty("longitude", "39.8262").toDouble()
                })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val grid = activity.timesGrid
        println("Times:")
        // Reads the grid as name/time pairs. An odd child count would make getChildAt(i + 1) null
        // and text() throw.
        for (i in 0 until grid.childCount step 2) println("  ${text(grid.getChildAt(i))}  ${text(grid.getChildAt(i + 1))}")
        save(activity.window.decorView, "main")

        activity.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START, false)
        val list = activity.findViewById<RecyclerView>(R.id.drawerList)
        // Groups are expanded from the last, so the positions of the group rows above do not
        // shift.
        for (group in 2 downTo 0) {
            shadowOf(Looper.getMainLooper()).idle()
            list.findViewHolderForAdapterPosition(group)!!.itemView.performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("Drawer:")
        // childCount covers only the rows currently attached to the list.
        for (i in 0 until list.childCount) println("  ${text(list.getChildAt(i).findViewById(R.id.title))}")

        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val widget = manager.getViewFor(manager.createWidget(NextTimeAppWidget::class.java, R.layout.next_time_app_widget))
        println("Widget: ${text(widget.findViewById(R.id.time))}, ${text(widget.findViewById(R.id.remaining))}")
        // The widget view is never laid out by a window, so it is measured to 400 px wide with
        // free height and laid out here. Without this its size stays 0 and createBitmap throws.
        widget.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        widget.layout(0, 0, widget.measuredWidth, widget.measuredHeight)
        save(widget, "widget")
    }

    private fun text(view: View) = (view as TextView).text

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist. PNG is lossless, so the quality argument of 100 has no effect.
        FileOutputStream("target/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
