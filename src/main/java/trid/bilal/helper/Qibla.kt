/*
 * Computes the bearing from a given latitude and longitude toward the fixed KAABA_LAT/KAABA_LONG
 * point, in degrees from north.
 */
package trid.bilal.helper

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

const val KAABA_LAT = 21.423333
const val KAABA_LONG = 39.823333

/**
 * Calculate the direction of the Kaaba compared to your measuring position(lat, long) from North
 */
class Qibla {
    companion object {
        fun north(latitude: Double, longitude: Double): Double {
            // atan2 keeps the quadrant, so the result lies between -180 and 180 degrees before the
            // private overload reshapes it.
            return north(atan2(sin(KAABA_LONG.toRadian - longitude.toRadian),
                    cos(latitude.toRadian) * tan(KAABA_LAT.toRadian) - sin(latitude.toRadian) * cos(longitude.toRadian - KAABA_LONG.toRadian)).toDegree)
        }

        /**
         * Splits the value into whole degrees, whole minutes and leftover seconds, then sums them
         * back as decimal degrees. For example, 12.5 gives 12, 30 and 0, which rebuild to 12.5.
         */
        private fun north(value: Double): Double {
            val degree = floor(value)
            val minutes = (value - degree) * 60
            val second = floor(minutes)
            return degree.toInt() + (second.toInt() / 60.0 + (minutes-second)*60 / 3600)
        }
    }
}
