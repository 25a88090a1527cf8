package name.raltelio.common.astro

import android.location.Location
import name.raltelio.common.AstroCalc
import name.raltelio.common.BaseApplication
import name.raltelio.common.Utils
import java.util.Date
import kotlin.math.cos
import kotlin.math.sin

/**
 * Time at which a body reaches a given altitude at a given location, found iteratively from an
 * estimated date.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class LocalContact : Date {
    /** body position from which this contact was calculated */
    lateinit var position: AstroCalc.OrbitalPosition
        private set
    /** altitude (rads) at contact */
    var altitude: Double = 0.toDouble()
        protected set

    /**
     * Lets subclasses wrap an already known date without running the search; altitude stays 0
     * until they set it.
     */
    protected constructor(date: Long) : super(date) {}

    override fun toString(): String {
        // Prints the altitude in degrees before the date, such as "-0.833° at ...".
        return Math.toDegrees(altitude).toString() + "\u00b0 at " + super.toString()
    }

    /**
     * Find the local contact date for the specified body.
     * @param bodyClass body to track
     * @param target altitude in rads; beyond +/-1.57 the contact is a transit
     * @param initialGuess estimated contact date
     * @param where local location
     * @param helpers bitmask: 1 = setting (the crossing after transit; without it, rising), 2 = more
     *                iterations at higher latitudes, 4 = don't round to the minute
     */
    constructor(bodyClass: Class<out AstroCalc.OrbitalPosition>,
                target: Double,
                initialGuess: Long,
                where: Location,
                helpers: Int) {

        /**
         * Normalized angular offset (degrees) of the current position from the upper transit, that
         * is minus the local hour angle, used to correct the estimate
         */
        fun altError(): Double {
            return Utils.normalizeDegrees(-Math.toDegrees(position.hourAngle()))
        }

        // Iteration budget: 6 passes for the moon, 2 for the sun. It is decremented once per
        // correcting pass, and the search stops once it drops below zero.
        var i = if (bodyClass == AstroCalc.MoonPosition::class.java) 6 else 2

        if ((helpers and 2) > 0)
            // With bit 2 set, each degree of latitude adds 2 passes; at latitude 45 this adds 90.
            i += (2 * Math.abs(where.latitude)).toInt()    // adjust for latitude

        var contact = initialGuess

        // Anything beyond about ±π/2 is treated as a transit. This branch drives the angular
        // offset to zero instead of solving for an altitude.
        if (Math.abs(target) > 1.57) {
            do {
                position = AstroCalc.OrbitalPosition.create(bodyClass, contact, where)

                var timeCorrection = altError()
                if (target < 0)
                    // A negative target asks for the lower transit, so the correction aims 180°
                    // away from the upper one.
                    timeCorrection = Utils.normalizeDegrees(180 + timeCorrection)
                // 239344 ms per degree; 360° × 239344 = 86,163,840 ms, a little under a solar day.
                contact += (timeCorrection * 239344L.toDouble()).toLong()

                --i
            } while (Math.abs(timeCorrection) > 0.005 && i >= 0)
            // The stored altitude is the one actually reached, not the ±π/2 target.
            altitude = position.altitude()
        } else {
            altitude = target
            // 0 means no estimate has been made yet, which marks the first pass.
            var contact2: Long = 0

            /** constant over the iterations */
            val sinTarget = sin(target)
            val sinLatitude = sin(Math.toRadians(where.latitude))
            val cosLatitude = cos(Math.toRadians(where.latitude))
            // Keeps the caller's guess, so the first-pass transit lookups use it even after
            // contact moves.
            val lastContact = contact
            // Bit 1 selects the setting: the hour angle is then added after transit (the names
            // below read the other way round).
            val isRising = (helpers and 1) > 0
            val riseMultiplier = if (isRising) 1 else -1

            while (true) {
                position = AstroCalc.OrbitalPosition.create(bodyClass, contact, where)

                var nextContact = 0L
                var adjusted = false
                if (contact2 == 0L) {
                    if (position.altitude() < target) {
                        /** on the first pass, start from the neighbouring maximum when past the minimum */
                        val minAltDate = LocalContact(bodyClass, -Math.PI / 2, lastContact, where, 0)
                        if (isRising) {
                            if (lastContact > minAltDate.time) {
                                // Rising, but already past the lower transit: restart one day
                                // before the upper transit near the guess. Setting jumps one day
                                // after it instead.
                                nextContact = LocalContact(bodyClass, Math.PI / 2, lastContact, where, 0).time - 86400000L

                                // Any nonzero value stops the first-pass branch from repeating.
                                // Because adjusted is set, this pass does not use up the budget.
                                contact2 = 1
                                adjusted = true
                            }
                        } else {
                            if (lastContact < minAltDate.time) {
                                nextContact = LocalContact(bodyClass, Math.PI / 2, lastContact, where, 0).time + 86400000L

                                contact2 = 1
                                adjusted = true
                            }
                        }
                    }
                }

                if (!adjusted) {
                    val hourAngle = position.localHourAngle(sinTarget, sinLatitude, cosLatitude)
                    if (hourAngle.isInfinite()) {
                        /** target altitude not reached: shift by a day */
                        nextContact = contact - (Math.signum(hourAngle) * riseMultiplier * 86400000L.toDouble()).toLong()
                    } else {
                        // Adds the offset correction, then adds the hour angle for rising or
                        // subtracts it for setting, each converted at 239344 ms per degree.
                        nextContact = contact + (239344L.toDouble() * altError()).toLong() +
                                riseMultiplier.toLong() * (239344L.toDouble() * Math.toDegrees(hourAngle)).toLong()
                        // Remembers the date this estimate came from, so the next test compares
                        // successive estimates.
                        contact2 = contact
                    }

                    --i
                }

                // Converged when two estimates are within 10 s. After a day jump contact2 is still
                // 0 or 1, so the loop continues.
                if (Math.abs(nextContact - contact2) <= 10000 || i < 0) {
                    break
                }
                contact = nextContact
            }
        }

        // Rounded to the nearest minute unless bit 4 is set.
        setTime(if ((helpers and 4) > 0) position.observerTime else Utils.roundToSeconds(position.observerTime, 60L))
    }

    companion object {

        private val LOG = BaseApplication.loggingConfig
    }
}
