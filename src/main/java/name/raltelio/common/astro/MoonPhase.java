/*
 * Computes the moon's phase for an instant and derives from it text descriptions, the illuminated
 * fraction, special names such as eclipses, blue moons and supermoons, shaded moon bitmaps and the
 * tilt of the lit limb. A MoonPhase instance fixes its phase fraction and an
 * AstroCalc.MoonPosition at construction; the describing, shading and orientation methods all read
 * that phase, and getOrientation reuses the stored position when asked about the same place.
 * Static helpers work without an instance: findPhaseTime builds successive instances that converge
 * on a target fraction, and apsisTime evaluates sine series for apogee or perigee times.
 * ensurePhasesLoaded fills an SQLite table of phase times from per-year text assets, under the
 * class lock that also guards the shared lookup maps and the set of years already loaded.
 */
package name.raltelio.common.astro;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.R;
import name.raltelio.common.Utils;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.graphics.ShadowGraphics;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Lunar phase models
 *
 */
public class MoonPhase {
    /**
     * Logging switch read by the constructor; verbose output is written only when settings.enabled
     * is true.
     */
    private static final BaseApplication.LoggingConfig settings = BaseApplication.loggingConfig;
    /**
     * The length of the synodic month, in milliseconds
     */
    @SuppressWarnings("PointlessArithmeticExpression") public long synodicMonth = 29L * 24 * 60 * 60 * 1000 + 12 * 60L * 60 * 1000
            + 44 * 60 * 1000 + 2876;
    /**
     * Start column of each phase's field within a line of a phases asset; filled on first use
     * inside ensurePhasesLoaded under the class lock and read by insertPhaseRow.
     */
    private static  Map<String,Integer> phaseOffsets = new HashMap<>(4,1.0f);
    /**
     * Maps three-letter English month abbreviations to Calendar month numbers, with Jan as 0;
     * filled alongside phaseOffsets.
     */
    private static Map<String,Integer> monthIndices = new HashMap<>(12,1.0f);

    public static long lastComputed;

    /**
     * Position computed for the constructor's location, which may be null; getOrientation reuses
     * it only when asked about a matching location.
     */
    private AstroCalc.MoonPosition moonPosition;

    static {
        new DateTime(2009, 1, 26, 7, 55, DateTimeZone.UTC).getMillis();
    }

    /**
     * Output shapes for describePhase: percentage only, phase name only, or the two combined in
     * different layouts.
     */
    public enum PhaseDescriptionType {TEXT_ONLY, TEXT_AND_PERCENTAGE, JUST_PERCENTAGE, PRECISE_PERCENTAGE, FULL_PERCENTAGE,
        FULL_SENTENCE, MULTI_LINE}

    /**
     * Selects which series apsisTime evaluates and how it steps the month count K.
     */
    public enum OrbitalLimitType {APOGEE, PERIGEE}

    /**
     * Holds string resource ids in the order found: eclipse kind, then blue or black moon, then
     * supermoon. eclipse stays null unless a full moon's search found one.
     */
    public static class SpecialNames extends ArrayList<Integer> {
        public SolarEclipse eclipse = null;
        public SpecialNames() {
            super();
        }
    }

    public MoonPhase(long whenMillis) {
        this( whenMillis, null);
    }
    /**
     * Both bodies' positions are computed for whenMillis, and time is final, so each instance
     * stays tied to one instant.
     */
    public MoonPhase( long whenMillis, Location where) {
        AstroCalc.SunPosition sun;

        if (settings.enabled) {
            Log.v("MoonPhase", "MoonPhase constructor: " + "when = " + new Date(whenMillis) + ", where = " + where);
        }

        this.time = whenMillis;
        moonPosition = new AstroCalc.MoonPosition(whenMillis, where);
        sun = new AstroCalc.SunPosition(whenMillis, null);
        // noinspection UnusedAssignment
        double cosElong = Math.acos(Math.cos(moonPosition.lonEcl-sun.lonEcl)
                * Math.cos(moonPosition.latEcl));
        // Difference of the two bodies' ecliptic longitudes as a fraction of a full turn; where
        // reaches only the moon.
        phase = Utils.positiveRadians(moonPosition.lonEcl-sun.lonEcl)/(2D*Math.PI);
    }

    /**
     * Returns the number of whole synodic months from a fixed reference time to the given time,
     * plus the given fraction rounded to the nearest quarter
     * @param time the time to number
     * @param fraction fraction of the period (0-1)
     * @return floating point number
     */
    public static float phaseNumber(long time, float fraction) {
        // Whole synodic months since the reference instant; the divisor equals synodicMonth plus a
        // fraction of a millisecond, and floor makes times before the reference give negative
        // counts.
        double fullPeriods = Math.floor((time - 947182440346L) / 2551442876.8992D);
        // Rounds to the nearest quarter: fraction 0.3 gives round(1.2) = 1, so 0.25, and 0.6 gives
        // round(2.4) = 2, so 0.5; ten whole months plus 0.6 therefore returns 10.5.
        double quarterRounded = Math.round(fraction * 4f);
        return (float) (fullPeriods + (quarterRounded / 4d));
    }

    /**
     * Fraction of the cycle, 0 when the two ecliptic longitudes match and 0.5 when they differ by
     * half a turn; public and mutable, and findPhaseTime shifts it below zero on its own
     * instances.
     */
    public double phase;  // in period
    /**
     * Instant in epoch milliseconds that this phase was computed for.
     */
    public final long time;

    public String describe(Context context, PhaseDescriptionType type) {
        return describePhase(context, this.phase, type);
    }

    /* Describe the Lunar phase with a text string */
    public static String describePhase(Context context, double phase, PhaseDescriptionType type) {
        // Java's % keeps the sign of the dividend, so 1.25 becomes 0.25 but -0.25 stays -0.25,
        // which the relPhase < 0.5 tests below read as the waxing half.
        double relPhase = phase % 1;
        StringBuilder result = null;
        double illuminatedFraction = illuminatedFraction(relPhase);

        // PRECISE_PERCENTAGE formats the unrounded percent and the other types except TEXT_ONLY a
        // rounded integer; TEXT_ONLY leaves percentage null, and the default branch, which only
        // TEXT_ONLY reaches, never reads it.
        String percentage = (type == PhaseDescriptionType.PRECISE_PERCENTAGE)
                ? context.getString(R.string.percent_illuminated_precise, 100d * illuminatedFraction)
                : (type != PhaseDescriptionType.TEXT_ONLY ? context.getString(R.string.percent_illuminated,
                Math.round( 100d * illuminatedFraction)) : null );
        switch (type) {
            case JUST_PERCENTAGE:
            case PRECISE_PERCENTAGE:
                // The two percentage-only types return here and skip the phase name entirely.
                return new StringBuilder(percentage).append(' ').append(context.getString(R.string.illuminated)).toString();
        // Opens a parenthesis that the closing append after the phase name balances.
        case TEXT_AND_PERCENTAGE:
            result = new StringBuilder(percentage);
            result.append(' ');
            result.append(context.getString(R.string.illuminated));
            result.append(" (");
            break;
        case FULL_SENTENCE:
        case MULTI_LINE:
        case FULL_PERCENTAGE:
            // FULL_PERCENTAGE stops at this sentence; the other two add the name in parentheses,
            // MULTI_LINE after a line break.
            result = new StringBuilder(context.getString(R.string.phase_sentence, percentage));
            if (type == PhaseDescriptionType.MULTI_LINE) {
                result.append("\n");
            }
            if (type != PhaseDescriptionType.FULL_PERCENTAGE) {
                result.append(" (");
            }
            break;
        default:
            result = new StringBuilder();
            break;
        }
        // Bands on illumination: below 0.005 new, below 0.485 crescent, below 0.515 quarter, below
        // 0.995 gibbous, otherwise full; relPhase below 0.5 picks the waxing name. For phase 0.25
        // the fraction is exactly 0.5, which gives first quarter.
        if (type != PhaseDescriptionType.FULL_PERCENTAGE) {
            if (isNearNew(illuminatedFraction)) {
                result.append((context.getString(R.string.new_moon)));
            } else if (illuminatedFraction < 0.485) {
                if (relPhase < 0.5) {
                    result.append((context.getString(R.string.waxing_crescent)));
                } else {
                    result.append((context.getString(R.string.waning_crescent)));
                }
            } else if (illuminatedFraction < 0.515) {
                if (relPhase < 0.5) {
                    result.append((context.getString(R.string.first_quarter)));
                } else {
                    result.append((context.getString(R.string.last_quarter)));
                }
            } else if (illuminatedFraction < 0.995) {
                if (relPhase < 0.5) {
                    result.append((context.getString(R.string.waxing_gibbous)));
                } else {
                    result.append((context.getString(R.string.waning_gibbous)));
                }
            } else {
                result.append((context.getString(R.string.full_moon)));
            }
            // Every type that reaches this point opened a parenthesis except TEXT_ONLY, so only it
            // goes without the closing one.
            if (type != PhaseDescriptionType.TEXT_ONLY) {
                result.append(')');
            }
        }
        return result.toString();
    }

    public static boolean isNearNew(double illuminatedFraction) {
        // Same new-moon cutoff that describePhase applies before it names a crescent.
        return illuminatedFraction < 0.005f;
    }

    /**
     * Illuminated fraction of this instance's phase, narrowed to float.
     */
    public float getFraction() {
        return (float)illuminatedFraction(this.phase);
    }

    public static double illuminatedFraction(double phase) {
        // Convert phase in [0..1] to the illuminated fraction (0-1).
        double result;
        // Phase 0 gives turns 1 and cos π = -1, so 0; phase 0.5 gives turns 0 and a result of 1;
        // phase 0.25 gives 0.5. Cosine is even, so abs leaves the value unchanged and 0.75 also
        // gives 0.5.
        double turns = (0.5D - phase) * 2;
        result = (Math.cos(Math.abs(turns * Math.PI)) + 1D) / 2;
        return result;
    }

    @Override @SuppressLint("DefaultLocale") public String toString() {
        // Rounds the illuminated percent to a whole number and prints time in the %tc date form of
        // the default locale.
        return String.format("%1.0f%% full at %tc", 100 * illuminatedFraction(this.phase), time);
    }

    public SpecialNames getSpecialNames(Context context, int flags) {
        SpecialNames result = new SpecialNames();
        // Same full and new cutoffs as describePhase, so names are looked for only within 0.005 of
        // full or zero illumination.
        boolean fullMoon = illuminatedFraction(this.phase) > 0.995;
        boolean newMoon = illuminatedFraction(this.phase) < 0.005;
        AstroCalc.MoonPosition moon = null;

        if (fullMoon) {
            // moon is created only for a full moon; the supermoon test reads it behind the fullMoon
            // check, whose short-circuit keeps it from being null there.
            moon = new AstroCalc.MoonPosition(this.time, null);
            // flag 2 is handed on to the eclipse search
            result.eclipse = SolarEclipse.findEclipse(this, (flags & 2) > 0);
            // The eclipse kind is decided at the eclipse's own time, not this instance's time:
            // total first, then partial, otherwise penumbral.
            if (result.eclipse != null) {
                if (result.eclipse.isTotal(result.eclipse.timeMillis)) {
                    result.add(R.string.total_lunar_eclipse);
                } else if (result.eclipse.isPartial(result.eclipse.timeMillis)) {
                    result.add(R.string.partial_lunar_eclipse);
                } else {
                    result.add(R.string.penumbral_lunar_eclipse);
                }
                // flag 1: stop at the first name found
                if ((flags & 1) > 0) return result;
            }
        }

        /* Check for a second full (or new) moon within the same calendar month */

        Calendar cal = Calendar.getInstance();
        // This Calendar uses the default time zone to decide the month, unlike the UTC calendars
        // used for the phase table.
        cal.setTimeInMillis(this.time);
        int monthNow = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        
        // Only late dates can follow an earlier phase of the same kind in the same month; stepping
        // back 20 days from day 26 lands on day 6, and from day 31 on day 11, both still in this
        // month.
        if (day > 25) {
            // 20 days earlier
            MoonPhase found = new MoonPhase(this.time - 20L * 24 * 60 * 60 * 1000);
            MoonPhaseEvent next = new MoonPhaseEvent(context, found,-1);
            cal.setTimeInMillis(next.getEventTime());
            // The event found from the earlier instance counts only if it falls in this calendar
            // month and its fraction is 0.5 for a full moon or 0 for a new one.
            if (monthNow == cal.get(Calendar.MONTH) 
                    && ((fullMoon && next.getPhaseFraction()==0.5F)
                            || (newMoon && next.getPhaseFraction()==0F))) {
                result.add(fullMoon ? R.string.blue_moon : R.string.black_moon);
                if ((flags & 1) > 0) return result;	
            }
        }

        // check for Super Moon: full, and nearer than 361,000 km (6371 km per distance unit)
        if (fullMoon && moon.r * 6371.0 < 361000.0) result.add(R.string.supermoon);

        return result;
    }

    /* Compute the time of the moon's apogee or perigee */

    public static long apsisTime(MoonPhase.OrbitalLimitType type, Calendar when) {
        double epoch = 1999.97;
        // Fractional year read in the Calendar's own time zone: year 2000 with DAY_OF_YEAR 183
        // gives about 2000.501.
        float year = when.get(Calendar.YEAR) + when.get(Calendar.DAY_OF_YEAR) / 365f;
        double t, t2, t3, t4;

        // K: number of anomalistic months since the epoch
        double K;
        // For 2000.501, (2000.501 - 1999.97) × 13.2555 ≈ 7.04, so a perigee uses K = 7 and an
        // apogee K = 7.5.
        K =  (year - epoch) * 13.2555D;
        if (type == OrbitalLimitType.APOGEE)
            K = Math.floor(K) + 0.5D; // Apogees occur at half-step
        else K = Math.round(K);
        // T is measured in Julian centuries from the epoch.
        t = K / 1325.55D; t2=t*t; t3=t2*t; t4=t3*t;
        // Mean Julian Ephemeris Day of the chosen apsis; the periodic terms below are added to it
        // in days.
        double Julian = 27.55454989D*K + 2451534.6698D - 0.0006691D*t2 - 0.000001098D*t3
                + 0.0000000052D * t4;

        double peri = 27.1577721D * K + 347.3477D
                - 0.000813D*t2 - 0.000001D*t3;
        double anom = K * 364.5287911D + 316.6109D - t2 * 0.0125053D - t3 * 0.0000148D;
        double p = 335.9106046D * K + 171.9179D
                - 0.0100383D * t2 - 0.00001156D * t3 + t4 * 0.000000055D;
        // Only p goes through Utils.positiveDegrees; peri and anom are converted as they stand,
        // and the sine terms are unchanged by whole turns.
        double M = Math.toRadians(Utils.positiveDegrees(p));

        double P = Math.toRadians(peri);
        double A = Math.toRadians(anom);


        double Jde;

        // apogee
        if (type == OrbitalLimitType.APOGEE) {
            // Each term is a sine of an integer combination of M, P and A, scaled in days; two
            // coefficients shrink slightly as t grows.
            Jde = Julian + (
                    0.4392D * Math.sin(2 * M)
                    + 0.0684D * Math.sin(4 * M)
                    + (0.0456D - 0.00011D * t) * Math.sin(P)
                    + (0.0426D - 0.00011D * t) * Math.sin(2 * M - P)
                    + 0.0212D * Math.sin(2 * A)
                    - 0.0189D * Math.sin(M)
                    + 0.0144D * Math.sin(6 * M)
                    + 0.0113D * Math.sin(4 * M - P)
                    + 0.0047D * Math.sin(2 * M + 2 * A)
                    + 0.0036D * Math.sin(M + P)
                    + 0.0035D * Math.sin(8 * M)
                    + 0.0034D * Math.sin(6 * M - P)
                    - 0.0034D * Math.sin(2 * M - 2 * A)
                    + 0.0022D * Math.sin(2 * M - 2 * P)
                    - 0.0017D * Math.sin(3 * M)
                    + 0.0013D * Math.sin(4 * M + 2 * A)
                    + 0.0011D * Math.sin(8 * M - P)
                    + 0.0010D * Math.sin(4 * M - 2 * P)
                    + 0.0009D * Math.sin(10 * M)
                    + 0.0007D * Math.sin(3 * M + P)
                    + 0.0006D * Math.sin(2 * P)
                    + 0.0005D * Math.sin(2 * M + P)
                    + 0.0005D * Math.sin(2 * M + 2 * P)
                    + 0.0004D * Math.sin(6 * M + 2 * A)
                    + 0.0004D * Math.sin(6 * M - 2 * P)
                    + 0.0004D * Math.sin(10 * M - P)
                    - 0.0004D * Math.sin(5 * M)
                    - 0.0004D * Math.sin(4 * M - 2 * A)
                    + 0.0003D * Math.sin(2 * A + P)
                    + 0.0003D * Math.sin(12 * M)
                    + 0.0003D * Math.sin(2 * M + 2 * A - P)
                    - 0.0003D * Math.sin(M - P)
            );
        }
        // perigee
        else {
            // Perigee series, larger in amplitude than the apogee one: its leading term alone
            // moves the result by up to 1.6769 days.
            Jde = Julian + (
                    -1.6769D * Math.sin(2 * M)
                    + 0.4589D * Math.sin(4 * M)
                    - 0.1856D * Math.sin(6 * M)
                    + 0.0883D * Math.sin(8 * M)
                    - (0.0773D - 0.00019D * t) * Math.sin(2 * M - P)
                    + (0.0502D - 0.00013D * t) * Math.sin(P)
                    - 0.0460D * Math.sin(10 * M)
                    + (0.0422D - 0.00011D * t) * Math.sin(4 * M - P)
                    - 0.0256D * Math.sin(6 * M - P)
                    + 0.0253D * Math.sin(12 * M)
                    + 0.0237D * Math.sin(M)
                    + 0.0162D * Math.sin(8 * M - P)
                    - 0.0145D * Math.sin(14 * M)
                    + 0.0129D * Math.sin(2 * A)
                    - 0.0112D * Math.sin(3 * M)
                    - 0.0104D * Math.sin(10 * M - P)
                    + 0.0086D * Math.sin(16 * M)
                    + 0.0069D * Math.sin(12 * M - P)
                    + 0.0066D * Math.sin(5 * M)
                    - 0.0053D * Math.sin(2 * M + 2 * A)
                    - 0.0052D * Math.sin(18 * M)
                    - 0.0046D * Math.sin(14 * M - P)
                    - 0.0041D * Math.sin(7 * M)
                    + 0.0040D * Math.sin(2 * M + P)
                    + 0.0032D * Math.sin(20 * M)
                    - 0.0032D * Math.sin(M + P)
                    + 0.0031D * Math.sin(16 * M - P)
                    - 0.0029D * Math.sin(4 * M + P)
                    + 0.0027D * Math.sin(9 * M)
                    + 0.0027D * Math.sin(4 * M + 2 * A)
                    - 0.0027D * Math.sin(2 * M - 2 * P)
                    + 0.0024D * Math.sin(4 * M - 2 * P)
                    - 0.0021D * Math.sin(6 * M - 2 * P)
                    - 0.0021D * Math.sin(22 * M)
                    - 0.0021D * Math.sin(18 * M - P)
                    + 0.0019D * Math.sin(6 * M + P)
                    - 0.0018D * Math.sin(11 * M)
                    - 0.0014D * Math.sin(8 * M + P)
                    - 0.0014D * Math.sin(4 * M - 2 * A)
                    - 0.0014D * Math.sin(6 * M + 2 * A)
                    + 0.0014D * Math.sin(3 * M + P)
                    - 0.0014D * Math.sin(5 * M + P)
                    + 0.0013D * Math.sin(13 * M)
                    + 0.0013D * Math.sin(20 * M - P)
                    + 0.0011D * Math.sin(3 * M + 2 * P)
                    - 0.0011D * Math.sin(4 * M + 2 * A - 2 * P)
                    - 0.0010D * Math.sin(M + 2 * P)
                    - 0.0009D * Math.sin(22 * M - P)
                    - 0.0008D * Math.sin(4 * A)
                    + 0.0008D * Math.sin(6 * M - 2 * A)
                    + 0.0008D * Math.sin(2 * M - 2 * A + P)
                    + 0.0007D * Math.sin(2 * P)
                    + 0.0007D * Math.sin(2 * A - P)
                    + 0.0007D * Math.sin(2 * M + 4 * A)
                    - 0.0006D * Math.sin(2 * A - 2 * P)
                    - 0.0006D * Math.sin(2 * M - 2 * A + 2 * P)
                    + 0.0006D * Math.sin(24 * M)
                    + 0.0005D * Math.sin(4 * M - 4 * A)
                    + 0.0005D * Math.sin(2 * M + 2 * P)
                    - 0.0004D * Math.sin(M - P)
            );
        }
        // Converts the Julian Day to epoch milliseconds through AstroCalc.jdToMSec.
        return AstroCalc.jdToMSec(Jde);
    }

    /*
     * Finds the time near hintMs at which the moon reaches the given phase fraction,
     * by successive approximation.
     */
    public static long findPhaseTime(float fraction, long hintMs) {
        // Previous estimate, kept so that later steps use the phase slope between two estimates
        // instead of the mean rate.
        MoonPhase prev0 = null;
        long result;
        // Starts at MAX_VALUE so the first step is taken; each later step must be smaller in
        // magnitude than the one before it.
        double lastAdjustment = Double.MAX_VALUE;
        int iterations = 0;

        MoonPhase mp = new MoonPhase(hintMs);

        while (true) {
            // For a new moon, a phase past 0.5 is shifted by -1 so the step heads to the next
            // match: phase 0.9 becomes -0.1 and the step is +0.1 month instead of -0.9.
            if (fraction == 0 && mp.phase > 0.5d)
                mp.phase -= 1d;

            // The first step scales the phase gap by the mean month: from phase 0.2 toward 0.5 it
            // moves 0.3 × 2,551,442,876 ≈ 765,432,863 ms, about 8.86 days. Later steps use the
            // secant through the previous and current estimates, whose phases may already be
            // shifted by the line above.
            double adjustment = prev0 == null
                    ? mp.synodicMonth * (fraction-mp.phase)
                    : (prev0.time-mp.time) * (fraction-mp.phase) / ((prev0.phase-mp.phase));

            // A step that is not smaller than the last, including one of equal size, is not
            // applied, and the current estimate becomes the result.
            if (!(Math.abs(adjustment) >= Math.abs(lastAdjustment))) {
                // Apply adjustment
                MoonPhase tmp = new MoonPhase(mp.time + (long)adjustment);
                iterations++;
                // Iterates while the step is at least 6,000 ms (100 × 60) and fewer than 16 steps
                // have run; otherwise the last step is applied and the loop ends.
                if (Math.abs(adjustment) >= 100d * 60d && iterations < 16) {
                    lastAdjustment = adjustment;
                    prev0 = mp;
                    mp = tmp;
                    continue;
                }
                mp = tmp;
            }
            result = mp.time;
            // An exactly reversed step has the same magnitude as the last, so it can only arrive
            // here through the branch that did not apply it; half of it is then taken off the
            // result.
            if (adjustment == -lastAdjustment)
                result -= (long)adjustment/2;
            // The returned time is 30 seconds after the final estimate.
            result += 30000L;
            return result;
        }
    }

    /**
     * Makes sure moon_phase rows exist for the year containing window and, in January or December,
     * for the neighbouring year; returns false if the database cannot be opened or read, or if a
     * year had no matching asset.
     */
    static boolean ensurePhasesLoaded(Context context, long window) {
        SQLiteDatabase phasesDb = null;
        Cursor phases = null;
        boolean result = true;

        // cache check and init; synchronized static area
        synchronized (MoonPhase.class) {
            PhaseDatabaseHelper openHelper = new PhaseDatabaseHelper(context);

            // Year boundaries follow UTC, the same zone the asset times are parsed in
            // below.
            Calendar cal = Calendar.getInstance(DateTimeZone.UTC.toTimeZone());
            cal.setTimeInMillis(window);

            int year = cal.get(Calendar.YEAR);
            // January also checks the previous year and December the next: a window in January of
            // year Y checks Y-1 and Y.
            int firstMonth = cal.get(Calendar.MONTH) == Calendar.JANUARY ? -1 : 0;
            int lastMonth = cal.get(Calendar.MONTH) == Calendar.DECEMBER ? 1 : 0;

            for (int month = firstMonth; month <= lastMonth; month++) {
                String yearStr = String.valueOf(year+month);

                // Years already recorded in this process skip the database query.
                if (loadedYears.contains(yearStr)) continue;

                // new year
                try {
                    // The database is opened at most once per call, only when some year still
                    // needs checking, and is closed before the normal return.
                    if (phasesDb == null) phasesDb = openHelper.getWritableDatabase();
                } catch (Exception e) {
                    Log.w("MoonPhase", "initPhases: unable to open phase db");
                    return false;
                }

                try {
                    try {
                        // Times are stored as yyyy-MM-dd HH:mm text, so a prefix match on the year
                        // finds any row of that year.
                        phases = phasesDb.rawQuery(
                                "select 1 from moon_phase where occurs_at like ?",
                                new String[]{yearStr + "%"});
                        if (phases.moveToNext()) {
                            // year exists, this is likely case
                            loadedYears.add(yearStr);
                            continue;
                        }
                    } finally {
                        if (phases != null && !phases.isClosed()) phases.close();
                    }
                } catch (Exception e) {
                    // On a failed query the database is closed here, because the return skips the
                    // close at the end.
                    phasesDb.close();
                    Log.w("MoonPhase", "initPhases: unable to select from phase table");
                    return false;
                }

                if (phaseOffsets.isEmpty()) {
                    phaseOffsets.put("new", 4);
                    phaseOffsets.put("first", 20);
                    phaseOffsets.put("full", 36);
                    phaseOffsets.put("last", 52);
                }

                if (monthIndices.isEmpty()) {
                    monthIndices.put("Jan", 0);
                    monthIndices.put("Feb", 1);
                    monthIndices.put("Mar", 2);
                    monthIndices.put("Apr", 3);
                    monthIndices.put("May", 4);
                    monthIndices.put("Jun", 5);
                    monthIndices.put("Jul", 6);
                    monthIndices.put("Aug", 7);
                    monthIndices.put("Sep", 8);
                    monthIndices.put("Oct", 9);
                    monthIndices.put("Nov", 10);
                    monthIndices.put("Dec", 11);
                }

                // open a transaction on the db
                phasesDb.beginTransaction();

                AssetManager assets = context.getAssets();

                try {
                    byte[] buffer;
                    InputStream in;
                    Calendar when = Calendar.getInstance(DateTimeZone.UTC.toTimeZone());
                    // Lists the root of the assets; only names matching the year's pattern are
                    // read.
                    String[] fileNames = assets.list("");
                    // from here on yearStr holds the asset name pattern, which is what gets recorded below
                    yearStr = "^phases_" + yearStr + "\\.txt$";
                    boolean fileFound = false;
                    for (int i = 0; i < fileNames.length; i += 1) {
                        final String phaseNames[] = {"new", "first", "full", "last"};

                        if (fileNames[i].matches(yearStr)) {
                            in = assets.open(fileNames[i]);

                            // The whole asset is read in one call into a buffer sized by
                            // available(); a read of zero or fewer bytes inserts nothing, but the
                            // file still counts as found.
                            buffer = new byte[in.available()];
                            final int bytesRead = in.read(buffer);
                            in.close();
                            if (bytesRead > 0) {
                                // extract year from file's name, e.g. phases_1970.txt
                                when.set(Calendar.YEAR, Integer.valueOf(fileNames[i].substring(7,11)));

                                // create phase events
                                final String[] moonEvents = new String(buffer).split("\n");
                                // Each line is offered to insertPhaseRow once per phase, and each
                                // phase reads its own column range of the line.
                                for (int j = 0; j < moonEvents.length; j += 1) {
                                    for (final String phaseName : phaseNames) {
                                        insertPhaseRow(phasesDb, phaseName, when, moonEvents[j]);
                                    }
                                }
                            }
                            fileFound = true;
                        }
                    }
                    // A missing asset still commits the empty transaction, but the call reports
                    // false.
                    if (!fileFound) result = false;
                    phasesDb.setTransactionSuccessful();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    phasesDb.endTransaction();
                }
                loadedYears.add(yearStr);
            }
            if (phasesDb != null) {
                phasesDb.close();
            }
            return result;
        }
    }

    private static void insertPhaseRow(SQLiteDatabase phasesDb, String phaseName, Calendar when, String line) {
        // Each phase field is 12 characters from its offset: month abbreviation at 0–2, day at
        // 4–5, hour at 7–8, minute at 10–11; short or blank fields are skipped, so a line may hold
        // only some phases.
        int desired = phaseOffsets.get(phaseName);
        if (desired + 12 <= line.length() && !line.substring(desired, desired + 12).trim().equals("")) {
            // The month is read from the unaltered line; an abbreviation absent from monthIndices
            // unboxes null and throws NullPointerException, which the IOException handler does not
            // catch.
            when.set(Calendar.MONTH, monthIndices.get(line.substring(desired, desired + 3)));
            // Spaces become zeros so a space-padded day such as " 5" parses as 05; the separators
            // change too, but no parsed range includes them.
            String text = line.replace(' ', '0');
            // The year comes from the asset name, set by the caller; seconds and milliseconds are
            // left as they were, and the formatter drops them.
            when.set(Calendar.DAY_OF_MONTH, Integer.valueOf(text.substring(desired + 4, desired + 6)));
            when.set(Calendar.HOUR_OF_DAY, Integer.valueOf(text.substring(desired + 7, desired + 9)));
            when.set(Calendar.MINUTE, Integer.valueOf(text.substring(desired + 10, desired + 12)));
            ContentValues values = new ContentValues();
            values.put("phase", phaseName);
            values.put("occurs_at", dateFormat.print(when.getTimeInMillis()));

            // occurs_at is the primary key, so a second phase at the same minute is rejected;
            // SQLiteDatabase.insert reports that by returning -1 instead of throwing.
            phasesDb.insert("moon_phase", "", values);
        }
    }

    /**
     * UTC and a fixed locale keep the stored text in one form, which the year prefix query depends
     * on.
     */
    static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZoneUTC().withLocale(Locale.US);


    /**
     * Positive only in the first and last quarters of the cycle: phase 0 gives 1, 0.125 about
     * 0.71, and 0.25 through 0.75 give 0.
     */
    public static float brightness( double phase) {
        return Math.max(0, (float) Math.cos(phase * 2 * Math.PI));
    }

    /**
     * Entries recorded by ensurePhasesLoaded; shared across calls and touched only inside the
     * class lock.
     */
    static private Set<String> loadedYears = new HashSet<>();

    /**
     * Opens astrocalc.db, whose single table is keyed by occurrence time.
     */
    static class PhaseDatabaseHelper extends SQLiteOpenHelper {
        PhaseDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table moon_phase (" +
                    "phase       char(5) not null," +
                    "occurs_at   char(16) not null," +
                    "primary key (occurs_at)" +
                    ");") ;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it empty.
            Log.w("MoonPhase", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS moon_phase");
            onCreate(db);
        }
    }

    /**
     * Raising this number triggers onUpgrade on the next open, which empties the table.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "astrocalc.db";

    /**
     * Shades the given moon bitmap according to this phase.
     * A size of 0 uses half of the bitmap's larger dimension.
     */
    public Bitmap shadowBitmap(Bitmap moonBitmap, boolean lit, float moonVerticalOffset, float size) {
        // Stays fully opaque unless lit is true.
        int shadowOpacity = 255;
        float dimension = size;
        ShadowGraphics.ShadowGradientType gt = ShadowGraphics.ShadowGradientType.NONE;

        // For a 300 × 200 bitmap a size of 0 becomes 150.
        if (dimension == 0) {
            dimension = Math.max(moonBitmap.getHeight(), moonBitmap.getWidth())/2f;
        }

        if (lit) {
            gt = ShadowGraphics.ShadowGradientType.LIGHT_SIDE;
            float bright = brightness(this.phase);
            // Opacity falls from 255 by up to 25 as brightness rises: phase 0 gives 230, and any
            // phase from 0.25 to 0.75 keeps 255.
            shadowOpacity = (int) (255 - bright * 25);
        }

        // Large shadows request a garbage collection first; System.gc is only a hint to the
        // runtime.
        if (dimension > 150) System.gc();

        return ShadowGraphics.drawSphericalShadow(
                moonBitmap,
                dimension,
                gt,
                ShadowGraphics.ShadowBitmapStyle.FINAL,
                moonVerticalOffset,
                this.phase,
                shadowOpacity);
    }

    @Override
    public Object clone() {
        // Rebuilds from the time alone, so the copy has no observer location and its phase is
        // recomputed rather than copied.
        return new MoonPhase(time);
    }

    @SuppressWarnings("unused")
    public Bitmap drawMoonIcon(float size, Paint p, float moonVerticalOffset) {
        Bitmap resultBitmap;
        Canvas shadowCanvas;

        // Square bitmap 2.1 times the size: size 10 gives 21 × 21, and the disc of radius 10.5
        // fills its width.
        resultBitmap =
                Bitmap.createBitmap((int) Math.ceil((double)size*2.1d),
                        (int) Math.ceil((double)size*2.1d), Bitmap.Config.ARGB_8888);
        // Draw a filled disc
        shadowCanvas = new Canvas(resultBitmap);

        // Changes the caller's Paint style and anti-aliasing, which stay set after return.
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        shadowCanvas.drawCircle(resultBitmap.getWidth() / 2f, resultBitmap.getHeight() / 2f, resultBitmap.getWidth()/2f,
                p);

        // The given size becomes the shadow dimension, and the shadow is unlit, so fully opaque.
        return shadowBitmap(resultBitmap, false, moonVerticalOffset, size);
    }

    /*
     * Compute the angle at which the moon's illuminated limb appears to point,
     * as seen from the given location (or from the preferred hemisphere if none).
     */
    public float getOrientation(Context context, Location where) {
        // Without a location, the hemisphere preference, defaulting to north, picks latitude 0,
        // -30 or 45 at longitude 0; the provider "denied" marks these so that computeOrientation
        // skips its location correction.
        if (where == null) {
            // stand-in location for the hemisphere chosen in the preferences
            String hemisphere = BaseApplication.getPreferences(context).getString("hemisphere", "north");
            switch (hemisphere) {
                case "equator": where = LocationUtils.createLocationWithoutAltitude(0f, 0.0, "denied");
                    break;
                case "south":  where = LocationUtils.createLocationWithoutAltitude(-30f, 0.0, "denied");
                    break;
                case "north":
                default: where = LocationUtils.createLocationWithoutAltitude(45f, 0.0, "denied");
                    break;
            }
        }

        // Reuses the position from construction when the location matches, avoiding a second
        // position computation.
        boolean hit = LocationUtils.isSameLocation(where, this.moonPosition.observerLocation);

        return computeOrientation(context, (hit) ? this.moonPosition : new AstroCalc.MoonPosition(this.time, where));
    }

    public float computeOrientation(Context context, AstroCalc.MoonPosition moonPos) {

        Location where = moonPos.observerLocation;
        // A position without an observer is redone through getOrientation with no location, which
        // supplies the preference-based one.
        if (where == null) return getOrientation(context, null);
        // The negated bright limb angle is then turned by 90 degrees: minus in the northern
        // hemisphere, plus in the southern, unchanged on the equator.
        double lunarAzimuth = -moonPos.brightLimbAngle(this.phase);

        if (where.getLatitude() > 0D) {
            lunarAzimuth -= 90D;
        } else if (where.getLatitude() < 0D) {
            lunarAzimuth += 90D;
        }
        // Only locations without the "denied" provider get the azimuth-dependent correction.
        if (!"denied".equals(where.getProvider())) {
            double correction;
            // correct for spherical trig - the diurnal term of AstroCalc.MoonPosition.rotation,
            // which uses the moon's azimuth q
            if (where.getLatitude() > 0D) {
                // At latitude 45 with an azimuth of π/2 this is -45°; at either pole it is zero.
                // The southern form uses sin(q − π) = −sin q.
                correction = (where.getLatitude() - 90D) *
                        Math.sin(moonPos.azimuth());
            } else {
                // At latitude -45 with an azimuth of 3π/2 this is (45 - 90) × sin(π/2) = -45
                // degrees.
                correction = (-where.getLatitude() - 90D) *
                        Math.sin(moonPos.azimuth() - Math.PI);
            }
            lunarAzimuth += correction;
        }

        // Normalised through Utils.positiveDegrees before narrowing to float.
        return (float) Utils.positiveDegrees(lunarAzimuth);
    }
}
