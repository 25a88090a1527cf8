/*
 * Keeps the user's saved time-zone places and clock widget settings in a local SQLite file, with
 * one shared instance built lazily from a Context through the companion. Zone rows are read as
 * cursors and turned into GeoZone objects by createZone, and loadLocationPref uses them to fill a
 * ListPreference, reading on the IO dispatcher and writing on Main. A zone count is cached in the
 * companion, so every path that changes geozone must reset it. Deleting a zone also clears
 * clock_widget rows that pointed to it.
 */
package com.garvatec.android.poly

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import androidx.preference.ListPreference
import com.garvatec.android.res.StringIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.BaseApplication
import name.raltelio.common.LazyValue
import name.raltelio.common.Utils
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace

class UserDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, FILE, null, 1) {

    private val appContext: Context = context.applicationContext

    /**
     * The count query runs only while the cache is empty, and the result is reused until a save or
     * delete clears it; an empty result row gives 0.
     */
    val countZones: Int
        get() {
            if (cachedZoneCount == null) {
                readableDatabase.rawQuery(
                    "select count(*)   from geozone",
                    null
                ).use { zoneCursor ->
                    if (zoneCursor.moveToFirst()) {
                        cachedZoneCount = zoneCursor.getInt(0)
                    }
                }
            }
            return cachedZoneCount ?: 0
        }


    /**
     * Both tables are created here for schema version 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Create tables
        db.execSQL("CREATE TABLE geozone (_id INTEGER PRIMARY KEY, tz_id TEXT, placename TEXT, " +
                "latitude NUMERIC, longitude NUMERIC, label TEXT, display_order INTEGER);"
        )
        // location_id holds a geozone _id by value, so deleteZone must clear it when that zone
        // goes.
        db.execSQL("CREATE TABLE clock_widget (_id INTEGER PRIMARY KEY, format TEXT, style TEXT, " +
                "scale TEXT, location_id INTEGER);"
        )
    }

    override fun onUpgrade(
        database: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
    }

    /**
     * Returns true only when a geozone row was removed. The clock_widget update runs either way,
     * so widgets whose location_id matches id lose it even if no zone row existed.
     */
    fun deleteZone(id: Int): Boolean {
        var result = 0
        this.writableDatabase?.run {
            val sId = arrayOf(id.toString())
            result = delete(
                "geozone",
                "_id = ?",
                sId
            ).also {
                // Only a real deletion drops the cached count, so the next countZones call queries
                // again.
                if (it > 0) cachedZoneCount = null
            }
            update(
                "clock_widget", ContentValues().apply {
                    // The String? cast selects a put overload, so the column is stored as SQL
                    // NULL.
                    put("location_id", null as String?)
                }, "location_id = ?", sId
            )
        }
        return result > 0
    }

    suspend fun loadLocationPref(context: Context, locationPref: ListPreference?) {

        withContext(Dispatchers.IO) {
            val allZones = queryAllZones()
            // The cursor's count sizes the list, and queryAllZones may seed the cached count as a
            // side effect.
            val sortedZones = ArrayList<GeoZone>(allZones.count)
            allZones.use { zoneCursor ->
                while (zoneCursor.moveToNext()) {
                    val geoZone: GeoZone? = createZone(context, zoneCursor)
                    if (geoZone != null) {
                        sortedZones.add(geoZone)
                        if (logging.enabled) Log.v(
                            TAG,
                            "loadClocks loaded " + sortedZones.last()
                        )
                    }
                }
            }
            // Preference entries are UI state, so they are set on the main thread after the read.
            withContext(Dispatchers.Main) {
                locationPref?.let {
                    // A single timestamp is shared by every label, so all entries are computed for
                    // the same instant.
                    val now: Long = System.currentTimeMillis()
                    // entryValues and entries are built from the same list in the same order, so
                    // index i of each refers to the same zone.
                    it.entryValues = sortedZones.map { zone ->
                        "${zone.placeId}"
                    }.toTypedArray()
                    it.entries = sortedZones.map { zone ->
                        if (zone.isCurrentLocation) context.getString(StringIds.currentLocation)
                        else zone.getLabelOrDescription(context, now)
                    }.toTypedArray()
                }
            }
        }
    }

    /**
     * Returns at once. The coroutine fills the list, then selects defaultValue only if it matches
     * a loaded place id; otherwise the current value is kept.
     */
    fun loadLocationPrefAsync(
        context: Context,
        locationPref: ListPreference,
        defaultValue: String?,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            loadLocationPref(context, locationPref)
            if (locationPref.entryValues.contains(defaultValue)) {
                withContext(Dispatchers.Main) {
                    locationPref.value = defaultValue
                    if (locationPref.summaryProvider != null) {
                        // Detach the provider so the summary can be set, then restore it
                        val provider = locationPref.summaryProvider
                        locationPref.summaryProvider = null
                        locationPref.summary = provider?.provideSummary(locationPref)
                        locationPref.summaryProvider = provider
                    }
                }
            }
        }
    }

    /**
     * Returns null when no row has that _id.
     */
    fun loadZone(context: Context, id: Int): GeoZone? {
        if (logging.enabled)
            Log.d(TAG, "loadZoneFromLUID " + id)

        queryZone(id).use { cursor ->
            return if (cursor.moveToFirst()) {
                createZone(context, cursor)
            } else null
        }
    }

    /**
     * The caller owns the returned cursor and must close it. Rows come in ascending display_order.
     */
    fun queryAllZones(): Cursor {
        return readableDatabase.rawQuery(
            "select *" +
                    "   from geozone" +
                    "  order by display_order asc",
            null
        ).also { zoneCursor ->
            if (cachedZoneCount == null)
                cachedZoneCount = zoneCursor.count
        }
    }

    fun queryZone(luid: Int): Cursor {
        return readableDatabase.rawQuery(
            "select * " +
                    "from geozone" +
                    " where (_id = ?)",
            arrayOf(luid.toString())
        )
    }

    /**
     * replaceOrThrow inserts a row or replaces the one with the same _id, and throws on failure.
     * The returned row id is narrowed to Int.
     */
    fun saveZone(geoZone: GeoZone): Int {
        if (logging.enabled) Log.d(TAG, "saveZone: " + geoZone)
        return readableDatabase.replaceOrThrow(
            "geozone",
            null,
            geoZone.toContentValues()
        ).toInt()
            .also {
                if (logging.enabled) Log.v(TAG, "saveZone successful: $it")
                cachedZoneCount = null
            }
    }

    /**
     * Built from LazyValue with the private constructor, so callers get the shared instance
     * through the companion with a Context.
     */
    companion object : LazyValue<UserDatabase, Context>(::UserDatabase) {
        private val logging = BaseApplication.loggingConfig

        private const val FILE = "terratime_user.db"
        private const val TAG = "UserDatabase"

        /**
         * Lives in the companion, so every instance shares one cached count.
         */
        private var cachedZoneCount: Int? = null

        @JvmStatic
        fun createZone(
            context: Context,
            zoneCursor: Cursor,
            placeName: String? = null,
        ): GeoZone {
            val locPlaceId = Utils.getIntOrNull(zoneCursor, "_id")
            // A row with _id 0 stands for the current-location zone and comes from LocalZone. A
            // null or any other _id gives a FixedZone, so _id 5 yields a FixedZone with id 5.
            return if (locPlaceId == null || locPlaceId != 0) {
                // A placeName argument overrides the stored placename. Missing coordinates become
                // NaN instead of failing.
                val place = NamedPlace(
                    placeName ?: Utils.getStringOrNull(zoneCursor, "placename"),
                    LocationUtils.createLocationWithoutAltitude(
                        Utils.getFloatOrDefault(zoneCursor, "latitude", Float.NaN).toDouble(),
                        Utils.getFloatOrDefault(zoneCursor, "longitude", Float.NaN).toDouble(),
                        "prefs"
                    )
                )
                FixedZone(
                    context,
                    locPlaceId,
                    Utils.getStringOrNull(zoneCursor, "tz_id"),
                    place
                ).apply {
                    label = Utils.getStringOrNull(zoneCursor, "label")
                    // A null display_order keeps the FixedZone's own default.
                    displayOrder = Utils.getLongOrDefault(
                        zoneCursor,
                        "display_order",
                        this.displayOrder
                    )
                }
            } else {
                LocalZone.get(context) ?: LocalZone.create(context)
            }
        }
    }
}
