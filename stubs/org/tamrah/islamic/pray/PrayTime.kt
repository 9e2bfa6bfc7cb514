// Stand-in for the prayer-time library: a day's six times from the sun's declination and the
// equation of time.
package org.tamrah.islamic.pray

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

class PrayTime(calendar: Calendar, latitude: Double, longitude: Double, timezone: TimeZone,
               method: PrayMethod, asrMethod: PrayMethod) {

    /**
     * Fajr, Sunrise, Dhuhr, Asr, Maghrib and Isha of the calendar's day in the given time zone.
     */
    val prayerTimes: List<Date>

    init {
        val day = (calendar.clone() as Calendar).apply { timeZone = timezone }
        var year = day.get(Calendar.YEAR)
        var month = day.get(Calendar.MONTH) + 1
        if (month <= 2) {
            year -= 1
            month += 12
        }
        val century = year / 100
        // Julian date at 0h UT of that day (Gregorian calendar)
        val julianDay = floor(365.25 * (year + 4716)) + floor(30.6001 * (month + 1)) +
                day.get(Calendar.DAY_OF_MONTH) + 2 - century + century / 4 - 1524.5

        // The sun near local noon: mean anomaly g, mean longitude q, obliquity e
        val d = julianDay + 0.5 - longitude / 360 - 2451545.0
        val g = rad(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val sunLongitude = rad(q) + rad(1.915) * sin(g) + rad(0.020) * sin(2 * g)
        val e = rad(23.439 - 0.00000036 * d)
        val declination = asin(sin(e) * sin(sunLongitude))
        val rightAscension = deg(atan2(cos(e) * sin(sunLongitude), cos(sunLongitude))) / 15
        val equationOfTime = ((q / 15 - rightAscension) % 24 + 36) % 24 - 12

        val phi = rad(latitude)
        // Hours from noon to the sun's altitude, in radians
        fun hourAngle(altitude: Double) =
                deg(acos((sin(altitude) - sin(phi) * sin(declination)) / (cos(phi) * cos(declination)))) / 15

        // Times in UT hours of that day
        val dhuhr = 12 - longitude / 15 - equationOfTime
        val sunset = hourAngle(rad(-0.833))
        val maghrib = dhuhr + sunset
        val isha = if (method.ishaMinutes > 0) maghrib + method.ishaMinutes / 60 else dhuhr + hourAngle(rad(-method.isha))
        val asr = dhuhr + hourAngle(atan(1 / (asrMethod.shadow + tan(abs(phi - declination)))))
        val hours = listOf(dhuhr - hourAngle(rad(-method.fajr)), dhuhr - sunset, dhuhr, asr, maghrib, isha)

        val midnight = (julianDay - 2440587.5) * 86_400_000
        prayerTimes = hours.map { Date((midnight + it * 3_600_000).toLong()) }
    }

    private fun rad(degrees: Double) = Math.toRadians(degrees)

    private fun deg(radians: Double) = Math.toDegrees(radians)
}
