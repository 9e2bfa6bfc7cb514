// Stand-in for the prayer-time library: the calculation methods, by their Fajr and Isha sun angles
// (or Isha minutes after Maghrib), and the Asr methods, by their shadow factor.
package org.tamrah.islamic.pray

enum class PrayMethod(val fajr: Double = 0.0, val isha: Double = 0.0, val ishaMinutes: Double = 0.0,
                      val shadow: Double = 0.0) {
    MWL(18.0, 17.0),
    ISNA(15.0, 15.0),
    EGYPT(19.5, 17.5),
    KARACHI(18.0, 18.0),
    MAKKAH(18.5, ishaMinutes = 90.0),
    SHAFII(shadow = 1.0),
    HANAFI(shadow = 2.0);

    companion object {
        private val ARABIAN_PENINSULA = setOf("Asia/Riyadh", "Asia/Aden", "Asia/Kuwait", "Asia/Qatar",
                "Asia/Bahrain", "Asia/Dubai", "Asia/Muscat")

        /**
         * Element 0 is the calculation method and element 1 is the Asr method used in a time zone.
         */
        fun byTimeZone(timeZoneId: String): Array<PrayMethod> = when {
            timeZoneId.startsWith("America/") -> arrayOf(ISNA, SHAFII)
            timeZoneId in ARABIAN_PENINSULA -> arrayOf(MAKKAH, SHAFII)
            timeZoneId == "Africa/Cairo" -> arrayOf(EGYPT, SHAFII)
            timeZoneId == "Asia/Karachi" -> arrayOf(KARACHI, HANAFI)
            else -> arrayOf(MWL, SHAFII)
        }
    }
}
