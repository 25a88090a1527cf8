/*
 * Creates and migrates the single alarm table in alarms.db. SQLiteOpenHelper calls onCreate for a
 * new file, and onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION;
 * AlarmColumns supplies every column name the SQL uses. Both database getters check the static
 * reopenPending flag first. When it is set, they close the open connection, clear the flag and
 * return a freshly opened writable database.
 */
package dev.raltelio.alarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import name.raltelio.common.BaseApplication;

public class AlarmDatabaseHelper extends SQLiteOpenHelper
{
	private static final BaseApplication.LoggingConfig debug = BaseApplication.loggingConfig;
	/**
	 * Static, so one flag covers every helper instance; whichever getter first sees it set closes
	 * the connection and clears it.
	 */
	public static boolean reopenPending;

	private static final String DATABASE_NAME = "alarms.db";
	/**
	 * Raising this makes the helper run onUpgrade with the stored version on the next open.
	 */
	private static final int DATABASE_VERSION = 3;
	static final String TABLE_NAME = "alarm";

	public static class AlarmColumns implements BaseColumns
	{
		public static final String ID = "_id";
		public static final String TYPE = "type";
		/**
		 * The stored column is alert_type; hand-written SQL must use that name, not the
		 * constant's.
		 */
		public static final String IS_SUNCLOCK_EVENT = "alert_type";
		public static final String EVENT_PARMS = "event_parms";
		public static final String MINUTES = "alarm_offset";
		public static final String HOUR = "hour";
		public static final String MINUTE = "minute";
		/**
		 * Days of week coded as integer
		 */
		public static final String DAYS_OF_WEEK = "days_of_week";
		public static final String ALARM_TIME = "alarm_time";
		public static final String ENABLED = "enabled";
		public static final String VIBRATE = "vibrate";
		public static final String LABEL = "label";
		public static final String SOUND = "sound";
		public static final String GEOZONE_ID = "geozone_id";

		/**
		 * Listed in a different order from the CREATE TABLE statement, so a cursor built from this
		 * projection must be read by this array's positions or by column name.
		 */
		public static final String[] ALL_COLUMNS = {
			ID, TYPE, MINUTES, HOUR, MINUTE, DAYS_OF_WEEK, ALARM_TIME,
			ENABLED, VIBRATE, LABEL, SOUND, GEOZONE_ID, IS_SUNCLOCK_EVENT, EVENT_PARMS
		};
	}

	public AlarmDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Reads go through the writable database as well, reopening it first if requested.
	@Override
	public SQLiteDatabase getReadableDatabase()
	{
		if (reopenPending) {
			close();
			reopenPending = false;
		}
		return super.getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		// close() drops the cached connection, so the super call below opens the file again; the
		// flag is cleared first, so later calls reuse that connection instead of reopening.
		if (reopenPending) {
			close();
			reopenPending = false;
		}
		return super.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only for a file with no schema yet; INTEGER PRIMARY KEY makes _id the SQLite rowid,
		// so a row inserted without an id gets one assigned.
		db.execSQL("CREATE TABLE " + TABLE_NAME +
			" (" + AlarmColumns.ID + " INTEGER PRIMARY KEY, "
			+ AlarmColumns.TYPE + " TEXT, "
			+ AlarmColumns.MINUTES + " INTEGER, "
			+ AlarmColumns.HOUR + " INTEGER, "
			+ AlarmColumns.MINUTE + " INTEGER, "
			+ AlarmColumns.DAYS_OF_WEEK + " INTEGER, "
			+ AlarmColumns.ALARM_TIME + " INTEGER, "
			+ AlarmColumns.ENABLED + " INTEGER, "
			+ AlarmColumns.VIBRATE + " INTEGER, "
			+ AlarmColumns.LABEL + " TEXT, "
			+ AlarmColumns.SOUND + " TEXT, "
			+ AlarmColumns.GEOZONE_ID + " INTEGER, "
			+ AlarmColumns.IS_SUNCLOCK_EVENT + " INTEGER, "
			+ AlarmColumns.EVENT_PARMS + " TEXT)");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (debug.enabled) {
			Log.i("DatabaseHelper", "Downgrading alarms database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
		}
		// Every stored alarm is lost here; onCreate then rebuilds an empty table with the current
		// columns.
		db.execSQL("DROP TABLE IF EXISTS alarm");
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Held in a variable so a finished step can advance it and let the next block run, taking
		// a version-1 file through version 2 in one call.
		int version = oldVersion;

		//
		// Main differences from version 1:
		// 1) Added columns IS_SUNCLOCK_EVENT and EVENT_PARMS
		// 2) Converted the old event types to 'sc' and 'mc'
		//
		if (version == 1) {
			// Existing rows hold NULL in the two new columns until the updates below fill them.
			db.execSQL("ALTER TABLE " +
					TABLE_NAME +
					" add column " + AlarmColumns.IS_SUNCLOCK_EVENT + " INTEGER;");
			db.execSQL("ALTER TABLE " +
					TABLE_NAME +
					" add column " + AlarmColumns.EVENT_PARMS + " TEXT;");
			// Old per-event types collapse into 'sc' or 'mc' with the event kept in EVENT_PARMS;
			// only 'ss' and 'ms' become 'set', every other old type becomes 'rise'.
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.TYPE + " = 'sc', "
					+ AlarmColumns.EVENT_PARMS + " = 'rise' "
					+ " where ("
					+ AlarmColumns.TYPE + " = 'sr');");
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.TYPE + " = 'sc', "
					+ AlarmColumns.EVENT_PARMS + " = 'set' "
					+ " where ("
					+ AlarmColumns.TYPE + " = 'ss');");
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.TYPE + " = 'sc', "
					+ AlarmColumns.EVENT_PARMS + " = 'rise' "
					+ " where ("
					+ AlarmColumns.TYPE + " = 'sz');");
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.TYPE + " = 'sc', "
					+ AlarmColumns.EVENT_PARMS + " = 'rise' "
					+ " where ("
					+ AlarmColumns.TYPE + " = 'sn');");
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.TYPE + " = 'mc', "
					+ AlarmColumns.EVENT_PARMS + " = 'rise' "
					+ " where ("
					+ AlarmColumns.TYPE + " = 'mr');");
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.TYPE + " = 'mc', "
					+ AlarmColumns.EVENT_PARMS + " = 'set' "
					+ " where ("
					+ AlarmColumns.TYPE + " = 'ms');");
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.TYPE + " = 'mc', "
					+ AlarmColumns.EVENT_PARMS + " = 'rise' "
					+ " where ("
					+ AlarmColumns.TYPE + " = 'mz');");
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.TYPE + " = 'mc', "
					+ AlarmColumns.EVENT_PARMS + " = 'rise' "
					+ " where ("
					+ AlarmColumns.TYPE + " = 'mn');");
			// Falls into the next block, so a version-1 file also gets the flag set below.
			version = 2;
		}
		if (version == 2) {
			// No where clause, so every row, the converted ones included, ends with
			// IS_SUNCLOCK_EVENT = 1.
			db.execSQL("update " +
					TABLE_NAME + " set "
					+ AlarmColumns.IS_SUNCLOCK_EVENT + " = 1;");
		}
	}
}
