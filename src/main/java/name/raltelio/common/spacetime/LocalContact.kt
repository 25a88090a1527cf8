package name.raltelio.common.spacetime

import android.location.Location
import name.raltelio.common.AppSettings
import name.raltelio.common.AstroCalc
import name.raltelio.common.Utility
import java.util.Date
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin

// A Date at which a body reaches a given local altitude angle, found by iteration.
open class LocalContact : Date {
    /**
     * Set only by the public constructor. An instance built with the Long constructor throws if
     * this is read.
     */
    lateinit var position: AstroCalc.OrbitalPosition
        private set
    var angle: Double = 0.0
        protected set

    override fun toString(): String {
        return "${Math.toDegrees(angle)}° at ${super.toString()}"
    }

    companion object {
        private val DOLOG = AppSettings.DOLOG
    }

    protected constructor(l: Long) : super(l) {
    }

    /* threeModes bitflags:
     * 1 selects the direction in which the search runs
     * 2 adds iterations in proportion to the latitude
     * 4 leaves the result unrounded
     */
    @Suppress("MemberVisibilityCanBePrivate")
    constructor(bodyClass: Class<out AstroCalc.OrbitalPosition>, angle: Double, time: Long, where: Location, threeModes: Int) : super() {
        // hour-angle correction in degrees, normalized: minus the local hour angle
        fun hourAngleCorrection(): Double = Utility.normalizeDegrees(-Math.toDegrees(position.hourAngle()))

        // Iteration budget is 6 for the Moon, otherwise 2. Bit 2 adds 2 per degree of latitude, so
        // 45° adds 90.
        var nSamplesOut = if (bodyClass == AstroCalc.MoonPosition::class.java) 6 else 2
        val mustBeAboveLat = threeModes and 2 > 0
        if (mustBeAboveLat) {
            nSamplesOut += (2.0 * abs(where.latitude)).toInt()
        }
        // 1.57 rad sits just under π/2.
        if (abs(angle) > 1.57) { // near ±90°: find the upper transit, or the lower one for -90°
            var tLoop: Long = time
            var correction: Double
            do  {
                position = AstroCalc.OrbitalPosition.create(bodyClass, tLoop, where)
                correction = hourAngleCorrection()
                // Only exactly -π/2 turns the target into the lower transit, 180° of hour angle
                // away.
                if (angle == -Math.PI / 2)
                    correction = Utility.normalizeDegrees(correction + 180.0)
                // 239344 ms is about one degree of a sidereal day (86164.09 s / 360).
                tLoop += (239344.0 * correction).toLong()
                nSamplesOut--
            } while (abs(correction) > 0.005 && nSamplesOut >= 0)
            this.angle = position.altitude()
        } else {
            this.angle = angle

            val sinAngle = sin(angle)
            val sinLat = sin(Math.toRadians(where.latitude))
            val cosLat = cos(Math.toRadians(where.latitude))
            val onlyLocalTime = threeModes and 1 > 0
            val tWrongDirection = if (onlyLocalTime) 1L else -1L
            var tShift: Long = time
            var tLastIteration: Long = 0

            do {
                position = AstroCalc.OrbitalPosition.create(bodyClass, tShift, where)

                // tLastIteration 0 marks the first pass. Setting it to 1 makes this restart happen
                // at most once.
                if (tLastIteration == 0L) { // first pass: if the body is below the angle now, restart a day from its upper transit
                    if (position.altitude() < angle) {
                        // c is the lower transit. The restart starts one day from the upper
                        // transit, earlier when bit 1 is set and later when it is not.
                        val c = LocalContact(bodyClass, -Math.PI / 2, time, where, 0)
                        if (onlyLocalTime) {
                            if (time > c.time) {
                                tShift = LocalContact(bodyClass, Math.PI / 2, time, where, 0).time - 86400000L
                                tLastIteration = 1L
                                continue // retry
                            }
                        } else {
                            if (time < c.time) {
                                tShift = LocalContact(bodyClass, Math.PI / 2, time, where, 0).time + 86400000L
                                tLastIteration = 1L
                                continue // retry
                            }
                        }
                    }
                }

                val error: Double = position.localHourAngle(sinAngle, sinLat, cosLat)

                // An infinite offset means the body never reaches the angle at this time. Its sign
                // sets which way the whole-day jump goes.
                if (error.isInfinite()) { // no crossing at this time: shift by a whole day
                    tShift -= (sign(error) * tWrongDirection * 86400000).toLong()
                } else {
                    tLastIteration = tShift
                    tShift += (hourAngleCorrection() * 239344.0).toLong() + tWrongDirection * (239344.0 * Math.toDegrees(error)).toLong()
                }

                nSamplesOut--
            } while (abs(tShift - tLastIteration) > 10000 && nSamplesOut >= 0)
        }

        // Bit 4 keeps the exact millis. Otherwise the result is rounded with
        // Utility.roundToInterval at 60.
        val millisToAdd: Long = when {
            (threeModes and 4) > 0 -> position.observerTime
            else -> Utility.roundToInterval(position.observerTime, 60L)
        }
        time = millisToAdd
    }
}
