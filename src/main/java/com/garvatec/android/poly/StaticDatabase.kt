/*
 * Copies a bundled, read-only time zone database out of the app assets and answers lookups from
 * it: the list of zones as SavedPlace entries and localized zone names. The helper is a lazily
 * created singleton. The first read after a version change overwrites the database file from the
 * asset before SQLiteOpenHelper opens it. Display strings come from string resources keyed by row
 * _id, and the database columns and Joda-Time are used as fallbacks.
 */
package com.garvatec.android.poly

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.SimpleCursorAdapter
import com.garvatec.android.R
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.BaseApplication
import name.raltelio.common.LazyValue
import name.raltelio.common.Utils
import org.joda.time.DateTimeZone
import java.io.FileOutputStream
import java.util.TimeZone

class StaticDatabase private constructor(private val context: Context)
    : SQLiteOpenHelper(context.applicationContext, TERRATIME_STATIC, null, DATABASE_VERSION)
{
    companion object : LazyValue<StaticDatabase, Context>(::StaticDatabase) {
        private val DEBUG = BaseApplication.DEBUG
        private const val DATABASE_VERSION = 3
        private const val TERRATIME_STATIC = "terratime_static"
    }

    /**
     * Stores the version of the asset copy that is installed, under the database name, separately
     * from SQLite's own version handling.
     */
    private val prefs = context.getSharedPreferences(context.packageName+".database_versions", Context.MODE_PRIVATE)

    /**
     * Zones are sorted by offset, then longitude. Rows for which UserDatabase.createZone returns
     * null are skipped.
     */
    fun getZones(): List<SavedPlace> {
        val resources = context.resources
        val packageName = context.packageName
        return readableDatabase.rawQuery("select (-1 - _id) _id, sTZCode tz_id, sCity placename, fLatitude latitude, fLongitude longitude, sName label, 0 display_order, 0 flags    from geo_timezone    where _id > -1    order by fOffset asc, fLongitude asc", null).use { zoneCursor ->
            val zones = ArrayList<SavedPlace>(zoneCursor.count)
            while (zoneCursor.moveToNext()) {
                // The query stores _id as -1 - _id, and this line reverses it. For example, row 4
                // is read as -5, and -1 - (-5) gives 4, so the resource looked up is
                // zone_city_name_4.
                val id = (-1 - Utils.getIntOrDefault(zoneCursor, "_id", 0))
                val nameIndex = resources.getIdentifier("zone_city_name_$id", "string", packageName)
                UserDatabase.createZone(context, zoneCursor, if (nameIndex != 0) resources.getString(nameIndex) else null)
                        ?.let { zones.add(it) }
            }
            zones
        }
    }

    /**
     * When the stored version is below DATABASE_VERSION, the old file is deleted and the asset is
     * copied over it before the parent class opens it. The version is recorded only after a
     * successful copy, so a failed copy throws and is tried again on the next call.
     */
    override fun getReadableDatabase(): SQLiteDatabase {
        if (prefs.getInt(TERRATIME_STATIC, 0) < DATABASE_VERSION) {
            context.deleteDatabase(TERRATIME_STATIC)
            val myInput = context.assets.open("databases/$TERRATIME_STATIC.db")
            try {
                myInput.use {
                    val outFileName = context.getDatabasePath(TERRATIME_STATIC).path
                    val myOutput = FileOutputStream(outFileName)
                    myOutput.use {
                        myInput.copyTo(myOutput)
                        myOutput.flush()
                    }
                }
            } catch (e: Throwable) {
                throw RuntimeException("The $TERRATIME_STATIC database couldn't be installed.", e)
            }
            val editor = prefs.edit()
            editor.putInt(TERRATIME_STATIC, DATABASE_VERSION)
            editor.apply()
        }
        return super.getReadableDatabase()
    }
    override fun getWritableDatabase(): SQLiteDatabase = throw RuntimeException("The $TERRATIME_STATIC database is not writable.")

    /**
     * The schema and data come from the copied asset file, so creation only logs.
     */
    override fun onCreate(db: SQLiteDatabase) {
        Log.d("StaticDatabase", "DatabaseHelper.onCreate, version = $DATABASE_VERSION")
    }

    /**
     * Version changes are handled by the prefs check in getReadableDatabase, which recopies the
     * asset.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Returns null for a null id or an id that Joda-Time rejects.
     */
    fun getZoneName(id: String?, instant: Long = System.currentTimeMillis(), format: Int = TimeZone.LONG): String? {
        id ?: return null
        val zone = try { DateTimeZone.forID(id) } catch (e: IllegalArgumentException) { return null } ?: return null
        val standard = zone.isStandardOffset(instant)
        var abbrev: String? = null
        val staticName = readableDatabase.rawQuery("select * from geo_timezone where (sTZCode = ?)", arrayOf(zone.id)).use {
            if (it.moveToFirst()) {
                // The column is chosen by two flags: standard time with LONG gives sName, and
                // standard time with a short format gives sAbbrev. Daylight time gives sDSTName or
                // sDSTAbbrev in the same way.
                val column = if (standard) {if (format == TimeZone.LONG) "sName" else "sAbbrev"} else {if (format == TimeZone.LONG) "sDSTName" else "sDSTAbbrev"}
                abbrev = Utils.getStringOrNull(it, column)
                // Builds a resource name such as zone_dst_abbrev_7 for row 7 in daylight time with
                // a short format.
                val index = context.resources.getIdentifier("zone_${if(standard) "base" else "dst"}_${if (format == TimeZone.LONG) "name" else "abbrev"}_${Utils.getIntOrNull(it, "_id")}", "string", context.packageName)
                if (index != 0) context.resources.getString(index) else null
            } else null
        }
        // The order of preference is the resource string, then Joda's long or short name, then the
        // database column. A result that contains GMT has GMT replaced by the utc string and is
        // not capitalized. Any other result is capitalized.
        return ((if (TextUtils.isEmpty(staticName)) {if (format == TimeZone.LONG) zone.getName(instant) else zone.getShortName(instant)} else staticName)?.takeUnless { TextUtils.isEmpty(it) } ?: abbrev)
                .let { if (it != null && it.contains("GMT")) it.replace("GMT", context.getString(R.string.utc)) else Utils.capitalize(it) }
    }

    class CityCursorAdapter(context: Context, layout: Int, cursor: Cursor?, from: Array<String>?, to: IntArray?) : SimpleCursorAdapter(context, layout, cursor, from, to) {
        private val inflater = LayoutInflater.from(context)
        /**
         * The text shown for the selected item and for dropdown rows is the sCity column.
         */
        override fun convertToString(cursor: Cursor): CharSequence = Utils.getStringOrNull(cursor, "sCity")
        /**
         * Reused views are cast directly, so the dropdown layout's root must be a CheckedTextView.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View =
            ((convertView ?: inflater.inflate(R.layout.spinner_dropdown_item, parent, false)) as CheckedTextView).also {
                it.text = convertToString(getItem(position) as Cursor)
            }
    }
}
