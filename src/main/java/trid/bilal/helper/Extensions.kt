/*
 * Extension helpers shared across the app: unit conversions between counts and milliseconds, a
 * millisecond difference turned into a localized "before/after" phrase, degree/radian conversion,
 * a one-shot layout callback, and MainActivity helpers that build the header image and pick a
 * status bar colour for the same header resource. The time helpers feed each other: message()
 * splits its receiver with hours and minutes, and the widget passes it the gap to the next prayer.
 * getHeaderBitmap and setStatusBarColor take the same drawable id, so both stay in step for one
 * header.
 */
package trid.bilal.helper

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import java.util.Calendar
import kotlin.math.PI
import trid.bilal.MainActivity
import trid.bilal.R

/**
 * Runs f once, on the first global layout pass where the view has a non-zero width and height; the
 * listener removes itself before calling f, so later layouts never call it again.
 */
inline fun <T: View> T.afterMeasured(crossinline f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

/**
 * These three turn a count of seconds, minutes or hours into milliseconds, e.g. 2L.minute is
 * 120000.
 */
val Long.second: Long
    get() = this * 1000L

val Long.minute: Long
    get() = this * 1000L * 60L

val Long.hour: Long
    get() = this * 1000L * 60L * 60L

/**
 * These two read a millisecond span back: hours is the whole hours, minutes the whole minutes left
 * over, e.g. 5400000 gives 1 hour and 30 minutes.
 */
val Long.hours: Long
    get() = this / 3600_000L

val Long.minutes: Long
    get() = this % 3600_000L / 60_000L

/**
 * Whether the timestamp represents a Friday or not
 */
fun Long.isJumuah(): Boolean {
    // Uses the default time zone and locale, so the weekday is the local one.
    val cal: Calendar = Calendar.getInstance()
    cal.timeInMillis = this
    return cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
}

/**
 * The receiver is a signed millisecond gap to a time: positive means the time is still ahead,
 * negative means it has passed. timeId 1 selects the sunrise wording. For example, 5400000 with
 * timeId 0 gives time_after_2args filled with the "1 hour" and "30 minutes" plurals.
 */
fun Long.message(resources: Resources, timeId: Int): String {
    // Any gap under one whole minute, either way, skips the hour and minute parts and uses the
    // "soon" text.
    if (this.hours.toInt() == 0 && this.minutes.toInt() == 0) {
        return when(timeId) {
            1 -> resources.getString(R.string.time_sunrise_soon)
            else -> resources.getString(R.string.time_soon)
        }
    }

    val upcoming = this > 0
    val isSunrise = timeId == 1
    var diff = this
    // The sign is already held in upcoming, so the parts are built from the absolute gap.
    if (diff < 0) {
        diff *= -1
    }

    var hoursPart = ""
    if (diff.hours.toInt() > 0) {
        hoursPart = resources.getQuantityString(R.plurals.next_time_hour, diff.hours.toInt(), diff.hours.toInt())
    }
    var minutesPart = ""
    if (diff.minutes.toInt() > 0) {
        minutesPart = resources.getQuantityString(R.plurals.next_time_minute, diff.minutes.toInt(), diff.minutes.toInt())
    }

    return when {
        hoursPart.isNotEmpty() && minutesPart.isNotEmpty() -> {
            resources.getString(if (upcoming) {when(isSunrise) {
                true -> R.string.time_sunrise_after_2args
                false -> R.string.time_after_2args
            }} else {when(isSunrise) {
                true -> R.string.time_sunrise_before_2args
                false -> R.string.time_before_2args
            }}, hoursPart, minutesPart)
        }
        else -> {
            // Only one part is filled here: a whole hour such as 3600000 has no minutes part, so
            // the hours text goes in alone.
            val timePart = hoursPart.ifEmpty { minutesPart }
            resources.getString(if (upcoming) {when(isSunrise) {
                true -> R.string.time_sunrise_after_1arg
                false -> R.string.time_after_1arg
            }} else {when(isSunrise) {
                true -> R.string.time_sunrise_before_1arg
                false -> R.string.time_before_1arg
            }}, timePart)
        }
    }
}

val Double.toRadian: Double
    get() = this * (PI / 180.0)

val Double.toDegree: Double
    get() = this / (PI / 180.0)

/**
 * Scales the resource so it covers the screen area left beside the times grid in landscape or
 * above it in portrait. The image keeps its aspect ratio and overflows on one axis. For example, a
 * 1000x500 picture and a 1080x1200 area give 2400x1200.
 */
fun MainActivity.getHeaderBitmap(resourceId: Int): BitmapDrawable {
    val pic = BitmapFactory.decodeResource(this.resources, resourceId)
    val picH = pic.height.toDouble()
    val picW = pic.width.toDouble()
    var hostH = this.resources.displayMetrics.heightPixels.toDouble()
    var hostW = this.resources.displayMetrics.widthPixels.toDouble()
    //resize the image while maintaining scale
    if (this.resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
        hostW -= this.resources.getDimension(R.dimen.times_grid_width)
    } else {
        hostH -= this.resources.getDimension(R.dimen.times_grid_height)
    }
    val aspect = picW / picH
    // Whichever side of the area is relatively shorter for this aspect is grown until the picture
    // covers both sides.
    if (aspect < hostW / hostH) {
        hostH = hostW / aspect
    } else {
        hostW = hostH * aspect
    }
    if (picW * hostH < hostW * picH) {
        hostH = hostW * picH / picW
    } else {
        hostW = picW * hostH / picH
    }
    val finalPic = Bitmap.createScaledBitmap(pic, hostW.toInt(), hostH.toInt(), true)
    return if (this.resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
        BitmapDrawable(this.resources, finalPic).apply { this.gravity = Gravity.START or Gravity.BOTTOM }
    } else {
        // In portrait, the bitmap is made taller by the activity's timesGrid height, and the
        // picture is drawn at its top. The new ARGB_8888 pixels start transparent, so with bottom
        // gravity the picture ends just above the grid.
        val bm = Bitmap.createBitmap(finalPic.width, finalPic.height + timesGrid.height, Bitmap.Config.ARGB_8888)
        Canvas(bm).apply {
            drawBitmap(finalPic, 0F, 0F, null)
        }
        BitmapDrawable(this.resources, bm).apply { this.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM }
    }
}

/**
 * Picks a status bar colour matching the header resource passed to getHeaderBitmap; any other id
 * gives white.
 */
fun MainActivity.setStatusBarColor(resourceId: Int) {
    // let the window draw the status bar background itself
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    // Window.statusBarColor only takes effect while the window draws system bar backgrounds and
    // the translucent status flag is cleared, hence the two flag calls first.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

    window.statusBarColor = when (resourceId) {
        R.mipmap.ic_fajr -> Color.parseColor("#0B0C2B")
        R.mipmap.ic_maghrib -> Color.parseColor("#918CC6")
        R.mipmap.ic_sunrise -> Color.parseColor("#C1B2F5")
        R.mipmap.ic_dhuhr -> Color.parseColor("#8FABD0")
        R.mipmap.ic_asr -> Color.parseColor("#4B7299")
        R.mipmap.ic_isha -> Color.parseColor("#161326")
        else -> Color.WHITE
    }
}
