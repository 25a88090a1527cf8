/*
 * Keeps one process-wide zone, stored as zone id 0, whose place and time zone follow the device
 * location. The companion's create, get and delete manage the single instance under a lock on the
 * companion: get rebuilds it from the stored row, create builds it fresh and takes over a zone
 * previously converted from it. Location updates arrive through onPlaceSelected, which resolves
 * the time zone and geocoding on a private single-thread dispatcher and sends the coordinates to a
 * wearable. convertToFixed and create move alarms between id 0 and the other zone's luid.
 */
package com.garvatec.android.poly

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.util.Log
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.garvatec.android.ClockUtils
import com.garvatec.android.R
import dev.raltelio.alarm.AlarmDatabaseHelper
import dev.raltelio.chrono.getDefaultTimeZone
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import name.raltelio.common.BaseApplication
import name.raltelio.common.PrefsWrapper
import name.raltelio.common.Utils
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.geo.TimeZoneLookup
import org.joda.time.DateTimeZone

/**
 * Singleton zone that follows the device's current location.
 */
class LocalZone private constructor(context: Context, cursor: Cursor?) : GeoZone(
    0, DeviceLocation.getInstance(
        context
    )
), LocationUtils.PlaceListener, LocationUtils.ProviderListener {


    /**
     * The application context is kept, not the given one, because this object lives as a static
     * singleton with registered listeners.
     */
    private val appContext = context.applicationContext
    /**
     * Null means the zone was never resolved, so timeZone falls back to the default and
     * onPlaceSelected will not look one up.
     */
    private var localTimeZone: DateTimeZone? = null
    /**
     * One thread runs the restore check from init and every location job, so lookups never overlap
     * and run in arrival order; delete closes it.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * The newest pending location job, cancelled when a newer place arrives and cleared by that
     * job when it finishes.
     */
    private var locationJob: Job? = null


    init {
        // create passes a null cursor and get passes the stored row; an empty cursor leaves label,
        // order and time zone at their defaults.
        if (null != cursor && cursor.moveToFirst()) {
            label = Utils.getStringOrNull(cursor, "label")
            // A missing display_order keeps the value set by the GeoZone constructor.
            displayOrder = Utils.getLongOrNull(cursor, "display_order")
                ?: displayOrder
            // The stored place is only checked when a tz_id was saved; without one the zone stays
            // unresolved.
            Utils.getStringOrNull(cursor, "tz_id")?.also { tzId ->
                setTimeZone(DateTimeZone.forID(tzId))
                // "Reassemble" the previous place from the table
                val latitude = Utils.getFloatOrDefault(
                    cursor,
                    "latitude",
                    Float.NaN
                ).toDouble()
                // A missing coordinate reads as NaN rather than 0.0, which would be a real point.
                val longitude = Utils.getFloatOrDefault(
                    cursor,
                    "longitude",
                    Float.NaN
                ).toDouble()
                // If the device location differs from the saved fix, the current place is passed
                // to onPlaceSelected so the saved time zone is looked up again.
                CoroutineScope(dispatcher).launch {
                    val previousFixLocation =
                        LocationUtils.createLocationWithoutAltitude(latitude, longitude, "prefs")
                    if (!LocationUtils.isSameLocation(previousFixLocation, location)) {
                        onPlaceSelected(place)
                    }
                }
            }
        }
        if (debugFlags.enabled) Log.i(TAG, "ctor @${Integer.toHexString(hashCode())}: $timeZone for $place")
        // Register listeners
        DeviceLocation.register(appContext, this, 0)
        place.addListener(this)
    }

    override val namedPlace: NamedPlace
        get() {
            if (debugFlags.enabled) Log.v(TAG, "getPlace ${place.name}")
            return place
        }

    override val timeZone: DateTimeZone
        get() = localTimeZone ?: getDefaultTimeZone()

    @Synchronized
    fun convertToFixed(context: Context) {

        // The fixed zone takes the time zone as currently resolved, possibly the default, plus a
        // copy of the place.
        val fixedZone = FixedZone(context, null, timeZone.id, NamedPlace(place))
        fixedZone.label = label
        fixedZone.displayOrder = displayOrder

        // Clearing the singleton first stops further location callbacks from changing it while the
        // copy is saved.
        delete(context)

        CoroutineScope(Dispatchers.Default).launch {
            fixedZone.isValidFor(context)
            // Stored so that a later create can take back this zone's label, order and alarms.
            PrefsWrapper(context).putValue("luid_fka_local", fixedZone.luid)
            AlarmDatabaseHelper(context).writableDatabase.use { alarmDb ->
                alarmDb.execSQL("update alarm  set geozone_id = ${fixedZone.luid}  where geozone_id = 0")
            }
        }
    }


    fun setTimeZone(timeZone: DateTimeZone?) {
        this.localTimeZone = timeZone
    }

    fun hasNoTimeZone(): Boolean {
        return null == localTimeZone
    }

    @Synchronized
    override
    /**
     * Synchronized so that cancelling and replacing locationJob cannot interleave with a finishing
     * job clearing it.
     */
    fun onPlaceSelected(newPlace: NamedPlace) {
        // Cancel any pending update so that only the latest location is applied
        locationJob?.cancel()
        locationJob = CoroutineScope(
            dispatcher
        ).launch {
            if (debugFlags.enabled) Log.d(TAG, "onLocationChanged running for $newPlace")
            // Don't refresh the tZone if it wasn't known to start with, and was resolved prior to knowing the new location
            if (!hasNoTimeZone() && newPlace.hasLocation()) {
                val nextZone = TimeZoneLookup.lookupTimeZone(newPlace.location!!)
                setTimeZone(DateTimeZone.forID(nextZone))

            }
            if (!place.isGeocoded()) {
                place.refresh(appContext, false)
            }

            isValidFor(appContext)

            synchronized(this@LocalZone) {
                // Only the job still recorded as current clears the field, so a cancelled older
                // job cannot drop a newer job's reference.
                if (locationJob === coroutineContext[Job]) locationJob = null
            }
        }
        // The wearable update runs on the caller's thread right away, whatever the outcome of the
        // lookup job.
        if (newPlace.hasLocation()) {
            val dataClient = Wearable.getDataClient(appContext)
            if (null != dataClient) {
                val putDataReq =
                    PutDataMapRequest.create("/device_location").run {
                        dataMap.apply {
                            putDouble("latitude", newPlace.latitude)
                            putDouble("longitude", newPlace.longitude)
                        }
                        asPutDataRequest()
                    }
                putDataReq.setUrgent()
                dataClient.putDataItem(putDataReq)
            }
        }

    }

    public override fun toContentValues(): ContentValues {
        return super.toContentValues().apply {
            // An unresolved zone stores a null tz_id, which init reads back as nothing to restore.
            put("tz_id", localTimeZone?.id)
        }
    }

    /**
     * No state changes here; listeners are told to redraw this clock by its luid.
     */
    override fun onProviderChanged(provider: String) {
        if (debugFlags.enabled) Log.d(TAG, "onReverseGeocodeCompleted running for $provider")
        val zoneChangeIntent = Intent("app.terratime.action.CLOCK_CHANGED")
            .putExtra("clock_luid", luid)
        TimeChangeBus.broadcast(appContext, zoneChangeIntent)
    }

    /**
     * The last-location string is preferred; the coordinate text from the superclass is used only
     * without resources.
     */
    override fun describeCoordinates(resources: Resources?): String {
        if (null != resources) {
            resources.getString(R.string.last_location).also { retval ->
                if (null != retval) return retval
            }
        }
        return super.describeCoordinates(resources)
    }


    companion object {
        @Volatile
        @SuppressLint("StaticFieldLeak")
        private var instance: LocalZone? = null
        /**
         * Set when the zone is deleted or no row 0 exists, so get does not rebuild it from the
         * database; create resets it.
         */
        private var deleted = false
        private const val TAG = "LocalZone"
        private val debugFlags =
            BaseApplication.loggingConfig


        /**
         * Creates the singleton if needed, taking over the label and alarms of a zone
         * that was previously converted from this one.
         *
         * @return The singleton instance
         */
        @JvmStatic
        fun create(context: Context): LocalZone {
            // oldId stays -1 unless this call created the instance, so the takeover runs once; for
            // a stored 7, label and order are copied, alarms with geozone_id 7 move to 0, and zone
            // 7 is removed.
            var oldId = -1
            synchronized(this) {
                if (instance == null) {
                    instance = LocalZone(context, null)
                    deleted = false
                    val prefs = PrefsWrapper(context)
                    oldId = prefs.getInt("luid_fka_local", -1)
                    prefs.remove("luid_fka_local")
                }
            }
            if (oldId > 0) {
                CoroutineScope(Dispatchers.Default).launch {
                    val userDb = UserDatabase.getInstance(context)
                    val oldZone = userDb.loadZone(context, oldId)
                    if (null != oldZone) {
                        instance?.label = oldZone.label
                        instance?.displayOrder = oldZone.displayOrder
                        val zoneChangeIntent = Intent("app.terratime.action.CLOCK_CHANGED")
                            .putExtra("clock_luid", 0)
                        TimeChangeBus.broadcast(context, zoneChangeIntent)
                        AlarmDatabaseHelper(context).writableDatabase.use { alarmDb ->
                            alarmDb.execSQL("update alarm  set geozone_id = 0  where geozone_id = $oldId")
                        }
                    }
                    // The old zone is deleted even when it could not be loaded.
                    userDb.deleteZone(oldId)
                }
            }
            return instance!!
        }

        fun delete(context: Context) {
            synchronized(this) {
                instance?.run {
                    place.removeListener(this)
                    DeviceLocation.unregister(context, this, 0)
                    dispatcher.close()
                }
                instance = null
                deleted = true
            }
            // The check of deleted runs again under the same lock, so if create ran in between,
            // the selection and row 0 are left alone.
            CoroutineScope(Dispatchers.Default).launch {
                synchronized(LocalZone) {
                    if (deleted) {
                        // The selection is cleared only when it was this zone, id 0.
                        ClockUtils.getSelectedId()?.also { clockId ->
                            if (clockId == 0) ClockUtils.setSelectedId(context, null)
                        }
                        // The deleted broadcast is sent only if a row was actually removed.
                        if (UserDatabase.getInstance(context).deleteZone(0)) {
                            val zoneChangeIntent = Intent("app.terratime.action.CLOCK_DELETED")
                                .putExtra("deleted_ids", intArrayOf(0))
                            TimeChangeBus.broadcast(context, zoneChangeIntent)
                        }
                        DeviceLocation.getInstance(context).stop()
                    }
                }
            }
        }

        @JvmStatic
        fun get(context: Context?): LocalZone? {
            // This first check needs no lock because instance is volatile; it is checked again
            // under the lock.
            if (instance != null) return instance
            return synchronized(this) {
                if (instance == null && null != context && !deleted) {
                    val zoneCursor = UserDatabase.getInstance(context).queryZone(0)
                    zoneCursor.use {
                        when {
                            // An empty query sets deleted, so later calls skip the database until
                            // create runs.
                            zoneCursor.isAfterLast -> deleted = true
                            else -> instance = LocalZone(context, zoneCursor)
                        }
                    }
                }
                instance
            }
        }

        fun getTimeZone(context: Context?): DateTimeZone {
            // Without a context only an existing instance is consulted, and the default zone is
            // used otherwise.
            val retval: DateTimeZone? = if (null == context) instance?.timeZone else {
                get(context)?.timeZone
            }
            return retval ?: getDefaultTimeZone()
        }

    }


}
