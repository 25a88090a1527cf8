package name.raltelio.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.graphics.ShadowGraphics;

/**
 * The AstroCalc class provides astronomy-related calculations for the sun
 * and moon, and database access to moon phase information.
 *
 * @see MoonPhase
 * @see ShadowGraphics
 */
public class AstroCalc {
    private static String TAG;
    {
        TAG = getClass().getSimpleName(); //$NON-NLS-1$
    }

    /* ---------------------------------------------------------------------------- *
    *    Constants                                                                   *
    * ---------------------------------------------------------------------------- */

    /**
     * Number of seconds in a 24-hour day.
     */
    public static final double F_SECS_PER_DAY = 86400.0D;

    /**
     * Number of milliseconds in a 24-hour day.
     */
    public static final double F_DAY_IN_MILLIS = F_SECS_PER_DAY * 1000D;

    /**
     * Flag indicating whether software logging is to be done.
     */
    public static final boolean DOLOG = false;

    public static final String NAME_DAWN = "dawn"; //$NON-NLS-1$
    public static final String NAME_DUSK = "dusk"; //$NON-NLS-1$
    public static final String NAME_RISE = "rise"; //$NON-NLS-1$
    public static final String NAME_SET  = "set"; //$NON-NLS-1$

    public static final float TWO_PI = 6.2831855F;

    // Transition altitudes (radians)
    public static final double ALT_LOWER_LIMB    = Math.toRadians(-0.333D);
    public static final double ALT_UPPER_LIMB    = Math.toRadians(-0.833D);
    public static final double ALT_CIVIL         = Math.toRadians(-6.0D);
    public static final double ALT_NAUTICAL      = Math.toRadians(-12.0D);
    public static final double ALT_AMATEUR_ASTRO = Math.toRadians(-15.0D);
    public static final double ALT_ASTRO         = Math.toRadians(-18.0D);
    public static final double ALT_MOON_AVERAGE  = Math.toRadians(0.125D);
    public static final double ALT_MOON_USNO     = Math.toRadians(-0.8D);

    public static final double SUN_RISE_SET_ALT  = ALT_UPPER_LIMB;
    public static final double DAWN_DUSK_ALT     = ALT_CIVIL;
    public static final double MOON_RISE_SET_ALT = ALT_MOON_USNO;
    
    public static long zeroDate;
    
    static {
        // Initialize long term time reference (January 0 2000, 00:00 UTC)
        Calendar zeroCal = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        // Day 0 of January rolls back to 31 December 1999, the origin of the day numbers used
        // throughout this class.
        zeroCal.set(2000, Calendar.JANUARY, 0, 0, 0, 0);
        zeroCal.set(Calendar.MILLISECOND, 0);
        
        zeroDate = zeroCal.getTimeInMillis();
    }

    private static final String DATABASE_NAME    = "astrocalc.db";
    private static final int DATABASE_VERSION = 3;

    /**
     * Contains information needed to retrieve and initialize full moon,
     * waxing quarter, etc.
     * 
     * @see MoonPhase
     */
    public static class MoonPhase {
        /**
         * Mean length of the lunar cycle in days.
         */
        public static final double MEAN_CYCLE_LENGTH = 29.530588853;

        /**
         * Transparency level for the shadowed side.
         */
        public static final int DARK_SIDE_ALPHA      = 235;

        /**
         * Indicates which type of orbital limit calculation is to be done.
         * Apogee is the time of the farthest orbital distance between the
         * moon and the Earth.  Perigee is the time of the closest orbital
         * distance between the moon and the Earth.
         * 
         * @see #getOrbitalLimit
         */
        public static enum OrbitalLimitType {
            APOGEE,
            PERIGEE,
        };
        
        public static long newMoon;
        /**
         * About 2,551,442,877 ms (29.530588853 × 86,400,000).
         */
        public final double fullCycleLength = MEAN_CYCLE_LENGTH * F_DAY_IN_MILLIS;
        
        static {
            Calendar newMoonCal = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
            newMoonCal.set(2009, Calendar.JANUARY, 26, 7, 55, 0);
            newMoonCal.set(Calendar.MILLISECOND, 0);
            newMoon = newMoonCal.getTimeInMillis();
        }

        /**
         * Label for the previous moon phase.
         */
        public int                      lastNameID;
        
        /**
         * Label for the upcoming moon phase.
         */
        public int                      nextNameID;

        /**
         * When the last significant moon phase occurred.
         */
        public long                     lastTime;

        /**
         * When the next significant moon phase occurs.
         */
        public long                     nextTime;

        /**
         * Fraction representing the lunar phase.  Zero corresponds to the new moon,
         * 0.5 corresponds to the full moon, other values are simple fractions of the
         * current cycle.
         */
        public double                   fraction;
        
        /**
         * Angle of the lunar phase (radians).
         */
        public Double                   angle;

        /**
         * Moment at which this moon phase was computed.
         */
        public Date                     when;
        
        private final SimpleDateFormat  dbFormat        = new SimpleDateFormat("yyyy-MM-dd HH:mm"); //$NON-NLS-1$
        private DatabaseHelper          dbHelper        = null;
        private Map<String, Integer>    phaseOffsets    = new HashMap<String, Integer>(4, 1.0F);
        private Map<String, Integer>    monthNumbers    = new HashMap<String, Integer>(12, 1.0F);
        private Set<String>             initializedYears= new HashSet<String>();

        /**
         * Moon phase constructor.
         * 
         * <p> Default precision mode is high-precision (not standard-precision).
         * 
         * @param context The application context.
         * @param targetCal A calendar object representing the desired moment in time.
         */
        public MoonPhase(Context context, Calendar targetCal) {
            this(context, targetCal, true);
        }
        
        /**
         * Moon phase constructor.
         * 
         * @param context The application context.
         * @param targetCal A calendar object representing the desired moment in time.
         * @param highPrecision Indicates whether high-precision output is to be used.
         */
        public MoonPhase(Context context, Calendar targetCal, boolean highPrecision) {
            // Without a context there is no database or asset access, so only the mean-cycle
            // estimate is possible.
            if (context == null) {
                highPrecision = false;
            }

            if (highPrecision) {
                // ------------------------------------------------
                //                  PRECISE METHOD
                // ------------------------------------------------
                // Get phase angle (used for drawing the dark side)
    
                MoonPosition position = new MoonPosition();
                position.calculate(targetCal.getTime());
    
                // Elongation comes from the difference in ecliptic longitude, scaled by the moon's
                // ecliptic latitude. The phase angle π − elong is 0 at full moon and π at new
                // moon.
                double elong = Math.acos(Math.cos(position.sun.lonEcl - position.lonEcl) * Math.cos(position.latEcl));
                angle = Math.PI - elong;
            }
            
            // Get cycle position info
            TimeZone zone = targetCal.getTimeZone();
            long zoneOffset;

            SQLiteDatabase db = null;
            if (highPrecision) {
                initPhases(context, targetCal.getTime());
    
                try {
                    // If opening fails, the database file is deleted and opening is retried once.
                    // A second failure falls back to the inexact method.
                    db = dbHelper.getReadableDatabase();
                }
                catch (Exception ex) {
                    // Corrupted database; start over
                    File corruptFile = new File("/data/data/" + context.getPackageName() + "/databases/", DATABASE_NAME); //$NON-NLS-1$ //$NON-NLS-2$
                    if (corruptFile != null) {
                        corruptFile.delete();
                    }
                    dbHelper = null;
                    initializedYears.clear();
    
                    initPhases(context, targetCal.getTime());
                    try {
                        db = dbHelper.getReadableDatabase();
                    }
                    catch (Exception ex2) {
                        highPrecision = false;
                    }
                }
            }
            
            if (highPrecision && (db != null)) {
                // The lookup key is built in UTC to match the stored occurs_at text.
                Calendar sqlTarget = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
                sqlTarget.setTimeInMillis(targetCal.getTimeInMillis());
    
                String lastName = ""; //$NON-NLS-1$
    
                String sqlWhen = (String)DateFormat.format("yyyy-MM-dd kk:mm", sqlTarget); //$NON-NLS-1$
                // Only new and full rows bracket the target. First- and last-quarter rows are
                // stored but never used here.
                String query = "select occurs_at, phase from moon_phase where" +
                " (phase in ('new', 'full'))" + //$NON-NLS-1$
                "   and (occurs_at < '" + sqlWhen + "')" + //$NON-NLS-1$ //$NON-NLS-2$
                " order by occurs_at desc" + //$NON-NLS-1$
                " limit 1"; //$NON-NLS-1$
    
                try {
                    Cursor lastCursor = db.rawQuery(query, null);
                    if (lastCursor.moveToFirst() == false) {
                        highPrecision = false;
                    } else {
                        try {
                            lastTime = dbFormat.parse(lastCursor.getString(0)).getTime();
                            zoneOffset = zone.getOffset(lastTime);
                            // The target zone's offset is added, so lastTime and nextTime hold
                            // zone-shifted values rather than plain epoch instants; the inexact
                            // branch shifts them the same way.
                            lastTime += zoneOffset;
                            lastName = lastCursor.getString(1);
                        }
                        catch (ParseException e) {
                            highPrecision = false;
                        }
                        catch (IllegalArgumentException e) {
                            // The date couldn't be built from the values parsed.
                            highPrecision = false;
                        }
                    }
                    lastCursor.close();
                }
                catch (android.database.sqlite.SQLiteException ex) {
                    // This is armoring against errors that should have already been
                    // handled, like "SQLiteException: no such table".
                    highPrecision = false;
                }
    
                if (highPrecision) {
                    query = "select occurs_at, phase from moon_phase where" +
                    " (phase in ('new', 'full'))" + //$NON-NLS-1$
                    "   and (occurs_at > '" + sqlWhen + "')" + //$NON-NLS-1$ //$NON-NLS-2$
                    " order by occurs_at asc" + //$NON-NLS-1$
                    " limit 1"; //$NON-NLS-1$
                
                    Cursor nextCursor = db.rawQuery(query, null);
                    if (nextCursor.moveToFirst() == false) {
                        highPrecision = false;
                    } else {
                        try {
                            nextTime = dbFormat.parse(nextCursor.getString(0)).getTime();
                            zoneOffset = zone.getOffset(nextTime);
                            nextTime += zoneOffset;
                            String nextName = nextCursor.getString(1);
        
                            // With a complete table, new and full alternate. Equal names on both
                            // sides mean a phase is missing around the target, and a fixed
                            // fraction is used instead of interpolating.
                            if (lastName.equals(nextName)) {
                                if (lastName.equals("new")) { //$NON-NLS-1$
                                    fraction = 0.5D;
                                    nextNameID = lastNameID = R.string.new_moon;
                                    
                                    // newMoon is static and shared by every MoonPhase. Each
                                    // precise calculation re-anchors it, so later inexact
                                    // estimates in any instance count cycles from here.
                                    newMoon = lastTime;
                                } else {
                                    fraction = 0D;
                                    nextNameID = lastNameID = R.string.full_moon;
    
                                    newMoon = targetCal.getTimeInMillis();
                                }
                            } else {
                                double msecSinceLast = targetCal.getTimeInMillis() - lastTime;
                                // Maps the half cycle between the bracketing phases onto 0–0.5.
                                // For example, 7 days into a 14.77-day span gives 7 / 29.54 ≈
                                // 0.237; after a full moon, 0.5 is then added.
                                fraction = msecSinceLast / (2L * (nextTime - lastTime));
                                if (lastName.equals("new")) { //$NON-NLS-1$
                                    lastNameID = R.string.new_moon;
                                    nextNameID = R.string.full_moon;
                                    
                                    newMoon = lastTime;
                                } else {
                                    fraction += 0.5D;
                                    lastNameID = R.string.full_moon;
                                    nextNameID = R.string.new_moon;
                                    
                                    newMoon = nextTime;
                                }
                            }
                        }
                        catch (ParseException e) {
                            highPrecision = false;
                        }
                    }
                    nextCursor.close();
                }
                db.close();
            }
            
            if (highPrecision == false) {
                // ------------------------------------------------
                //                  INEXACT METHOD
                // ------------------------------------------------
    
                fraction = (targetCal.getTimeInMillis() - newMoon)
                / fullCycleLength % 1.0D;
    
                if (fraction < 0) {
                    fraction += 1.0D;
                }
    
                double lastDelta;
                double nextDelta;
                if (fraction < 0.5D) {
                    lastNameID = R.string.new_moon;
                    nextNameID = R.string.full_moon;
                    lastDelta = fraction * fullCycleLength;
                    nextDelta = (0.5D - fraction) * fullCycleLength;
                } else {
                    lastNameID = R.string.full_moon;
                    nextNameID = R.string.new_moon;
                    lastDelta = (fraction - 0.5D) * fullCycleLength;
                    nextDelta = (1D - fraction) * fullCycleLength;
                }
                lastTime = (long)(targetCal.getTimeInMillis() - lastDelta);
                lastTime += zone.getOffset(lastTime);
                nextTime = (long)(targetCal.getTimeInMillis() + nextDelta);
                nextTime += zone.getOffset(nextTime);
            }

            // Without a computed angle, it comes from the fraction: 0.25 gives |0.25 × 2π| = π/2.
            // With one, the fraction is rebuilt from the angle, keeping the waxing or waning half:
            // an angle of π/2 while waxing gives 0.5 − 0.25 = 0.25.
            if (angle == null) {
                angle = Math.abs((0.5 - fraction) * TWO_PI);
            } else {
                if (fraction < 0.5D) {
                    fraction = 0.5 - (angle / TWO_PI);
                } else {
                    fraction = 0.5 + (angle / TWO_PI);
                }
            }

            when = new Date(targetCal.getTimeInMillis());
        }
        
        /**
         * Retrieves up to <i>limit</i> discrete phases occurring between two dates.
         * They're paired with time values.  The size of the returned array may be
         * smaller than <i>limit</i>.
         * 
         * @param context Application package context.
         * @param from Minimum time for the range of phases found.
         * @param to Maximum time for the range of phases found.
         * @param timeZone The desired time zone offset for the output.
         * @param limit The maximum number of objects returned in the array.
         */
        public SparseArray<Long> getPhases(Context context, Date from, Date to, TimeZone timeZone, int limit) {
            SparseArray<Long> result = new SparseArray<Long>();
            Calendar resultCal = Calendar.getInstance(timeZone);

            initPhases(context, from);
            initPhases(context, to);

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                Calendar sqlCal = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
                sqlCal.setTime(from);
                String sqlFrom = (String)DateFormat.format("yyyy-MM-dd kk:mm", sqlCal); //$NON-NLS-1$
                sqlCal.setTime(to);
                String sqlTo = (String)DateFormat.format("yyyy-MM-dd kk:mm", sqlCal); //$NON-NLS-1$
                String query = "select occurs_at, phase from moon_phase where" +
                " (occurs_at > '" + sqlFrom + "')" + //$NON-NLS-1$ //$NON-NLS-2$
                "   and (occurs_at < '" + sqlTo + "')" + //$NON-NLS-1$ //$NON-NLS-2$
                " order by occurs_at asc" + //$NON-NLS-1$
                " limit " + limit; //$NON-NLS-1$

                try {
                    Cursor phaseCursor = db.rawQuery(query, null);
                    if (phaseCursor.moveToFirst() == false) {
                        // No phases in this range
                    } else {
                        do {
                            try {
                                String rawDateTime = phaseCursor.getString(0);
                                long resultValue = dbFormat.parse(rawDateTime).getTime();
                                resultValue += timeZone.getOffset(resultValue);
                                resultCal.setTimeInMillis(resultValue);
                                // Entries are keyed by Utils.numericDate; SparseArray.put
                                // replaces an existing key, so two phases with the same key keep
                                // only the later one.
                                int resultKey = Utils.numericDate(resultCal);
                                result.put(resultKey, Long.valueOf(resultValue));
                            }
                            catch (ParseException e2) {
                                // Invalid date format is ignored.
                            }
                        } while (phaseCursor.moveToNext());
                    }
                    phaseCursor.close();
                }
                catch (android.database.sqlite.SQLiteException ex) {
                    // This is armoring against errors that should have already been
                    // handled, like "SQLiteException: no such table".
                }
            }
            finally {
                db.close();
            }

            // Roughly one phase per week. A 30-day range expects min(limit, 4 − 1) = 3 entries;
            // ranges under two weeks expect none, so they are never padded.
            long expected = Math.min(limit, (to.getTime() - from.getTime()) / (1000L * 60L * 60L * 24L * 7L) - 1L);
            if (result.size() < expected) {
                // Something happened when attempting to load or place data in
                // the database, so we'll make our best attempt to fill in the
                // blanks with rough data.
                long msecFrom = from.getTime();
                long msecTo = to.getTime();
                Long msecThis;
                long msecCycleLength = (long)fullCycleLength;
                // Rewinds from "from" to the last estimated new moon at or before it. Stepping by
                // a quarter cycle (2,551,442,877 / 4 ≈ 637,860,719 ms, about 7.38 days) then lands
                // on each mean phase.
                msecThis = (msecFrom - newMoon) % msecCycleLength;
                if (msecThis < 0) {
                    msecThis = msecThis + msecCycleLength;
                }
                msecThis = msecFrom - msecThis;
                msecCycleLength /= 4L;

                while (msecThis <= msecTo) {
                    if (msecThis >= msecFrom) {
                        boolean found = false;
                        for (int i = result.size() - 1; i >= 0; i--) {
                            // An estimate within two days of a phase already taken from the table
                            // is treated as the same phase and not added.
                            if (Math.abs(result.valueAt(i).longValue() - msecThis.longValue()) < (2L * 24L * 60L * 60L * 1000L)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            resultCal.setTimeInMillis(msecThis);
                            int resultKey = Utils.numericDate(resultCal);
                            result.put(resultKey, msecThis);
                        }
                    }

                    msecThis += msecCycleLength;
                }
            }
            
            return result;
        }

        /**
         * Returns a suggested rotation angle for a moon shading starting position.
         */
        public static float defaultRotation(String hemi) {
            float result;
            // hemi must be non-null; any value other than north or south gives 0.
            String hemiLower = hemi.toLowerCase();
            if (hemiLower.startsWith("north")) { //$NON-NLS-1$
                result = -70.0F;
            } else if (hemiLower.startsWith("south")) { //$NON-NLS-1$
                result = 50.0F;
            } else {
                result = 0.0F;
            }
            
            return result;
        }
        
        /**
         * Calculates the relative visible percentage of the moon.
         * 
         * @param phaseFraction A value between 0 and 0.5 indicates a
         *                      waxing moon;  Just the opposite for
         *                      a waning moon (between 0.5 and 1.0).
         */
        public static double getPercent(double phaseFraction) {
            // Lit share of the disc: fraction 0 gives 0, 0.25 gives 0.5, and 0.5 gives 1.
            double result = (1.0D + Math.cos(Math.abs(0.5D - phaseFraction) * 2.0D * Math.PI)) / 2.0D;

            return result;
        }
        
        /**
         * Provides a short description of the phase of the moon.
         * 
         * @param context Application package context (required, to access the localized
         *                description strings).
         * @return A textual description of the moon's phase.
         */
        public String description(Context context, PhaseDescriptionType descrType) {
            return description(context, fraction, descrType);
        }

        /**
         * Provides a short description of the phase of the moon.
         * 
         * @param context Application package context (required, to access the
         *                localized description strings).
         * @return A textual description of the moon's phase.
         */
        public static String description(Context context, double phaseFraction, PhaseDescriptionType descrType) {
            final double percent = getPercent(phaseFraction);
            final String percentage = String.format("%d%%", Math.round(100.0D * percent)); //$NON-NLS-1$
            final StringBuilder result = new StringBuilder();

            // TEXT_ONLY adds nothing here, and FULL_PERCENTAGE adds only the sentence. The
            // brackets are opened and closed only for the other three types.
            switch (descrType) {
            case TEXT_AND_PERCENTAGE:
                result.append(percentage).append(' ').append(context.getString(R.string.full)).append(" ("); //$NON-NLS-1$
                break;
            case FULL_PERCENTAGE:
            case FULL_SENTENCE:
            case MULTI_LINE:
                result.append(context.getString(R.string.moon_sentence, percentage));
                if (descrType == PhaseDescriptionType.MULTI_LINE) {
                    result.append("\n"); //$NON-NLS-1$
                }
                if (descrType != PhaseDescriptionType.FULL_PERCENTAGE) {
                    result.append(" ("); //$NON-NLS-1$
                }
            }

            if (descrType != PhaseDescriptionType.FULL_PERCENTAGE) {
                // New and full need under 0.5% and at least 99.5% lit; a quarter is the band from
                // 48.5% to 51.5%.
                if (percent < 0.005D) {
                    result.append(context.getString(R.string.new_moon));
                } else if (percent < 0.485D) {
                    if (phaseFraction < 0.5D) {
                        result.append(context.getString(R.string.waxing_crescent));
                    } else {
                        result.append(context.getString(R.string.waning_crescent));
                    }
                } else if (percent < 0.515D) {
                    if (phaseFraction < 0.5D) {
                        result.append(context.getString(R.string.first_quarter));
                    } else {
                        result.append(context.getString(R.string.last_quarter));
                    }
                } else if (percent < 0.995D) {
                    if (phaseFraction < 0.5D) {
                        result.append(context.getString(R.string.waxing_gibbous));
                    } else {
                        result.append(context.getString(R.string.waning_gibbous));
                    }
                } else {
                    result.append(context.getString(R.string.full_moon));
                }
                
                if (descrType != PhaseDescriptionType.TEXT_ONLY) {
                    result.append(')');
                }
            }
            
            return result.toString();
        }
        
        /**
         * Returns the time (milliseconds since the epoch) of the lunar apogee or
         * perigee nearest the date of <i>targetCal</i>.
         */
        public static long getOrbitalLimit(OrbitalLimitType type, Calendar targetCal) {

            // k is a count of lunar orbits since the start of 2000; apogees
            // fall on half-integer values.
            float date = targetCal.get(Calendar.YEAR) + targetCal.get(Calendar.DAY_OF_YEAR) / 365.F;
            // k counts lunar orbits from near the start of 2000. For the first day of 2010, date ≈
            // 2010.0027 and k ≈ 10.0327 × 13.2555 ≈ 132.99.
            double k = (date - 1999.97D) * 13.2555D;
            if (type == OrbitalLimitType.APOGEE) {
                // Apogees fall on half-integer k and perigees on whole k. For k ≈ 132.99, apogee
                // uses 132.5 and perigee uses 133.
                k = Math.floor(k) + .5D;
            } else {
                k = Math.round(k);
            }
            double T = k / 1325.55D;
            double T2 = T * T;
            double T3 = T2 * T;
            double T4 = T3 * T;

            double JDE = 2451534.6698D + 27.55454989D * k - 0.0006691D * T2 - 0.000001098D * T3 + 0.00000000520D * T4;

            double D = 171.9179D + 335.9106046D * k - 0.0100383D * T2 - 0.00001156D * T3 + 0.000000055D * T4;
            double M = 347.3477D + 27.1577721D * k - 0.000813D * T2 - 0.000001D * T3;
            double F = 316.6109D + 364.5287911D * k - 0.0125053D * T2 - 0.0000148D * T3;
            // Only D is reduced to 0–360 before conversion; M and F enter sin() unreduced, which
            // gives the same result.
            D = Utils.positiveDegrees(D);
            D = Math.toRadians(D);
            M = Math.toRadians(M);
            F = Math.toRadians(F);
            if (type == OrbitalLimitType.APOGEE) {
                JDE += + 0.4392D * Math.sin(2D * D)
                    + 0.0684D * Math.sin(4D * D)
                    + (0.0456D - 0.00011D * T) * Math.sin(M)
                    + (0.0426D - 0.00011D * T) * Math.sin(2D * D - M)
                    + 0.0212D * Math.sin(2D * F)
                    - 0.0189D * Math.sin(D)
                    + 0.0144D * Math.sin(6D * D)
                    + 0.0113D * Math.sin(4D * D - M)
                    + 0.0047D * Math.sin(2D * D + 2D * F)
                    + 0.0036D * Math.sin(D + M)
                    + 0.0035D * Math.sin(8D * D)
                    + 0.0034D * Math.sin(6D * D - M)
                    - 0.0034D * Math.sin(2D * D - 2D * F)
                    + 0.0022D * Math.sin(2D * D - 2D * M)
                    - 0.0017D * Math.sin(3D * D)
                    + 0.0013D * Math.sin(4D * D + 2D * F)
                    + 0.0011D * Math.sin(8D * D - M)
                    + 0.0010D * Math.sin(4D * D - 2D * M)
                    + 0.0009D * Math.sin(10D * D)
                    + 0.0007D * Math.sin(3D * D + M)
                    + 0.0006D * Math.sin(2D * M)
                    + 0.0005D * Math.sin(2D * D + M)
                    + 0.0005D * Math.sin(2D * D + 2D * M)
                    + 0.0004D * Math.sin(6D * D + 2D * F)
                    + 0.0004D * Math.sin(6D * D - 2D * M)
                    + 0.0004D * Math.sin(10D * D - M)
                    - 0.0004D * Math.sin(5D * D)
                    - 0.0004D * Math.sin(4D * D - 2D * F)
                    + 0.0003D * Math.sin(2D * F + M)
                    + 0.0003D * Math.sin(12D * D)
                    + 0.0003D * Math.sin(2D * D + 2D * F - M)
                    - 0.0003D * Math.sin(D - M);
            } else {    // if (type == OrbitalLimitType.PERIGEE)
                JDE += -1.6769D * Math.sin(2D * D)
                    + 0.4589D * Math.sin(4D * D)
                    - 0.1856D * Math.sin(6D * D)
                    + 0.0883D * Math.sin(8D * D)
                    + (-0.0773D + 0.00019D * T) * Math.sin(2D * D - M)
                    + (0.0502D - 0.00013D * T) * Math.sin(M)
                    - 0.0460D * Math.sin(10D * D)
                    + (0.0422D - 0.00011D * T) * Math.sin(4D * D - M)
                    - 0.0256D * Math.sin(6D * D - M)
                    + 0.0253D * Math.sin(12D * D)
                    + 0.0237D * Math.sin(D)
                    + 0.0162D * Math.sin(8D * D - M)
                    - 0.0145D * Math.sin(14D * D)
                    + 0.0129D * Math.sin(2D * F)
                    - 0.0112D * Math.sin(3D * D)
                    - 0.0104D * Math.sin(10D * D - M)
                    + 0.0086D * Math.sin(16D * D)
                    + 0.0069D * Math.sin(12D * D - M)
                    + 0.0066D * Math.sin(5D * D)
                    - 0.0053D * Math.sin(2D * D + 2D * F)
                    - 0.0052D * Math.sin(18D * D)
                    - 0.0046D * Math.sin(14D * D - M)
                    - 0.0041D * Math.sin(7D * D)
                    + 0.0040D * Math.sin(2D * D + M)
                    + 0.0032D * Math.sin(20D * D)
                    - 0.0032D * Math.sin(D + M)
                    + 0.0031D * Math.sin(16D * D - M)
                    - 0.0029D * Math.sin(4D * D + M)
                    + 0.0027D * Math.sin(9D * D)
                    + 0.0027D * Math.sin(4D * D + 2D * F)
                    - 0.0027D * Math.sin(2D * D - 2D * M)
                    + 0.0024D * Math.sin(4D * D - 2D * M)
                    - 0.0021D * Math.sin(6D * D - 2 * M)
                    - 0.0021D * Math.sin(22 * D)
                    - 0.0021D * Math.sin(18D * D - M)
                    + 0.0019D * Math.sin(6D * D + M)
                    - 0.0018D * Math.sin(11D * D)
                    - 0.0014D * Math.sin(8D * D + M)
                    - 0.0014D * Math.sin(4D * D - 2D * F)
                    - 0.0014D * Math.sin(6D * D + 2D * F)
                    + 0.0014D * Math.sin(3D * D + M)
                    - 0.0014D * Math.sin(5D * D + M)
                    + 0.0013D * Math.sin(13D * D)
                    + 0.0013D * Math.sin(20D * D - M)
                    + 0.0011D * Math.sin(3D * D + 2D * M)
                    - 0.0011D * Math.sin(4D * D + 2D * F - 2D * M)
                    - 0.0010D * Math.sin(2D * M + D)
                    - 0.0009D * Math.sin(22D * D - M)
                    - 0.0008D * Math.sin(4D * F)
                    + 0.0008D * Math.sin(6D * D - 2D * F)
                    + 0.0008D * Math.sin(2D * D - 2 * F + M)
                    + 0.0007D * Math.sin(2 * M)
                    + 0.0007D * Math.sin(2D * F - M)
                    + 0.0007D * Math.sin(2D * D + 4D * F)
                    - 0.0006D * Math.sin(2 * F - 2 * M)
                    - 0.0006D * Math.sin(2D * D - 2D * F + 2D * M)
                    + 0.0006D * Math.sin(24 * D)
                    + 0.0005D * Math.sin(4D * D - 4D * F)
                    + 0.0005D * Math.sin(2D * D + 2 * M)
                    - 0.0004D * Math.sin(D - M);
            }

            // JDE is a Julian Day value, converted through the day-number origin.
            return AstroCalc.jdToMSec(JDE);
        }
        
        /**
         * Retrieves a value between 0 and 1 indicating the earthlight level of the
         * moon based on the phase fraction (0 = New; 0.5 = Full).
         * 
         * Currently implemented with the cosine function.
         */
        static public float earthlight(float phaseFraction) {
            // Negative cosines are clamped, so the value is 0 from fraction 0.25 to 0.75 and
            // reaches 1 at new moon.
            return Math.max(0, (float)Math.cos(TWO_PI * phaseFraction));
        }
        
        /**
         * Draws a shadowed moon disc.
         * 
         * @param discRadius The desired radius of the moon disc image in pixels.
         * @param rotationAngle The rotation, in degrees, to be applied to the terminator.
         * @return A disc of the requested radius containing a shaded moon.
         */
        public Bitmap draw(float discRadius, float rotationAngle) {
            // The gradient is drawn only on discs over 32 px in radius.
            final ShadowGraphics.ShadowGradientType gradientType = discRadius > 32 ?
                                                    ShadowGraphics.ShadowGradientType.LIGHT_SIDE :
                                                    ShadowGraphics.ShadowGradientType.NONE;
            Bitmap result = ShadowGraphics.drawSphericalShadow(null, discRadius,
                                                               gradientType,
                                                               ShadowGraphics.ShadowBitmapStyle.DISC,
                                                               rotationAngle,
                                                               (float)fraction,
                                                               35);
            
            return result;
        }
        
        /**
         * Imposes a shadowed moon over a caller-supplied moon image.
         * 
         * @param moonImage The desired moon image.
         * @param shiny Whether a gradient is applied to the light side.
         * @param rotationAngle The rotation, in degrees, to be applied to the
         *                   image (and terminator).
         * @param discRadius The desired radius of the resulting moon image in
         *                   pixels, or zero to derive it from <i>moonImage</i>.
         */
        public Bitmap draw(Bitmap moonImage, boolean shiny, float rotationAngle, float discRadius) {
            if (discRadius == 0.0F) {
                discRadius = (Math.max(moonImage.getHeight(), moonImage.getWidth()) / 2.0F);
            }
            // The dark side is opaque at full moon (255) and down to 230 at new moon, when
            // earthlight is strongest.
            final int darkestAlpha = (int)(255.0F - 25.0F * earthlight((float)fraction));
            final ShadowGraphics.ShadowGradientType gradientType = shiny ?
                                                    ShadowGraphics.ShadowGradientType.LIGHT_SIDE :
                                                    ShadowGraphics.ShadowGradientType.NONE;

            if (discRadius > 150.0F) {
                System.gc();
            }

            final Bitmap result = ShadowGraphics.drawSphericalShadow(moonImage, discRadius,
                                                                     gradientType,
                                                                     ShadowGraphics.ShadowBitmapStyle.FINAL,
                                                                     rotationAngle,
                                                                     (float)fraction,
                                                                     darkestAlpha);
            
            return result;
        }
        
        /* ----------- DATABASE ACCESS METHODS ---------------------- */
        
        /**
         * Ensures the database is initialized with moon phase dates (full moon,
         * quarter, etc.) for the 3 years surrounding the desired reference date.
         */
        public void initPhases(Context context, Date target) {
            // All loading happens only on the first call for this instance, when dbHelper is still
            // null. Later calls return at once whatever their date, so the three loaded years are
            // those around the first target.
            if (dbHelper == null) {
                dbHelper = new DatabaseHelper(context);

                SQLiteDatabase db;
                try {
                    db = dbHelper.getWritableDatabase();
                }
                catch (Exception ex) {
                    // No write access
                    return;
                }

                TimeZone zone = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
                Calendar targetCal = Calendar.getInstance(zone);
                targetCal.setTime(target);
                int year = targetCal.get(Calendar.YEAR);
                String name;
                // Covers the UTC year of the target plus the years on either side. A year is
                // marked as done before its rows are checked, so a failed load is not retried by
                // this instance.
                for (int n = -1; n <= 1; n++) {
                    name = String.valueOf(year + n);
                    if (initializedYears.contains(name) == false) {
                        initializedYears.add(name);
                        Cursor initCursor;
                        try {
                            initCursor = db.rawQuery("select 1 from moon_phase" + //$NON-NLS-1
                                " where occurs_at like '" + name + "%'", new String[0]); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        catch (SQLiteException e) {
                            // Couldn't access the database for some reason, so don't
                            // try to initialize.
                            return;
                        }
                        // Rows are inserted only for a year that has none yet. Inserts for a year
                        // that is already partly filled are skipped entirely.
                        if (initCursor.getCount() == 0) {
                            Calendar when = Calendar.getInstance(zone);
                            ContentValues rowData = new ContentValues();
                            phaseOffsets.put("new", Integer.valueOf(0));  //$NON-NLS-1
                            phaseOffsets.put("first", Integer.valueOf(19));  //$NON-NLS-1
                            phaseOffsets.put("full", Integer.valueOf(36));  //$NON-NLS-1
                            phaseOffsets.put("last", Integer.valueOf(53));  //$NON-NLS-1
                            monthNumbers.put("JAN", Integer.valueOf(Calendar.JANUARY)); //$NON-NLS-1
                            monthNumbers.put("FEB", Integer.valueOf(Calendar.FEBRUARY)); //$NON-NLS-1
                            monthNumbers.put("MAR", Integer.valueOf(Calendar.MARCH)); //$NON-NLS-1
                            monthNumbers.put("APR", Integer.valueOf(Calendar.APRIL)); //$NON-NLS-1
                            monthNumbers.put("MAY", Integer.valueOf(Calendar.MAY)); //$NON-NLS-1
                            monthNumbers.put("JUN", Integer.valueOf(Calendar.JUNE)); //$NON-NLS-1
                            monthNumbers.put("JUL", Integer.valueOf(Calendar.JULY)); //$NON-NLS-1
                            monthNumbers.put("AUG", Integer.valueOf(Calendar.AUGUST)); //$NON-NLS-1
                            monthNumbers.put("SEP", Integer.valueOf(Calendar.SEPTEMBER)); //$NON-NLS-1
                            monthNumbers.put("OCT", Integer.valueOf(Calendar.OCTOBER)); //$NON-NLS-1
                            monthNumbers.put("NOV", Integer.valueOf(Calendar.NOVEMBER)); //$NON-NLS-1
                            monthNumbers.put("DEC", Integer.valueOf(Calendar.DECEMBER)); //$NON-NLS-1
                            
                            // setTransactionSuccessful is reached only if no IOException occurs. A
                            // failed asset read therefore rolls back every row of that year.
                            db.beginTransaction();
                            
                            // Add a year's worth of phase data
                            AssetManager assetMgr = context.getAssets();
                            try {
                                String[] assets = assetMgr.list(""); //$NON-NLS-1$
                                // From here on, name holds the regular expression rather than the
                                // year, and the warning below logs that pattern.
                                name = "^phases_" + name + "\\.txt$"; //$NON-NLS-1$
                                boolean found = false;
                                for (int i = 0; i < assets.length; i++) {
                                    if (assets[i].matches(name)) {
                                        found = true;
                                        InputStream is = assetMgr.open(assets[i]);
                                        int size = is.available();
                                        byte[] buffer = new byte[size];
                                        is.read(buffer);
                                        is.close();
                                        // Characters 7 to 10 of "phases_YYYY.txt" are the
                                        // four-digit year, because "phases_" is seven characters
                                        // long.
                                        when.set(Calendar.YEAR, Integer.valueOf(assets[i].substring(7, 11)).intValue());
                                        String phaseData = new String(buffer);
                                        String[] lines = phaseData.split("\n"); //$NON-NLS-1
                                        for (int j = 0; j < lines.length; j++) {
                                            loadPhase(db, "new", when, lines[j], rowData); //$NON-NLS-1
                                            loadPhase(db, "first", when, lines[j], rowData); //$NON-NLS-1
                                            loadPhase(db, "full", when, lines[j], rowData); //$NON-NLS-1
                                            loadPhase(db, "last", when, lines[j], rowData); //$NON-NLS-1
                                        }
                                    }
                                }
                                if (!found) {
                                    Log.w(TAG, "Unable to load precise moon phase data for " + name);
                                }
                                db.setTransactionSuccessful();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                            finally {
                                db.endTransaction();
                            }
                        }
                        initCursor.close();
                    }
                }
                db.close();
            }
        }
        
        private void loadPhase(SQLiteDatabase db, String phaseName, Calendar when, String line,
                               ContentValues rowData) {
            // Each line holds four fixed-width 14-character slots, one per phase, starting at
            // columns 0, 19, 36 and 53. A line too short for a slot, or a slot that is blank, adds
            // no row.
            int tempStart = phaseOffsets.get(phaseName).intValue();
            if (tempStart + 14 <= line.length()) {
                String tempDate = line.substring(tempStart, tempStart + 14);
                if (!tempDate.trim().equals("")) { //$NON-NLS-1$
                    // Slot layout: a month abbreviation in characters 0–2 of the slot, the day in
                    // 6–7, the hour in 9–10 and the minute in 12–13.
                    when.set(Calendar.MONTH, monthNumbers.get(line.substring(tempStart, tempStart + 3)).intValue());
                    // Spaces become zeros so that space-padded fields parse; a day field of " 4"
                    // reads as "04".
                    String s = line.replace(' ', '0');
                    when.set(Calendar.DAY_OF_MONTH, Integer.valueOf(s.substring(tempStart + 6, tempStart + 8)).intValue());
                    when.set(Calendar.HOUR_OF_DAY, Integer.valueOf(s.substring(tempStart + 9, tempStart + 11)).intValue());
                    when.set(Calendar.MINUTE, Integer.valueOf(s.substring(tempStart + 12, tempStart + 14)).intValue());
                    rowData.put("phase", phaseName); //$NON-NLS-1
                    rowData.put("occurs_at", (String)DateFormat.format("yyyy-MM-dd kk:mm", when)); //$NON-NLS-1//$NON-NLS-2
                    // occurs_at is the primary key, so a second phase at the same minute is not
                    // stored; insert reports the conflict by returning −1 rather than throwing.
                    db.insert("moon_phase", "", rowData); //$NON-NLS-1//$NON-NLS-2
                }
            }
        }
        
        /**
         * Opens and creates the moon phase database.
         */
        private class DatabaseHelper extends SQLiteOpenHelper {

            DatabaseHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
            }

            /**
             * Creates the moon_phase table (phase name and UTC time of occurrence).
             */
            @Override
            public void onCreate(SQLiteDatabase db) {
                // occurs_at is fixed-width "yyyy-MM-dd hh:mm" text in UTC. Plain string
                // comparisons in the queries therefore order rows by time.
                db.execSQL("create table moon_phase (" + //$NON-NLS-1$
                "phase       char(5) not null," + //$NON-NLS-1$
                "occurs_at   char(16) not null," + //$NON-NLS-1$
                "primary key (occurs_at)" + //$NON-NLS-1$
                ");"); //$NON-NLS-1$
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Any version change drops every stored phase. The rows are reloaded from assets
                // on the next initPhases for a year with no rows.
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS moon_phase"); //$NON-NLS-1$
                onCreate(db);
            }
            
        }
        
        public static enum PhaseDescriptionType {
            TEXT_ONLY,
            TEXT_AND_PERCENTAGE,
            FULL_PERCENTAGE,
            FULL_SENTENCE,
            MULTI_LINE,
        }

    }   // MoonPhase

    /**
     * Orbital elements.
     * 
     * @see OrbitalPosition
     */
    private static class OrbitalElements {
        double  N;  //  Longitude of the ascending node (degrees)
        double  i;  //  Inclination to the ecliptic (degrees)
        double  w;  //  Argument of perihelion (degrees)
        double  a;  //  Semi-major axis (mean distance)
        double  e;  //  Eccentricity (0 = circle, 0-1 = ellipse, 1 = parabola)
        double  M;  //  Mean anomaly (degrees)
    }

    /**
     * Orbital positions.  These positions acquire a
     * latitude and longitude relative to the surface of the Earth
     * when the {@link #calculate(Long, Location)} method is called.
     * 
     * <p> First, call the {@link #calculate(long)} method
     *         to set the planetary parameters.
     * 
     * <p> Next, call the {@link #calculate(Long, Location)} method
     *         to make results relative to the Earth's surface.
     * 
     * <p> Last, call one of the various methods below to retrieve
     *         the information needed to accomplish your location
     *         and time goals.
     */
    public abstract static class OrbitalPosition {
        public OrbitalElements    elements;
        protected double          xe, ye, ze;  // Geocentric equatorial rectangular coordinates
        /** Geocentric ecliptic latitude and longitude (radians); the moon phase is their elongation. */
        public double             latEcl, lonEcl;
        public double             r;           // Distance
        protected double          par;         // Parallax correction (radians)
        public double             ecl;         // Obliquity of the ecliptic
        protected SunPosition     sun;         // Set to "this" in SunPosition
        protected double          GMST0;
        protected float           theta0;      // GMST0 in radians
        protected double          UT;          // Numeric UT value for observerTime (fraction of day)
        protected double          HA;
        
        public long               observerTime = 0;
        public float              lat;
        public float              lon;
        public double             ra;
        public double             decl;
        public double             cosDecl;
        public double             sinDecl;
        /** The observer given to {@link #calculate(Long, Location)}, or null for a geocentric position. */
        public Location           observerLocation;
        protected double          radObsLat, radObsLon;

        protected boolean         iterateE = false;
        protected double          dayCorrection = 1D;

        /**
         * Whether the sidereal time used for transits is normalized to
         * 0-360 degrees.
         */
        public boolean            normalizeTransit = true;
        
        /**
         * Number of refinement iterations done by
         * {@link #transitionTime(Transition, Location, long, boolean)} when
         * high precision is not requested.
         */
        protected int             iterationLimit = 2;

        /**
         * Creates and calculates a position of the given body class ({@link SunPosition} or
         * {@link MoonPosition}) for a time and an observer (which may be null).
         */
        public static OrbitalPosition create(Class<? extends OrbitalPosition> bodyClass, long millis, Location where) {
            final OrbitalPosition result = (bodyClass == MoonPosition.class) ? new MoonPosition() : new SunPosition();
            result.calculate(Long.valueOf(millis), where);
            return result;
        }

        /**
         * Local hour angle (radians, not normalized) of the body for the observer of the last
         * {@link #calculate(Long, Location)}: zero at the upper transit, positive west of the
         * meridian.
         */
        public double hourAngle() {
            return HA;
        }

        protected void calculate(double day) {
            observerTime = AstroCalc.dayNumberToMSec(day);
            // Clearing the location means the observer-dependent values must be rebuilt through
            // calculate(Long, Location) after any time change.
            observerLocation = null;

            // The sun is computed first because this body's longitude and transit use sun.theta0
            // and sun.GMST0. computeEquatorials also reads the current sun elements.
            if (sun != this) {
                sun.calculate(day);
            }

            ecl = 23.4393D - 0.0000003563D * day;
            GMST0 = Utils.positiveDegrees(elements.M + elements.N + elements.w + 180.0D);
            theta0 = (float)Math.toRadians(GMST0);
            UT = AstroCalc.dayFraction(day);

            // M and E are in degrees, so 57.2957… (degrees per radian) scales the eccentricity
            // term. This first estimate is refined only when iterateE is set.
            double E = elements.M + 57.29577951308232D * elements.e
                       * Math.sin(Math.toRadians(elements.M))
                       * (1.0D + elements.e * Math.cos(Math.toRadians(elements.M)));
            if (iterateE) {
                double E0;
                do {
                    E0 = E;
                    E = E - (E - 57.29577951308232D * elements.e
                        * Math.sin(Math.toRadians(E))
                        - elements.M)
                        / (1.0D - elements.e * Math.cos(Math.toRadians(E)));
                    // iterate until 0.005 degree precision
                }
                while (Math.abs(E - E0) > 0.005D);
            }

            double xv = elements.a * (Math.cos(Math.toRadians(E)) - elements.e);
            double yv = elements.a * (Math.sqrt(1.0D - elements.e * elements.e) * Math.sin(Math.toRadians(E)));
            double v = Math.atan2(yv, xv);
            r = Math.hypot(xv, yv);

            // Compute geocentric equatorial rectangular coordinates,
            // possibly applying perturbations.
            computeEquatorials(v);

            // Convert from rectangular coordinates to RA and declination
            ra = Utils.positiveRadians(Math.atan2(ye, xe));
            decl = Math.atan2(ze, Math.hypot(xe, ye));
            sinDecl = Math.sin(decl);
            cosDecl = Math.cos(decl);

            // Current Global Coordinates
            lat = (float)decl;
            // The sub-point longitude is the right ascension minus the Greenwich sidereal angle at
            // this UT.
            lon = (float)Utils.normalizeRadians(ra - (sun.theta0 + UT * TWO_PI));
        }

        public void calculate(long msec) {
            calculate(AstroCalc.dateToDayNumber(msec));
            // Restores the exact input time, since converting through a double day number can lose
            // milliseconds.
            observerTime = msec;
        }

        public void calculate(Date when) {
            calculate(when.getTime());
        }

        public void calculate(Long when, Location where) {
            calculate(when.longValue());
            if (where != null) {
                observerLocation = new Location(where);
                radObsLat = Math.toRadians(where.getLatitude());
                radObsLon = Math.toRadians(where.getLongitude());

                // hour angle based of where
                HA = Math.toRadians(sun.GMST0 + UT * 360.0D + where.getLongitude()) - ra;

                if (sun != this) {
                    // Compute parallax correction
                    double gclat = radObsLat - Math.toRadians(0.192400000000000007D)
                                   * Math.sin(2D * radObsLat);
                    double rho = 0.998330000000000018D + 0.00167D
                                 * Math.cos(2D * radObsLat);
                    double g = Math.atan(Math.tan(gclat) / Math.cos(HA));
                    // Correct RA and declination for parallax
                    ra = Utils.positiveRadians(ra - par * rho * Math.cos(gclat)
                                              * Math.sin(HA) / Math.cos(decl));
                    // Near g = 0 the general formula would divide by a vanishing sin(g), so a
                    // simpler form is used.
                    if (Math.abs(g) > 0.001D) {
                        decl = decl - (par * rho * Math.sin(gclat) * Math.sin(g - decl)) / Math.sin(g);
                    } else {
                        decl = decl - par * rho * Math.sin(-decl) * Math.cos(HA);
                    }
                    sinDecl = Math.sin(decl);
                    cosDecl = Math.cos(decl);
                }
            }
        }

        /**
         * Requires a previous calculate(Long, Location) with a non-null location; otherwise
         * radObsLat and radObsLon are zero or stale.
         */
        public double altitude() {
            double result = Math.asin(Math.sin(radObsLat) * sinDecl +
                                      Math.cos(radObsLat) * cosDecl * Math.cos(radObsLon - lon));
            return result;
        }
        
        public double azimuth() {
            double result = azimuth(altitude());
            return result;
        }

        public double azimuth(double altitude) {
            double cosAz = (sinDecl - Math.sin(radObsLat) * Math.sin(altitude)) /
                           (Math.cos(radObsLat) * Math.cos(altitude));
            // Rounding can push cosAz slightly outside −1 to 1, which would make acos return NaN.
            if (Math.abs(cosAz) > 1.0D) {
                cosAz = Math.signum(cosAz);
            }
            double result = Math.acos(cosAz);
            // A positive sin(HA) places the body west of the meridian, so the azimuth is mirrored
            // to the 180–360° side.
            if (Math.sin(HA) > 0D) {
                result = TWO_PI - result;
            }
            return result;
        }

        /**
         * Retrieves the UTC midnight at the start of the day of {@link #observerTime}.
         */
        public long midnightGMT() {
            // Set a calendar to midnight UTC
            Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
            midnight.setTimeInMillis(observerTime);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            
            return midnight.getTimeInMillis();
        }

        /**
         * Retrieve the hour angle (radians) for the specified altitude of the
         * celestial body.
         * 
         * @param observerLat Latitude of the observer (degrees)
         */
        public double localHourAngle(double alt, double observerLat) {
            double result = localHourAngle(
                    (double)Math.sin(alt),
                    (double)Math.sin(Math.toRadians(observerLat)),
                    (double)Math.cos(Math.toRadians(observerLat)));

            return result;
        }

        public double localHourAngle(double sinAlt, double sinLat, double cosLat) {
            double result;
            double cosLHA = (sinAlt - sinDecl * sinLat)
                            / (cosDecl * cosLat);

            if (cosLHA > 1.0D) {
                // (never rises)
                result = Double.POSITIVE_INFINITY;
            } else if (cosLHA < -1.0D) {
                // (never sets)
                result = Double.NEGATIVE_INFINITY;
            } else {
                result = Math.acos(cosLHA);
            }

            return result;
        }

        public void transitionTime(Transition x, Location loc, long when) {
            transitionTime(x, loc, when, false);
        }
        
        /**
         * For the given location, calculate the time at which the transition
         * altitude occurs, refining the estimate until it changes by no more
         * than five minutes.
         * 
         * @param x Object representing an elevation that, when reached, indicates the
         *          time for an event occurs.  Updated with event time.
         * @param loc Latitude and longitude of the observer.
         * @param when A reference time
         * @param highPrecision Allows up to 365 refinement iterations instead of
         *                      {@link #iterationLimit}.
         * @return The event time in milliseconds since the epoch (also stored in
         *         the <i>x</i> event object).
         */
        public long transitionTime(Transition x, Location loc, long when, boolean highPrecision) {
            calculate(Long.valueOf(when), loc);
            final double sinLat = Math.sin(Math.toRadians(loc.getLatitude()));
            final double cosLat = Math.cos(Math.toRadians(loc.getLatitude()));
            double h = localHourAngle(x.sinAlt, sinLat, cosLat);
            long baseMSec = midnightGMT();
            long transit = findRawTransit(baseMSec);
            long offset = transit - when;
            // Keeps the first transit within half a day of when. Without this, a rise could be
            // found on the wrong calendar day.
            if (offset < -0.5D * F_DAY_IN_MILLIS) {
                // Move a full day into the future
                baseMSec += F_DAY_IN_MILLIS;
                transit = findRawTransit(baseMSec);
            } else if (offset > 0.5D * F_DAY_IN_MILLIS) {
                // Move a full day into the past
                baseMSec -= F_DAY_IN_MILLIS;
                transit = findRawTransit(baseMSec);
            }

            // The body stays above or below the altitude all day, so the event falls back to the
            // transit itself. x.sign is kept: it also picks rise or set below.
            if ((h == Double.NEGATIVE_INFINITY) || (h == Double.POSITIVE_INFINITY)) {
                // Never rises or sets here
                x.setTime(transit);
            } else {
                // The hour angle as a fraction of a turn becomes an offset from transit.
                // dayCorrection rescales it for the sun, so h = π/2 gives about 0.25 × 86,400,000
                // × 0.99727 ≈ 21,541,000 ms. Rise and dawn subtract it (sign −1); every other name
                // adds it.
                long hs = Math.round((h / TWO_PI) * F_DAY_IN_MILLIS * dayCorrection);
                x.setTime(x.sign * hs + transit);
            }

            boolean doTheLoop = true;

            // Tweaks to quickly find a stable value
            int attemptsLeft;
            if (highPrecision) {
                attemptsLeft = 365;
            } else {
                attemptsLeft = iterationLimit;
            }
            int sign = 0;
            long prevTransit = transit;
            
            // When the body never reaches the altitude, h stays infinite and doTheLoop is never
            // cleared. Each pass then steps the estimate one day in the direction of x.sign, so
            // high precision searches up to 365 days for a day on which the event happens, and low
            // precision stops after iterationLimit passes.
            while (doTheLoop && attemptsLeft != 0) {
                // Only while sign is still 0 does a transit jump of more than 0.9 day pull
                // everything back by one day. After the first correction the direction is fixed
                // and no further shifts are made for this reason.
                if (((sign == 0) && (Math.abs(transit - prevTransit) > 0.9D * F_DAY_IN_MILLIS))
                    || (h == Double.NEGATIVE_INFINITY) || (h == Double.POSITIVE_INFINITY)) {
                    if ((h == Double.NEGATIVE_INFINITY) || (h == Double.POSITIVE_INFINITY)) {
                        sign = x.sign;
                    } else {
                        sign = (int)Math.signum(transit - when);
                    }
                    x.setTime(x.getTime() - sign * 24L * 60L * 60L * 1000L);
                    transit -= sign * F_DAY_IN_MILLIS;
                    baseMSec -= sign * F_DAY_IN_MILLIS;
                }
                attemptsLeft--;
                calculate(Long.valueOf(x.getTime()), loc);
                prevTransit = transit;
                transit = findRawTransit(baseMSec);
                h = localHourAngle(x.sinAlt, sinLat, cosLat);
                if ((h != Double.NEGATIVE_INFINITY) && (h != Double.POSITIVE_INFINITY)) {
                    long hs = Math.round((h / TWO_PI) * F_DAY_IN_MILLIS * dayCorrection);
                    long prevTransition = x.getTime();
                    x.setTime(x.sign * hs + transit);
                    // Convergence rule: stop once one refinement moves the event by no more than
                    // five minutes.
                    if (Math.abs(prevTransition - x.getTime()) > 5L * 60L * 1000L) {
                        doTheLoop = true;
                    } else {
                        doTheLoop = false;
                    }
                }
            }
            
            return x.getTime();
        }

        /**
         * Find the transit nearest the range between <i>lower</i> and <i>upper</i>,
         * and leave this position calculated for that time.
         * 
         * @param lower Lower time limit for transit.
         * @param upper Upper time limit for transit.
         * @param loc Latitude and longitude of the observer.
         * @return The transit time in milliseconds since the epoch.
         */
        public long findTransit(long lower, long upper, Location loc) {
            long midpoint = (lower + upper) / 2L;
            calculate(Long.valueOf(midpoint), loc);
            long transit = findRawTransit(0);
            
            if (transit < lower) {
                // Try the transit one day later
                long newTransit = findRawTransit(midnightGMT() + 86400000L);
                // Keeps whichever candidate lies nearer the range. The body is then recalculated
                // at the chosen transit, so callers read values for that moment.
                if ((lower - transit) > (newTransit - upper)) {
                    transit = newTransit;
                }
            } else if (transit > upper) {
                // Try the transit one day earlier
                long newTransit = findRawTransit(midnightGMT() - 86400000L);
                if ((lower - newTransit) < (transit - upper)) {
                    transit = newTransit;
                }
            }
            calculate(Long.valueOf(transit), loc);
            return transit;
        }
        
        /**
         * Determines the transit time following <i>msecBase</i> from the current
         * position and observer location.
         * 
         * @param msecBase Base time, or 0 to use {@link #midnightGMT()}.
         * @return Time transit at the observer's longitude.
         */
        public long findRawTransit(long msecBase) {
            long result;
            if (msecBase == 0) {
                msecBase = midnightGMT();
            }
            // Needs observerLocation, which only calculate(Long, Location) sets with a non-null
            // location. Sidereal degrees become time at 15° per hour: 90° gives 21,600,000 ms
            // after msecBase.
            double sidtime = Math.toDegrees(ra) - sun.GMST0 - this.observerLocation.getLongitude();
            // With normalization off, a negative sidereal difference yields a transit before
            // msecBase.
            if (normalizeTransit) {
                sidtime = Utils.positiveDegrees(sidtime);
            }
            result = Math.round(sidtime / 15D * 60D * 60D * 1000D) + msecBase;
            
            return result;
        }
          
        /**
         * Returns the point on the Earth directly beneath this body.
         */
        public Location getLocation() {
            Location result = new Location(""); //$NON-NLS-1$
            result.setLatitude(Math.toDegrees(lat));
            result.setLongitude(Math.toDegrees(lon));
            
            return result;
        }

        /**
         * Computes the equatorial rectangular coordinates; subclasses
         * fill in xe, ye and ze and then call this to set the parallax.
         * 
         * @param trueAnomaly True anomaly (radians)
         */
        protected void computeEquatorials(double trueAnomaly) {
            // 0.0024427…° is 8.794 arcseconds divided by the distance r, which is in astronomical
            // units for the sun.
            par = Math.toRadians(0.002442777777777778D) / r;    // arc of parallax
        }
    }

    /**
     * Contains the orbital elements and methods for the moon's position.
     * 
     * @see OrbitalPosition
     */
    public static class MoonPosition extends OrbitalPosition {
        private static final long TWELVE_HOURS = 12L * (60L * 60L * 1000L);

        public MoonPosition() {
            elements = new OrbitalElements();
            elements.i = 5.1454D;
            elements.a = 60.2666D;
            elements.e = 0.0549D;
            iterateE = true;
            sun = new SunPosition();
            // The moon moves fast against the stars, so transitionTime allows more refinement
            // passes than the default of 2.
            iterationLimit = 5;
        }

        /** The moon's position at a time, seen from <i>where</i> (topocentric) or geocentric if null. */
        public MoonPosition(long millis, Location where) {
            this();
            calculate(Long.valueOf(millis), where);
        }

        public void calculate(double day) {
            // Elements must be set before super.calculate, which reads them.
            elements.N = Utils.positiveDegrees(125.1228D - 0.0529538083D * day);
            elements.w = Utils.positiveDegrees(318.0634D + 0.1643573223D * day);
            elements.M = Utils.positiveDegrees(115.3654D + 13.0649929509D * day);

            super.calculate(day);
        }
        
        public long findTransit(long from, long to, Location loc) {
            long result = super.findTransit(from, to, loc);
            
            // Refine within twelve hours on each side of the first estimate
            result = super.findTransit(result - TWELVE_HOURS, result + TWELVE_HOURS, loc);
            
            return result;
        }

        public long findTransit(long msecBase, Location loc) {
            // Twelve hours before and after the specified time
            long result = super.findTransit(msecBase - TWELVE_HOURS, msecBase + TWELVE_HOURS, loc);
            result = super.findTransit(result - TWELVE_HOURS, result + TWELVE_HOURS, loc);
            
            return result;
        }

        protected void computeEquatorials(double trueAnomaly) {
            double xh, yh, zh;
            
            double N0 = Math.toRadians(elements.N);
            double v = trueAnomaly;
            double w0 = Math.toRadians(elements.w);
            double vw0 = v + w0;
            double i0 = Math.toRadians(elements.i);
            double e0 = Math.toRadians(ecl);

            xh = r * (Math.cos(N0) * Math.cos(vw0) - Math.sin(N0) * Math.sin(vw0) * Math.cos(i0));
            yh = r * (Math.sin(N0) * Math.cos(vw0) + Math.cos(N0) * Math.sin(vw0) * Math.cos(i0));
            zh = r * (Math.sin(vw0) * Math.sin(i0));

            lonEcl = Utils.positiveRadians(Math.atan2(yh, xh));
            latEcl = Math.atan2(zh, Math.sqrt(xh * xh + yh * yh));

            // The perturbation terms are in degrees and use the sun's elements for the same day,
            // already computed by OrbitalPosition.calculate. Afterwards the rectangular
            // coordinates are rebuilt from the corrected longitude, latitude and distance.
            if (sun != null) {
                // Lunar perturbations caused by the Sun
                double Ls = Math.toRadians(sun.elements.w + sun.elements.M);
                double Lm = Math.toRadians(elements.N + elements.w + elements.M);
                double Ms = Math.toRadians(sun.elements.M);
                double Mm = Math.toRadians(elements.M);
                double D = Lm - Ls;
                double F = Lm - Math.toRadians(elements.N);

                lonEcl = lonEcl
                         + Math.toRadians((
                            -1.2739D * Math.sin(Mm - 2D * D)    // Evection
                            + 0.6583D * Math.sin(2D * D)        // Variation
                            - 0.1858D * Math.sin(Ms)
                            - 0.0590D * Math.sin(2D * Mm - 2D * D)
                            - 0.0570D * Math.sin(Mm - 2D * D + Ms)
                            + 0.0530D * Math.sin(2D * D + Mm)
                            + 0.0460D * Math.sin(2D * D - Ms)
                            + 0.0410D * Math.sin(Mm - Ms)
                            - 0.0350D * Math.sin(D)
                            - 0.0310D * Math.sin(Mm + Ms)
                            - 0.0150D * Math.sin(2D * F - 2D * D)
                            + 0.0110D * Math.sin(Mm - 4D * D)));
                latEcl = latEcl
                         + Math.toRadians((
                            -0.1730D * Math.sin(F - 2D * D)
                            - 0.0550D * Math.sin(Mm - F - 2D * D)
                            - 0.0460D * Math.sin(Mm + F - 2D * D)
                            + 0.0330D * Math.sin(2D * D + F)
                            + 0.0170D * Math.sin(2D * Mm + F)));
                r = r
                    + (-0.58D * Math.cos(Mm - 2D * D)
                       - 0.46D * Math.cos(2D * D));

                xh = r * Math.cos(lonEcl) * Math.cos(latEcl);
                yh = r * Math.sin(lonEcl) * Math.cos(latEcl);
                zh = r * Math.sin(latEcl);
            }  // if (sun)

            xe = xh;
            ye = yh * Math.cos(e0) - zh * Math.sin(e0);
            ze = yh * Math.sin(e0) + zh * Math.cos(e0);

            super.computeEquatorials(trueAnomaly);
            // For the moon, r is in Earth radii, so the parallax is the angle subtended by one
            // Earth radius at that distance.
            par = Math.asin(1D / r);
        }

        /**
         * Returns the rotation angle (degrees) of the moon image as seen by the
         * observer, or 0 when there is no observer location.
         */
        public float rotation(double phaseFraction) {
            return rotation(phaseFraction, observerLocation);
        }

        public float rotation(double phaseFraction, Location loc) {
            float result;
            if (loc == null) {
                result = 0.0F;
            } else {
                double alt = altitude();
                double az = azimuth(alt);
                double seasonalAdjustment = -90D - brightLimbAngle(phaseFraction);
                double diurnalAngle;
                if (loc.getLatitude() > 0D) {
                    diurnalAngle = + (loc.getLatitude() - 90D) * Math.sin(az);
                } else {
                    diurnalAngle = 180D + (-loc.getLatitude() - 90D) * Math.sin(az - Math.PI);
                }

                result = (float)Utils.positiveDegrees(seasonalAdjustment + diurnalAngle);
            }

            return result;
        }

        /**
         * The seasonal tilt (degrees) of the moon's lit side, the part of {@link #rotation} that
         * does not depend on the observer.
         *
         * @param phaseFraction 0 at new moon, 0.5 at full moon.
         */
        public double brightLimbAngle(double phaseFraction) {
            // Days since the epoch modulo 365.2504 serve as a rough position within the year.
            double day = ((double)observerTime / F_DAY_IN_MILLIS) % 365.2504D;
            double pahseAngle = (phaseFraction - 0.5D) + (10D + day) / 365.2504D;
            return ecl * Math.sin(TWO_PI * pahseAngle);
        }
    }  // MoonPosition

    /**
     * Contains the orbital elements and methods for the sun's position.
     * 
     * @see OrbitalPosition
     */
    public static class SunPosition extends OrbitalPosition {
        public SunPosition() {
            elements = new OrbitalElements();
            elements.N = 0.0D;
            elements.i = 0.0D;
            elements.a = 1.0D;
            
            // Pointing sun at itself stops OrbitalPosition.calculate from recursing and skips the
            // parallax correction.
            sun = this;
            
            // About the ratio of sidereal to solar day, applied to hour-angle offsets in
            // transitionTime.
            dayCorrection = .9972695756288857D;
        }

        /** The sun's position at a time, seen from <i>where</i>, or geocentric if null. */
        public SunPosition(long millis, Location where) {
            this();
            calculate(Long.valueOf(millis), where);
        }

        public void calculate(double day) {
            elements.w = Utils.positiveDegrees(282.9404D + 0.00004709350000000000D * day);
            elements.e = Utils.positiveDegrees(0.016709D - 0.000000001151D * day);
            elements.M = Utils.positiveDegrees(356.0470D + 0.98560025850000D * day);

            super.calculate(day);
         }

        /**
         * Calculates the equatorial x, y, and z coordinates, rotated
         * by the obliquity of the ecliptic.
         */
        protected void computeEquatorials(double trueAnomaly) {
            latEcl = 0.0D;
            lonEcl = Utils.positiveRadians(Math.toRadians(elements.w) + trueAnomaly);
            double xs = r * Math.cos(lonEcl);
            double ys = r * Math.sin(lonEcl);

            xe = xs;
            ye = ys * Math.cos(Math.toRadians(ecl));
            ze = ys * Math.sin(Math.toRadians(ecl));

            super.computeEquatorials(trueAnomaly);
        }

        /**
         * Finds the solar transit during the calendar day of <i>cal</i>.
         * The calendar's time is restored before returning.
         * 
         * @see #midnightGMT
         */
        public long findTransit(Calendar cal, Location loc) {
            long result;
            long saveTime = cal.getTimeInMillis();
            // Midnight is taken in the calendar's own time zone, so the search window is that
            // zone's calendar day.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            result = super.findTransit(cal.getTimeInMillis(), cal.getTimeInMillis() + 24L * 60 * 60 * 1000 /* next day */, loc);
            cal.setTimeInMillis(saveTime);
            
            return result;
            
        }
    }  // SunPosition

    /**
     * An upcoming rise, transit, or set, referenced as a Date
     * holding its milliseconds since the epoch.
     * 
     * @see OrbitalPosition#transitionTime
     */
    public static class Transition extends Date {
        private static final long serialVersionUID = 265976408237790081L;

        /**
         * Label for the event, such as rise, set, dawn or dusk.
         */
        public String             name   = null;

        public double             sinAlt;
        public double             alt;
        
        protected int             sign;

        public Transition(long milliseconds) {
            super(milliseconds);
        }

        /**
         * name must be non-null. Rise and dawn fall before transit (sign −1); every other name
         * falls after it.
         */
        public Transition(String name, double alt) {
            this.name = name;

            this.alt = alt;
            sinAlt = Math.sin(alt);
            if (name.equals(NAME_RISE) || name.equals(NAME_DAWN)) {
                sign = -1;
            } else {
                sign = 1;
            }
        }
    }  // Transition

    public static double dateToDayNumber(Date source) {
        return dateToDayNumber(source.getTime());
    }

    public static double dateToDayNumber(long source) {
        final double result = ((source - zeroDate)
                               / F_DAY_IN_MILLIS);

        return (result);
    }

    public static long dayNumberToMSec(double source) {
        // Inverse of dateToDayNumber: day number 1.5 gives zeroDate + 129,600,000 ms.
        final long result = (long)(F_DAY_IN_MILLIS * source) + zeroDate;
        return (result);
    }

    public static Date dayNumberToDate(double source) {
        Date result = new Date(dayNumberToMSec(source));
        return result;
    }

    /**
     * Converts the specified Julian Day value in to milliseconds since
     * the epoch (January 1, 1970, 0:0:0), and as a by-product the value is
     * acceptable to {@link java.util.Date Date} constructor.
     * 
     * @param source Julian Day value.
     * @return A corresponding date and time.
     */
    public static long jdToMSec(double source) {
        // 2451543.5 is the Julian Day of zeroDate, 31 December 1999 at 00:00 UTC. For example, JD
        // 2451545.0 becomes day number 1.5, which is 1 January 2000 at 12:00 UTC.
        final long result = dayNumberToMSec(source - 2451543.5D);

        return result;
    }

    /**
     * Retrieves the fractional part (between 0 and 1) of a day value.
     * 
     * @param value Absolute (included days), whole and fractional, value
     *              representing a relative number of days, such as 2.5.
     * @return A value between 0 and 1.
     */
    public static double dayFraction(double value) {
        double result = value - Math.floor(value);

        return result;
    }

    /**
     * Retrieves the fractional part (between 0 and 1) of the given value.
     * 
     * @param msec Value to take the fractional part of.
     * @return A value between 0 and 1.
     */
    public static double dayFraction(long msec) {
        double result = dayFraction((double)msec);

        return result;
    }

    /**
     * Estimates the sub-point of the North Ecliptic Pole on the Earth
     * at the given time.
     * 
     * <p> Uses linear functions to estimate the Earth's rotation angle
     * around the sun.
     */
    public static Location getEclipticPole(long msec) {
        Location result = new Location("ecliptic");
        final double yearFraction = (((double)msec / F_DAY_IN_MILLIS) % 365.2504D + 9.2034D) / 365.2504D;
        // Latitude ranges from 66.5607° (when the cosine is ±1) up to 90°.
        result.setLatitude(90D - 23.4393D * Math.abs(Math.cos(TWO_PI * yearFraction)));
        double dayProgress = (msec % F_DAY_IN_MILLIS) / F_DAY_IN_MILLIS;
        // In the first and last quarter of the year the longitude is offset by half a turn.
        if ((yearFraction < 0.25D) || (yearFraction > 0.75D)) {
            result.setLongitude(Utils.normalizeDegrees((0.5D - dayProgress) * 360D));
        } else {
            result.setLongitude(Utils.normalizeDegrees( -dayProgress * 360D));
        }
        
        return result;
    }

    /**
     * Base class for polyhedra drawn with OpenGL ES, optionally texture mapped.
     */
    public static abstract class Polyhedron {
        public FloatBuffer  textureBuffer;
        public int          winding              = GL10.GL_CW;

        protected float     textureScaleX        = 1F;
        protected float     textureScaleY        = 1F;
        protected boolean   mapped               = false;

        /**
         * Texture options.
         * @param textureScale The scale of the texture to be supplied, or zero
         *        or less for no texture mapping.
         */
        Polyhedron(float textureScale) {
            if (textureScale <= 0F) {
                mapped = false;
            } else {
                mapped = true;
                if (textureScale != 1F) {
                    // Horizontal scale is twice the vertical scale
                    textureScaleX = 2F * textureScale;
                    textureScaleY = textureScale;
                }
            }
        }

        public abstract void draw(GL10 gl);
    
        public static final void normalizedCrossProduct(float [] v1, float [] v2, float [] result) {
            result[0] = v1[1]*v2[2] - v1[2]*v2[1];
            result[1] = v1[2]*v2[0] - v1[0]*v2[2];
            result[2] = v1[0]*v2[1] - v1[1]*v2[0];
            normalize3(result);
        }
        
        public static final void normalize3(float [] v) {
            float d = (float)Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
            // A zero-length vector is left unchanged rather than divided by zero.
            if (d != 0.0F) {
                v[0] /= d;
                v[1] /= d;
                v[2] /= d;
            }
        }
    }

}  // AstroCalc
