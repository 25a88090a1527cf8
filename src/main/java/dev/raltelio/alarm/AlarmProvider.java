/*
 * Exposes the alarm table through a ContentProvider under the authority APPLICATION_ID plus
 * ".alarm". URIs match one of three codes: the whole table (1), one row by id (2) and all rows
 * with a given geozone_id (3). Each operation gets the database from AlarmDatabaseHelper, turns
 * the matched path into a where clause and then notifies observers of the affected URIs. Delete
 * also has AlarmUtils reschedule the next alarm and, for a single row, clear its snooze. Insert
 * accepts only code 1, update only code 2, and getType knows codes 1 and 2.
 */
package dev.raltelio.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BuildConfigReader;

public class AlarmProvider extends ContentProvider
{
	private static final BaseApplication.LoggingConfig debug = BaseApplication.loggingConfig;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate, which the platform runs before other calls on the provider; the other
     * methods rely on it.
     */
    private SQLiteOpenHelper databaseHelper;

    static {
        final String applicationId = BuildConfigReader.APPLICATION_ID;
        // Path alarm matches 1, alarm/5 matches 2 and zone/3 matches 3; '#' accepts only a numeric
        // segment.
        uriMatcher.addURI(applicationId + ".alarm", AlarmDatabaseHelper.TABLE_NAME, 1);
        uriMatcher.addURI(applicationId + ".alarm", AlarmDatabaseHelper.TABLE_NAME + "/#", 2);
        uriMatcher.addURI(applicationId + ".alarm", "zone/#", 3);
    }

    /**
     * Insert appends the new row id to this URI, so the returned URI matches code 2.
     */
    public static final Uri ALARM_CONTENT_URI = Uri.parse("content://"
            + BuildConfigReader.APPLICATION_ID
            + ".alarm/" + AlarmDatabaseHelper.TABLE_NAME);
	public static final Uri ZONE_CONTENT_URI = Uri.parse("content://"
			+ BuildConfigReader.APPLICATION_ID
			+ ".alarm/zone");

    @Override
    public int delete(Uri url, String selection, String[] selectionArgs)
    {
    	int count;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(url)) {
            case 1:
                count = database.delete(AlarmDatabaseHelper.TABLE_NAME, selection, selectionArgs);
                break;
            case 2:
                // The matcher lets only digits through, so parsing fails only past the int range;
                // id then stays -1, and the delete targets _id=-1.
                int id = -1;
                try {
                    id = Integer.parseInt(url.getPathSegments().get(1));
                }
                catch (NumberFormatException ignored) {
                }
                // The caller's selection is wrapped in parentheses and ANDed with the id, so an OR
                // inside it cannot widen the delete. Example: id 5 with enabled=1 gives (_id=5)
                // AND (enabled=1).
                count = database.delete(AlarmDatabaseHelper.TABLE_NAME,
                        TextUtils.isEmpty(selection)
                        ? "_id=" + id
                        : "(_id=" + id + ") AND (" + selection + ")",
                        selectionArgs);
                // Runs even when no row was deleted.
                AlarmUtils.clearSnoozeForId(getContext(), id);
                break;
            case 3:
            	count = 0;
            	int zoneId;
            	try {
            		// For an id past the int range, nothing is deleted, but observers are still
            		// notified and the next alarm rescheduled before 0 is returned.
            		zoneId = Integer.parseInt(url.getPathSegments().get(1));
            	}
                catch (NumberFormatException ignored) {
					getContext().getContentResolver().notifyChange(url, null);
					AlarmUtils.scheduleNextAlarm(getContext());
					return count;
				}
                count = database.delete(AlarmDatabaseHelper.TABLE_NAME,
                        TextUtils.isEmpty(selection)
                        ? "geozone_id = " + zoneId
                        : "(geozone_id = " + zoneId + ") AND (" + selection + ")",
                        selectionArgs);
                // Deleting by zone also changes the table, so observers of the table URI are told
                // as well as those of the zone URI below.
                getContext().getContentResolver().notifyChange(ALARM_CONTENT_URI, null);
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from URL: " + url);
        }
        // Every matched delete notifies the URI and reschedules, so the next alarm is chosen from
        // the remaining rows.
        getContext().getContentResolver().notifyChange(url, null);
        AlarmUtils.scheduleNextAlarm(getContext());
        return count;
    }

    @Override
    public String getType(Uri url)
    {
        int match = uriMatcher.match(url);
        switch (match) {
            case 1:
                return "vnd.android.cursor.dir/alarm";
            case 2:
                return "vnd.android.cursor.item/alarm";
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues)
    {
        if (uriMatcher.match(url) != 1) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        } 
        ContentValues values = new ContentValues(initialValues);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // LABEL is the null-column hack: if values is empty, SQLite still gets one NULL column to
        // insert.
        long rowId = database.insert(AlarmDatabaseHelper.TABLE_NAME, AlarmDatabaseHelper.AlarmColumns.LABEL, values);
        if (rowId < 0L) {
            throw new SQLException("Failed to insert row into " + url);
        }
        if (debug.enabled) {
            Log.d("AlarmProvider", "Added alarm rowId = " + rowId);
        }
        url = ContentUris.withAppendedId(ALARM_CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(url, null);
        // The zone URI is notified too; insert, unlike delete, does not reschedule alarms.
        getContext().getContentResolver().notifyChange(ZONE_CONTENT_URI, null);
        return url;
    }

    @Override
    public boolean onCreate()
    {
        databaseHelper = new AlarmDatabaseHelper(getContext());
        // The helper opens the database lazily on the first get, not here.
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(url)) {
            case 1:
                sqlBuilder.setTables(AlarmDatabaseHelper.TABLE_NAME);
                break;
            case 2:
                sqlBuilder.setTables(AlarmDatabaseHelper.TABLE_NAME);
                sqlBuilder.appendWhere("_id=");
                sqlBuilder.appendWhere(url.getPathSegments().get(1));
                break;
            case 3:
				sqlBuilder.setTables(AlarmDatabaseHelper.TABLE_NAME);
				try {
					String zoneId = url.getPathSegments().get(1);
					sqlBuilder.appendWhere("geozone_id = " + zoneId);
				}
				catch (IndexOutOfBoundsException e) {
					throw new IllegalArgumentException("Missing zone ID in URL " + url);
				}
				break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        // SQLiteQueryBuilder ANDs the caller's selection with the appendWhere clause built above.
        Cursor result = sqlBuilder.query(databaseHelper.getReadableDatabase(), projectionIn, selection, selectionArgs, null, null, sortOrder);
        if (result == null) {
            if (debug.enabled) {
                Log.w("AlarmProvider", "AlarmUtils.query: failed");
            }
        } else {
            // Registers the cursor on the requested URI, so the notifyChange calls in delete,
            // insert and update reach its observers.
            result.setNotificationUri(getContext().getContentResolver(), url);
        }
    	return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        int count;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
	        case 2:
	            // where and whereArgs are not used; the row is chosen by the id segment alone.
	            long rowId = Long.parseLong(uri.getPathSegments().get(1));
	            count = database.update(AlarmDatabaseHelper.TABLE_NAME, values, "_id=" + rowId, null);
				if (debug.enabled) {
					Log.d("AlarmProvider", "*** notifyChange() rowId: " + rowId + " url " + uri);
				}
	            getContext().getContentResolver().notifyChange(uri, null);
	            getContext().getContentResolver().notifyChange(ZONE_CONTENT_URI, null);
	            break;
	        default:
	            throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }
        return count;
    }
}
