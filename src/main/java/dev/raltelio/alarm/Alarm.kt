package dev.raltelio.alarm

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.location.Location
import android.media.RingtoneManager
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import dev.raltelio.chrono.SavedPlace
import dev.raltelio.chrono.getDefaultTimeZone
import java.security.InvalidParameterException
import java.util.Calendar
import name.raltelio.common.BaseApplication
import name.raltelio.common.AstroCalc
import name.raltelio.common.astro.LocalContact
import name.raltelio.common.astro.MoonPhase
import name.raltelio.common.Utils
import name.raltelio.common.spacetime.EventTypes
import name.raltelio.common.spacetime.SpaceTimeApp
import org.joda.time.DateTime
import org.joda.time.MutableDateTime

/**
 * A model for an alarm, triggered either at a clock time or by an astronomical event.
 */
class Alarm : Parcelable {
    @JvmField
    var alarmId = -1
    var enabled = true
    @JvmField
    var type = "at"
    var daysOfWeek = AlarmDays()
    var offset = 0L
    var hour: Int? = null
    var minute: Int? = null
    @JvmField
    var vibrate = true
    var nextTriggerTime = 0L

    /**
     * The title to display on the notification
     */
    var label: String? = null

    /**
     * The ringtone to play
     */
    @JvmField
    var ringtone: String? = "default"

    /**
     * [SavedPlace] at which this alarm triggers
     */
    @JvmField
    var geozone: SavedPlace? = null

    /**
     * Ringtone type used to look up the sound URI
     */
    var ringtoneType = RingtoneManager.TYPE_RINGTONE

    /**
     * parameters for the event-based calculations, separated by `|`
     */
    @JvmField
    var eventParms = ""

    /**
     * @return `true` if there is any day selected for the alarm. Otherwise, `false`.
     */
    val isRepeating: Boolean
        get() {
            return daysOfWeek.isNotEmpty
        }

    val ringtoneUri: Uri?
        get() {
            return AlarmUtils.getSoundUri(ringtone, ringtoneType)
        }

    /**
     * Calculate when this alarm should trigger,
     * given the offset from the event, if any.
     */
    fun calculate(off: Long = offset): Occurrence? {
        // Fixed-time alarms need both hour and minute, and either one missing gives no occurrence.
        // Every other type goes through the event calculation with its "|"-separated parameters.
        return if (type == "at") {
            // absolute time occurrence
            if (hour != null && minute != null)
                Occurrence(instant = calculateForTime(hour!!, minute!!, daysOfWeek, geozone))
            else null
        } else {
            calculateForEvent(type, getEventParms(), off, daysOfWeek, geozone)
        }
    }

    /**
     * Calculate the time in millis for when this alarm should trigger
     */
    val nextTriggerTimeMillis: Long
        get() {
            // 0 stands for "no occurrence", for example a fixed-time alarm with no hour set, or an
            // event alarm whose place has no time zone.
            return calculate()?.instant?.millis ?: 0L
        }

    constructor(place: SavedPlace?) {
        geozone = place
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Reordering either side
     * corrupts every field after the change.
     */
    constructor(parcel: Parcel) {
        alarmId = parcel.readInt()
        type = parcel.readString() ?: "at"
        offset = parcel.readLong()
        // -1 is the parcel marker for an unset hour or minute, matching writeToParcel.
        hour = parcel.readInt().let { if (it == -1) null else it }
        minute = parcel.readInt().let { if (it == -1) null else it }
        daysOfWeek = AlarmDays(parcel.readInt())
        nextTriggerTime = parcel.readLong()
        enabled = parcel.readInt() == 1
        vibrate = parcel.readInt() == 1
        label = parcel.readString()
        ringtone = parcel.readString()
        // Read here to keep the parcel order, but resolved only after the remaining fields. No
        // Context is passed in, so the application instance is used for the lookup.
        val geozoneId = parcel.readInt()
        ringtoneType = parcel.readInt()
        eventParms = parcel.readString() ?: ""
        geozone = SpaceTimeApp.getRepositoryFor(BaseApplication.instance, geozoneId)
    }

    constructor(context: Context, alarmId: Int) {
        loadFromDb(context, alarmId)
    }

    /**
     * Use this display label in notifications, etc.
     */
    fun getDisplayLabel(context: Context): CharSequence {
        return if (label.isNullOrEmpty()) {
            context.getString(EventTypes.defaultLabel)
        } else {
            label!!
        }
    }

    fun getEventParms(): List<String>? {
        // An empty eventParms gives a one-element list holding an empty string.
        return eventParms.split("|").takeIf { it.isNotEmpty() }
    }

    fun readFromCursor(context: Context, cursor: Cursor): Alarm {
        alarmId = cursor.getInt(0)
        enabled = cursor.getInt(7) == 1
        type = cursor.getString(1)
        offset = cursor.getLong(2)
        hour = cursor.getInt(3)
        minute = cursor.getInt(4)
        vibrate = cursor.getInt(8) == 1
        label = cursor.getString(9)
        daysOfWeek = AlarmDays(cursor.getInt(5))
        ringtone = cursor.getString(10)
        geozone = SpaceTimeApp.getRepositoryFor(context, Utils.getIntOrDefault(cursor, "geozone_id", 0))
        ringtoneType = cursor.getInt(12)
        eventParms = Utils.getStringOrNull(cursor, "event_parms") ?: ""
        // A one-time alarm keeps its stored trigger time (alarm_time, 0 for repeating ones), so a
        // past one reads as expired. A repeating one is recomputed from the fields read above, so
        // geozone and eventParms must already be assigned.
        nextTriggerTime = if (daysOfWeek.isEmpty) cursor.getLong(6) else nextTriggerTimeMillis
        return this
    }

    protected fun loadFromDb(context: Context, alarmId: Int) {
        context.contentResolver.query(
            ContentUris.withAppendedId(AlarmProvider.ALARM_CONTENT_URI, alarmId.toLong()),
            AlarmDatabaseHelper.AlarmColumns.ALL_COLUMNS,
            null, null, null
        )?.use {
            it.moveToFirst()
            readFromCursor(context, it)
        }
    }

    /**
     * Does this alarm trigger based on an event like sunrise or moonset?
     */
    fun isEventBased(): Boolean {
        // Only "mc" and "sc" count here. "mo" and "mp" are also computed by calculateForEvent but
        // return false.
        return type == "mc" || type == "sc"
    }

    /**
     * Get a readable description of this alarm
     */
    @SuppressLint("DefaultLocale")
    override fun toString(): String {
        return "Alarm $alarmId, " +
                (if (type == "at") "$hour:$minute"
                else "%s +%d min".format(type, offset / 60000L)) +
                " in $geozone"
    }

    companion object CREATOR : Parcelable.Creator<Alarm> {

        private val config = BaseApplication.loggingConfig

        /**
         * Compute when this occurs.
         */
        @JvmStatic
        fun calculateForEvent(
            type: String?,
            eventParms: List<String>?,
            offset: Long,
            daysOfWeek: AlarmDays,
            geozone: SavedPlace?
        ): Occurrence? {
            // Without a time zone there is no local day to test against the selected days, so
            // nothing is computed.
            if (geozone?.timeZone == null || type == null) return null
            val location = geozone.location
            val eventTime = MutableDateTime(geozone.timeZone)
            var nextDay = 0L
            var nextWeek = 0L
            when (type) {
                "mc" -> {
                    if (location == null) return null
                    // The Moon's rise and set come roughly 50 minutes later each day, so the Moon
                    // search steps 25 hours where the Sun's steps 24.
                    nextDay = 25 * 3600000L
                }
                "sc" -> {
                    if (location == null) return null
                    nextDay = 24 * 3600000L
                }
                "mo" -> {
                    // For orbital-limit and phase events the search steps a whole number of days.
                    // The step is used instead of the daily one whenever it is non-zero.
                    nextWeek = 29 * 86400000L
                }
                "mp" -> {
                    nextWeek = 3 * 86400000L
                }
                else -> throw InvalidParameterException("Invalid type passed to Alarm.calculateForEvent:$type")
            }

            val nowMillis = System.currentTimeMillis()
            var referenceTime = nowMillis
            // if days of the week are specified, only look at those days
            val repeatDays = daysOfWeek.days
            // step forward until any one of the events comes true
            if (repeatDays.isNotEmpty()) {
                eventTime.millis = referenceTime
                // Moves the search start to one day before the next selected day, so an event
                // early on that day is still found. For example, if daysUntilNext returns 3, the
                // start advances 2 × 86,400,000 ms.
                referenceTime += (daysOfWeek.daysUntilNext(eventTime) - 1) * 24L * 60 * 60 * 1000
            }
            // This loop only exits by returning. Each pass tries every parameter from
            // referenceTime, then steps referenceTime forward.
            while (true) {
                var result: Occurrence? = null
                eventParms?.forEach { eventParm ->
                    try {
                        // offset shifts the event itself; a negative offset triggers before the
                        // event. For example, -900,000 means 15 minutes early.
                        eventTime.millis =
                            offset + computeEventTime(type, eventParm, location, referenceTime)
                    } catch (e: InvalidParameterException) {
                        // A bad parameter fails loudly in debug builds. In release builds the
                        // whole alarm yields no occurrence.
                        if (BaseApplication.DEBUG) throw e
                        return null
                    }
                    // A candidate counts only if it is after now and falls on a selected day, or
                    // on any day when none are selected; the earliest of them is kept.
                    if (eventTime.millis > nowMillis &&
                        (result == null || eventTime.isBefore(result!!.instant)) &&
                        (repeatDays.isEmpty() ||
                                repeatDays.contains(eventTime.toGregorianCalendar().get(Calendar.DAY_OF_WEEK)))
                    )
                        // eventTime is reused for every candidate, so an immutable copy is stored.
                        result = Occurrence(eventParm, DateTime(eventTime))
                }
                if (result != null) return result
                referenceTime += if (nextWeek != 0L) nextWeek else nextDay
            }
        }

        @JvmStatic
        fun computeEventTime(
            type: String,
            eventParm: String?,
            location: Location?,
            referenceTime: Long
        ): Long {
            return when (type) {
                "mp" -> {
                    try {
                        Utils.roundToSeconds(MoonPhase.findPhaseTime(
                            eventParm!!.toFloat() / 1000f,
                            referenceTime
                        ), 60L)
                    } catch (e: Exception) {
                        // A null or non-numeric parameter, or any failure inside the phase search,
                        // is reported as InvalidParameterException, which calculateForEvent
                        // handles.
                        throw InvalidParameterException("Invalid type passed to Alarm.calculateForEvent:$type")
                    }
                }
                "mo" -> {
                    // Only "perigee" and "apogee" are accepted.
                    val limitType = when (eventParm) {
                        "perigee" -> MoonPhase.OrbitalLimitType.PERIGEE
                        "apogee" -> MoonPhase.OrbitalLimitType.APOGEE
                        else -> throw InvalidParameterException("Invalid type passed to Alarm.calculateForEvent:$type")
                    }
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = referenceTime
                    Utils.roundToSeconds(MoonPhase.apsisTime(
                        limitType,
                        cal
                    ), 60L)
                }
                else -> {
                    if (location == null)
                        throw InvalidParameterException("Null location passed to Alarm.calculateForEvent:$type")
                    var altitude = -0.0145444099
                    // Rise and set keep the default altitude and pick index 2 or 3. Zenith and
                    // nadir keep index 0 and use an altitude of ±π/2.
                    var index = 0
                    when (type) {
                        "sc" -> {
                            when (eventParm) {
                                "rise" -> index = 2
                                "set" -> index = 3
                                "zenith" -> altitude = Math.PI / 2
                                "nadir" -> altitude = -Math.PI / 2
                                else -> throw InvalidParameterException("Invalid type passed to Alarm.calculateForEvent:$type")
                            }
                        }
                        "mc" -> {
                            when (eventParm) {
                                "rise" -> index = 2
                                "set" -> index = 3
                                "zenith" -> altitude = Math.PI / 2
                                "nadir" -> altitude = -Math.PI / 2
                                else -> throw InvalidParameterException("Invalid type passed to Alarm.calculateForEvent:$type")
                            }
                        }
                        else -> throw InvalidParameterException("Invalid type passed to Alarm.calculateForEvent:$type")
                    }
                    LocalContact(
                        if (type == "sc") AstroCalc.SunPosition::class.java else AstroCalc.MoonPosition::class.java,
                        altitude,
                        referenceTime,
                        location,
                        index
                    ).time
                }
            }
        }

        /**
         * Compute the fixed time at which an alarm occurs
         * @param hour The hour of the day at which the alarm should trigger
         * @param minute The minute during that hour
         * @param daysOfWeek any days on which the alarm repats
         * @param geozone if specified, an explicit time zone to assume for the alarm
         */
        @JvmStatic
        fun calculateForTime(
            hour: Int,
            minute: Int,
            daysOfWeek: AlarmDays,
            geozone: SavedPlace?
        ): DateTime {
            // Start with the current time, in the alarm's own zone if it has one.
            val alarmTime =
                if (geozone?.timeZone == null) MutableDateTime(getDefaultTimeZone())
                else MutableDateTime(geozone.timeZone)
            val hour1 = alarmTime.hourOfDay
            val minute1 = alarmTime.minuteOfHour
            // if the time has already passed today, start from tomorrow
            if (hour < hour1 || hour == hour1 && minute <= minute1) alarmTime.addDays(1)
            // Seconds and millis are zeroed so the alarm fires on the minute.
            alarmTime.setTime(hour, minute, 0, 0)
            // Then skips ahead to the next selected day, if daysUntilNext reports one later than
            // the current date.
            daysOfWeek.daysUntilNext(alarmTime).let { if (it > 0) alarmTime.addDays(it) }
            return DateTime(alarmTime)
        }

        override fun createFromParcel(parcel: Parcel): Alarm {
            return Alarm(parcel)
        }

        override fun newArray(size: Int): Array<Alarm?> {
            return arrayOfNulls(size)
        }

        class Occurrence(var type: String? = null, val instant: DateTime)
    }

    /**
     * Write order must match the Parcel constructor exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(alarmId)
        parcel.writeString(type)
        parcel.writeLong(offset)
        // -1 marks an unset hour or minute.
        parcel.writeInt(hour ?: -1)
        parcel.writeInt(minute ?: -1)
        parcel.writeInt(daysOfWeek.mask)
        parcel.writeLong(nextTriggerTime)
        parcel.writeInt(if (enabled) 1 else 0)
        parcel.writeInt(if (vibrate) 1 else 0)
        parcel.writeString(label)
        parcel.writeString(ringtone)
        // 0 is written when there is no geozone.
        parcel.writeInt(geozone?.placeId ?: 0)
        parcel.writeInt(ringtoneType)
        parcel.writeString(eventParms)
    }

    override fun describeContents(): Int {
        return 0
    }

}
