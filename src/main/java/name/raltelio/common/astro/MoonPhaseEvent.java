package name.raltelio.common.astro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import name.raltelio.common.R;
import name.raltelio.common.Utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A time when the Moon reaches a new or full phase.
 */
public class MoonPhaseEvent
{
	/**
	 * Rounds the given phase to a whole number of quarters.
	 */
	public static int quantizePhase(float phase)
	{
		// Example: 0.3 gives 1 and 0.4 gives 2, from 1.2 and 1.6 rounded.
		return Math.round(phase * 4);
	}

	private float phaseFraction;
	private long  eventTime;

	/**
	 * Creates a single event, given a nearby moon phase and a time direction.
	 * Calls ensurePhasesLoaded to make sure we've got the Moon phases we need.
	 *
	 * @param context   Application context for access to database.
	 * @param origMoon  "Nearby" Moon phase from which to search in either direction.
	 * @param direction Which direction in time to search. 0 or >= 0 means "in the future of
	 *                  origMoon", < 0 means "in the past of origMoon".
	 */
	public MoonPhaseEvent(Context context, MoonPhase origMoon, int direction)
	{
		SQLiteDatabase db = null;
		boolean        ok = (null != context);
		if (ok)
		{
			ok = MoonPhase.ensurePhasesLoaded(context, origMoon.time);
		}
		if (ok)
		{
			MoonPhase.PhaseDatabaseHelper helper = new MoonPhase.PhaseDatabaseHelper(context);
			try
			{
				db = helper.getReadableDatabase();
			}
			catch (Exception e)
			{
				// Delete the database, reload the phases if that worked, and try again.
				File f = new File(context.getApplicationInfo().dataDir
								  + "/databases/astrocalc.db");
				// Phases are reloaded only if the file was removed; a second open failure falls
				// back to computing the event.
				if (f.delete())
				{
					MoonPhase.ensurePhasesLoaded(context, origMoon.time);
				}
				try
				{
					db = helper.getReadableDatabase();
				}
				catch (Exception ignored)
				{
					ok = false;
				}
			}
		}
		if (ok)
		{
			try
			{
				String when;
				try
				{
					DateTime tDateTime = new DateTime(origMoon.time, DateTimeZone.UTC);
					// The query compares these strings as text, so rows order by time only if
					// dateFormat sorts chronologically.
					when = MoonPhase.dateFormat.print(tDateTime);
				}
				catch (Exception e)
				{
					ok = false;
					when = null;
				}
				if (ok)
				{
					String qs =
							"select occurs_at, phase from moon_phase where (phase in ('new', 'full')) ";
					// Both comparisons are strict, so a phase exactly at origMoon.time is never
					// returned; limit 1 keeps the nearest.
					if (direction < 0)
					{
						qs += "  and (occurs_at < '" + when + "') order by occurs_at desc";
					}
					else
					{
						qs += "  and (occurs_at > '" + when + "') order by occurs_at asc";
					}
					qs += " limit 1";
					Cursor cursor = db.rawQuery(qs, null);
					// Only a fully parsed row sets ok; any failure below leaves the computed
					// fallback to run.
					ok = false;
					try
					{
						if (cursor.moveToFirst())
						{
							try
							{
								eventTime = MoonPhase.dateFormat.parseMillis(cursor.getString(0));
								// Any value other than new is full, as the query admits only these
								// two.
								if ("new".equals(cursor.getString(1)))
								{
									phaseFraction = 0;
								}
								else
								{
									phaseFraction = 0.5f;
								}
								ok = true;
							}
							catch (Exception e)
							{
								// we'll fake it
							}
						}
					}
					catch (SQLiteException e)
					{
						// we'll fake it
					}
					finally
					{
						cursor.close();
					}
				}
			}
			finally
			{
				db.close();
			}
		}
		// synodicMonth times a phase gap is milliseconds to that phase. Under a minute, the other
		// phase is targeted and origMoon.phase shifts a whole cycle; the shift stays in the
		// caller's object and steers the branches below.
		if (!ok)
		{
			// Compute the event instead; a phase less than a minute away is skipped.
			if (origMoon.phase < 0.5)
			{
				if (direction < 0)
				{
					if (origMoon.synodicMonth * origMoon.phase < 60000.0)
					{
						phaseFraction = 0.5f;
						origMoon.phase = origMoon.phase + 1;
					}
					else phaseFraction = 0;
				}
				else
				{
					if (origMoon.synodicMonth * (0.5 - origMoon.phase) < 60000.0)
					{
						phaseFraction = 0.0f;
						origMoon.phase = origMoon.phase - 1;
					}
					else phaseFraction = 0.5f;
				}
			}
			else
			{
				if (direction < 0)
				{
					if (origMoon.synodicMonth * (origMoon.phase - 0.5) < 60000.0)
					{
						phaseFraction = 0.0f;
						origMoon.phase = origMoon.phase + 1;
					}
					else phaseFraction = 0.5f;
				}
				else
				{
					if (origMoon.synodicMonth * (1.0 - origMoon.phase) < 60000.0)
					{
						phaseFraction = 0.5f;
						origMoon.phase = origMoon.phase - 1;
					}
					else phaseFraction = 0;
				}
			}
			eventTime = MoonPhase.findPhaseTime(phaseFraction, origMoon.time);
		}
		// Reads origMoon.phase after any shift: set for a backward search below 0.5 or a forward
		// one from 0.5 up.
		if (origMoon.phase < 0.5)
		{
			if (direction < 0)
			{
				MoonPhase.lastComputed = eventTime;
			}
		}
		else
		{
			if (direction >= 0)
			{
				MoonPhase.lastComputed = eventTime;
			}
		}
		// If the event is between 3 and 11 days away, re-estimate the synodic month from it.
		long timeToPhase = Math.abs(origMoon.time - eventTime);
		if ((timeToPhase > 259200000L)
			&& (timeToPhase < 950400000L))
		{
			// Divides elapsed time by the phase gap, e.g. 7.4 days back to a new moon from phase
			// 0.25 gives 29.6 days.
			if (origMoon.phase < 0.5)
			{
				if (direction < 0)
				{
					origMoon.synodicMonth = (long)((origMoon.time - eventTime) / origMoon.phase);
				}
				else
				{
					origMoon.synodicMonth = (long)((eventTime - origMoon.time)
												   / (0.5 - origMoon.phase));
				}
			}
			else
			{
				if (direction >= 0)
				{
					origMoon.synodicMonth = (long)((eventTime - origMoon.time) / (1
																				  - origMoon.phase));
				}
				else
				{
					origMoon.synodicMonth = (long)((origMoon.time - eventTime)
												   / (origMoon.phase - 0.5));
				}
			}
		}
		if (!ok)
		{
			// Round computed times to 60 seconds.
			eventTime = Utils.roundToSeconds(eventTime, 60);
		}
	}

	/**
	 * The kind of moon phase represented by this object.
	 *
	 * @return R.string.new_moon or R.string.full_moon.
	 */
	public int getKind()
	{
		return phaseFraction == 0 ?
			   R.string.new_moon : R.string.full_moon;
	}

	public float getPhaseFraction()
	{
		return phaseFraction;
	}

	/**
	 * Gets the equivalent time and date of this moon phase, in milliseconds (since 1/1/1970).
	 */
	public long getEventTime()
	{
		return eventTime;
	}

	@Override
	public boolean equals(Object that)
	{
		if (this == that) return true;
		if (!(that instanceof MoonPhaseEvent)) return false;
		MoonPhaseEvent other = (MoonPhaseEvent)that;
		// Events are equal when their phase numbers round to the same quarter, consistent with
		// hashCode.
		return this.hashCode() == other.hashCode();
	}

	@Override
	public int hashCode()
	{
		return quantizePhase(MoonPhase.phaseNumber(eventTime, phaseFraction));
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString()
	{
		return (phaseFraction == 0 ?
				"New moon" : "Full moon") +
			   String.format(" at %tc", eventTime);
	}
}
