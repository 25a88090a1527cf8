package name.raltelio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Utility
{
    public enum AbbreviationType
    {
        ABBREV_NONE,
        ABBREV_MINUTES,
        ABBREV_ALL
    }

    final private static AppSettings.DebugFlags debugFlags = AppSettings.debugFlags;

    public static boolean hasAppWidgets(Context context)
    {
        boolean ret;
        // Before JELLY_BEAN_MR2, the app's own device and variant flags decide. Otherwise the
        // answer rests only on the platform feature flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (AppSettings.isWidgetlessDevice || AppSettings.isWidgetlessPlatform || AppSettings.isWidgetlessVariant
                    || (AppSettings.isRestrictedDevice && !AppSettings.restrictedWidgetsAllowed))
                ret = false;
            else
            {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // A missing manager or an empty provider list both count as having no widget
                // support.
                ret = appWidgetManager != null && !appWidgetManager.getInstalledProviders().isEmpty();
            }
        } else
            ret = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS);
        return ret;
    }

    public static boolean hasLiveWallpaper(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER);
    }

    public static boolean isLandscape(Resources resources)
    {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Integer withAlpha(int color, double alpha)
    {
        // alpha is expected in 0..1 and is truncated, so 0.5 gives 127. The original alpha of
        // color is discarded.
        return Color.argb((int)(alpha * 255.0), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static CharSequence formatDate(Calendar date, int style)
    {
        DateFormat format = DateFormat.getDateInstance(style);
        format.setTimeZone(date.getTimeZone());
        return format.format(date.getTime());
    }

    public static int toDateInt(Calendar date)
    {
        // Calendar.MONTH is zero-based, so 1 is added to store months as 1..12.
        return encodeDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    public static int encodeDate(int year, int month, int day)
    {
        // With month 1..12 and day 1..31, the result reads as YYYYMMDD. Comparing these ints then
        // matches calendar order.
        return year * 10000 + month * 100 + day;
    }

    @SuppressLint("DefaultLocale")
    public static String capitalize(String str)
    {
        // Null and empty strings are returned unchanged. Only the first char is uppercased, in the
        // default locale.
        return !TextUtils.isEmpty(str) ? String.valueOf(str.charAt(0)).toUpperCase() + str.substring(1) : str;
    }

    /**
     * The sign of duration is ignored. Minutes are rounded to nearest, so 90,000 ms counts as 2
     * minutes.
     */
    public static String formatDuration(long duration, Resources r, AbbreviationType abbrev, boolean preposition)
    {
        StringBuilder ret = new StringBuilder();
        long dur = Math.abs(duration);
        long totalMinutes = Math.round(dur / 60000.0);
        long totalHours = totalMinutes / 60;
        long totalDays = totalHours / 24;
        // Days and hours are abbreviated only for ABBREV_ALL. ABBREV_MINUTES affects the minutes
        // part alone.
        AbbreviationType forDaysAndHours = abbrev != AbbreviationType.ABBREV_ALL ? AbbreviationType.ABBREV_NONE
                : AbbreviationType.ABBREV_ALL;

        // 90,000,000 ms is 25 hours. From there on, only days and hours are shown. For example,
        // 100,000,000 ms gives 1667 minutes, 27 hours, "1 day, 3 hours".
        if (dur >= 90000000)  // 25 hour threshold for hours and minutes
        {
            appendAbbreviated(ret, (int) totalDays, forDaysAndHours, r, R.string.day_abbrev,
                    preposition ? R.plurals.day_present : R.plurals.day);
            // Whole days are already printed, so only the remaining hours are kept. An exact
            // multiple of 24 hours prints days alone.
            totalHours = totalHours % 24;
        }

        if (totalHours >= 1)
        {
            if (dur >= 90000000)  // 25 hour threshold for hours and minutes
                    ret.append(", ");
            appendAbbreviated(ret, (int) totalHours, forDaysAndHours, r, R.string.hour_abbrev, R.plurals.hour);
        }

        if (dur < 90000000)  // 25 hour threshold for hours and minutes
        {
            long totalMinutes1 = totalMinutes % 60;

            // Zero minutes are still printed when there are no hours, or always in ABBREV_NONE.
            // For example, 3,600,000 ms gives "1 hour, 0 minutes" there.
            if (totalMinutes1 != 0 || 0 == totalHours || AbbreviationType.ABBREV_NONE == abbrev)
            {
                if (totalHours > 0)
                    ret.append(", ");
                // A nonzero duration that rounds to 0 minutes (under 30 s) is shown as "<1"
                // minute, not 0. Exactly 0 prints 0 minutes.
                if (totalMinutes1 == 0 && totalHours == 0 && dur != 0)
                {
                    ret.append('<');
                    appendAbbreviated(ret, 1, abbrev, r, R.string.minute_abbrev, R.plurals.minute);
                } else
                    appendAbbreviated(ret, (int) totalMinutes1, abbrev, r, R.string.minute_abbrev, R.plurals.minute);
            }
        }
        return ret.toString();
    }

    /**
     * The sign is dropped. 125 seconds gives "2 min, 5 s" using the abbreviation resources, and 59
     * gives seconds only.
     */
    public static CharSequence formatDurationShort(long seconds, Resources r)
    {
        StringBuilder ret = new StringBuilder();
        if (seconds < 0)
            seconds *= -1;

        if (seconds >= 60)
            ret.append(seconds / 60)
                    .append(' ')
                    .append(r.getString(R.string.minute_abbrev))
                    .append(", ");

        return ret
                .append(seconds % 60)
                .append(' ')
                .append(r.getString(R.string.second_abbrev));
    }

    private static void appendAbbreviated(StringBuilder builder, int value, AbbreviationType abbrev, Resources r,
                                          int unitsAbbrevId, int unitsPluralId)
    {
        switch (abbrev)
        {
            case ABBREV_ALL:
                // ABBREV_ALL puts no space between the number and unit. ABBREV_MINUTES uses a
                // non-breaking space so the pair never wraps.
                builder.append(value).append(r.getString(unitsAbbrevId));
                break;
            case ABBREV_MINUTES:
                builder.append(value).append('\u00A0').append(r.getString(unitsAbbrevId));
                break;
            default:
                builder.append(r.getQuantityString(unitsPluralId, value, value));
        }
    }

    /**
     * Round a date to the nearest time interval.
     *
     * @param date         The input.
     * @param interval     Interval in seconds
     * @return The rounded value.
     */
    public static long roundToInterval(Date date, long interval)
    {
        // Seconds become milliseconds. With 60 s, a time of 90,500 ms gives round(1.508) = 2, so
        // 120,000.
        interval *= 1000;
        return interval * Math.round((double) date.getTime() / interval);
    }

    /**
     * Round a UTC time to the nearest time interval.
     *
     * @param utc The input.
     * @param interval    Interval in seconds
     * @return The rounded value.
     */
    public static long roundToInterval(long utc, long interval)
    {
        // An interval of 0 divides a double by zero. Math.round then clamps, and multiplying by 0
        // returns 0.
        interval *= 1000;
        return interval * Math.round((double) utc / interval);
    }

    /**
     * Floor a UTC time to the nearest time interval.
     *
     * @param utc The input.
     * @param interval    Interval in seconds
     * @return The floored value.
     */
    public static long floorToInterval(long utc, long interval)
    {
        // Long division truncates toward zero, so negative times move up, not down. An interval of
        // 0 throws ArithmeticException.
        interval *= 1000;
        return interval * (utc / interval);
    }

    /**
     * 728 × 3,600,000 ms = 2,620,800,000.
     */
    public static long PERIOD_MILLIS = 2620800000L;  // 728 hours

    /**
     * Ceiling unless lortho is negative. For lamp 2.3 this gives 3 with lortho 0 and 2 with lortho
     * -1.
     */
    public static int truncate(int lortho, float lamp)
    {
        return (int)(lortho < 0 ? Math.floor(lamp) : Math.ceil(lamp));
    }

    /**
     * Java % keeps the dividend's sign, hence the second step. The result lies in [-π, π], with ±π
     * left as is.
     */
    public static float normalizeRadians(float radians)
    {
        radians %= 2.0f * (float) Math.PI;
        if (Math.abs(radians) > Math.PI)
            radians -= Math.signum(radians) * 2.0 * Math.PI;
        return radians;
    }

    public static double normalizeRadians(double radians)
    {
        radians %= 2.0 * Math.PI;
        if (Math.abs(radians) > Math.PI)
            radians -= Math.signum(radians) * 2.0 * Math.PI;
        return radians;
    }

    /**
     * Result in [-180, 180]. For example, 270 becomes -90 and -190 becomes 170.
     */
    public static double normalizeDegrees(double degrees)
    {
        degrees %= 360.0;
        if (Math.abs(degrees) > 180.0)
            degrees -= Math.signum(degrees) * 360.0;
        return degrees;
    }

    /**
     * Result in [0, 360), so -30 becomes 330.
     */
    public static double normalizeDegreesPositive(double degrees)
    {
        degrees %= 360.0;
        if (degrees < 0.0)
            degrees += 360.0;
        return degrees;
    }

    public static double normalizeRadiansPositive(double radians)
    {
        radians %= 2.0 * Math.PI;
        if (radians < 0.0)
            radians += 2.0 * Math.PI;
        return radians;
    }

    /**
     * Always in [0, 1), also for negatives: -1.25 gives 0.75.
     */
    public static double fractionalPart(double value)
    {
        return value - Math.floor(value);
    }

    /**
     * True exactly when p0 != p1.
     */
    public static boolean xor(boolean p0, boolean p1)
    {
        return (p0 || p1) && (!p0 || !p1);
    }

    public static double roundToDecimals(double num, int decimalPlaces)
    {
        // Math.round(NaN) returns 0, so without this check NaN would come back as 0.
        if (Double.isNaN(num))
            return Double.NaN;

        // Negative decimalPlaces round to tens and beyond. 1234 with -2 gives 1200, and 3.14159
        // with 2 gives 3.14.
        double power = Math.pow(10, decimalPlaces);
        return Math.round(num * power) / power;
    }

    public final static double LOG2 = Math.log(2.0);

    public static double log2(double value)
    {
        // log2(8) is 3 up to rounding. Zero gives -Infinity and negatives give NaN.
        return Math.log(value) / LOG2;
    }


    /**
     * Join a sequence of strings with a delimiter, recursively.
     *
     * @param strings The input strings.
     * @param delim   The delimiter.
     * @return A new string containing the elements in {@code strings} with
     * {@code delim} between each.
     */
    public static CharSequence join(CharSequence[] strings, CharSequence delim)
    {
        // An empty array throws ArrayIndexOutOfBoundsException. A single element is returned as
        // the same object. Each level copies the rest of the array, so depth and copying grow with
        // length.
        return strings.length == 1 ? strings[0] :
                new StringBuilder(strings[0])
                        .append(delim)
                        .append(join(Arrays.copyOfRange(strings, 1, strings.length), delim));
    }

    /**
     * Join an array of strings with a character delimiter.
     *
     * @param strings   The strings.
     * @param delimiter The delimiter between each.
     * @return A string like {@code string0 + delim + string1 ...}
     */
    public static String join(CharSequence[] strings, char delimiter)
    {
        return join(strings, String.valueOf(delimiter)).toString();
    }


    /**
     * <p>
     * A Handler that keeps only a weak reference to its context, and passes each message together with that
     * context to an abstract method while the context is still reachable.
     *
     * <p>The timing of the automatic clearing of weak references is not deterministic.
     *
     * @param <MyContext> The {@link Context} or {@link Activity} class to keep a weak reference to.
     */
    @Deprecated
    public abstract static class WeakContextHandler<MyContext> extends Handler
    {
        public WeakContextHandler(MyContext context)
        {
            // Holding only a weak reference lets the context be collected while messages are still
            // queued.
            contextRef = new WeakReference<>(context);
        }

        protected boolean shouldHandle() { return true; }

        @Override
        public void handleMessage(Message msg)
        {
            MyContext context = contextRef.get();
            if (null == context)
            {
                if (debugFlags.enabled)
                    Log.i("Utility", "Bailing out of handleMessage for " + getClass().getName());
            } else
                try
                {
                    // Subclasses can override shouldHandle to drop messages without touching
                    // handle.
                    if (shouldHandle())
                        handle(context, msg);
                }
                catch (NullPointerException e)
                {
                    // An NPE from handle is rethrown only when debug flags are on. Otherwise it is
                    // swallowed.
                    if (debugFlags.enabled)
                    {
                        Log.i("Utility", "NPE in of handleMessage for " + getClass().getName());
                        if (context != null)
                            throw e;
                    }
                }
        }

        final WeakReference<MyContext> contextRef;

        protected abstract void handle(MyContext context, Message msg);
    }

    /**
     * Run AsyncTask style work and progress callbacks in a background thread.
     *
     * <p>Runs these methods:</p>
     * <ul>
     *     <li> onPreExecute (use a constructor or an override)</li>
     *     <li> doInBackground</li>
     *     <li> onProgressUpdate</li>
     *     <li> onPostExecute</li>
     * </ul>
     *
     * @param <Params> The type of the parameters sent to the task upon execution.
     * @param <Progress> The type of the progress units published during the background computation.
     * @param <Result> The type of the result of the background computation.
     */
    @Deprecated
    abstract public static class BackgroundTask<Params, Progress, Result> implements Runnable
    {
        /**
         * Create a BackgroundTask. The constructor will set it up for work on a new thread.
         *
         * @param activity The host, as a calling convenience. Callbacks run on a background thread if this goes out of
         *                 scope before the thread completes.
         */
        public BackgroundTask(Activity activity)
        {
            this.activity = activity;
            // The thread is only created here. execute starts it, and a second execute throws
            // IllegalThreadStateException.
            worker = new Thread(this);
        }

        /**
         * Whether the task has been cancelled.
         */
        private volatile boolean cancelled = false;

        /**
         * The background worker thread.
         */
        private Thread worker;

        /**
         * The activity hosting this task, as a calling convenience.
         * Callbacks run on a background thread if this goes out of scope before the thread completes.
         */
        protected Activity activity;

        /**
         * The result of the most recent invocation.
         */
        private Result result;

        /**
         * This task's parameters.
         */
        private Params[] params;

        /**
         * A runnable for onProgressUpdate.
         */
        private class ProgressPoster implements Runnable
        {
            Progress[] values;

            public ProgressPoster(Progress... data)
            {
                this.values = data;
                // Each update posts itself on construction. Without an activity, every update gets
                // its own thread, so their order is not guaranteed.
                Activity host = activity;
                if (host != null)   /* It might have gone out of scope */
                    host.runOnUiThread(this);
                else
                    new Thread(this).start();
            }

            @Override
            public void run()
            {
                onProgressUpdate(values);
            }
        }

        /**
         * A runnable for onPostExecute.
         */
        private class ResultPoster implements Runnable
        {
            @Override
            public void run()
            {
                // result is read when this runs on the UI thread, not when it is posted.
                onPostExecute(result);
            }
        }

        /**
         * Start execution.
         *
         * @param params Parameters to pass to doInBackground.
         */
        public void execute(Params... params)
        {
            this.params = params;
            worker.start();
        }

        /**
         * Cancel the task if it is still running.
         *
         * @param mayInterrupt Whether to interrupt the worker thread and drop the activity reference.
         * @return {@code true} if the task was running and has now been cancelled.
         */
        public boolean cancel(boolean mayInterrupt)
        {
            boolean ret;
            // Before execute or after completion the worker is not alive, so this returns false.
            if (cancelled || !worker.isAlive())
                ret = false;
            else
            {
                cancelled = true;
                ret = true;
                // Only an interrupting cancel drops the activity. Later callbacks then run off the
                // UI thread.
                if (mayInterrupt)
                {
                    worker.interrupt();
                    activity = null;
                }
            }

            return ret;
        }

        public boolean isCancelled() { return cancelled; }

        public final void publishProgress(Progress... values)
        {
            if (!cancelled)
                new ProgressPoster(values);
         }

        @Override
        public final void run()
        {
            // doInBackground runs to completion even if cancelled. A cancelled task only skips
            // onPostExecute.
            result = doInBackground(params);
            if (!cancelled)
            {
                // Without an activity, onPostExecute runs on the worker thread itself.
                Activity host = activity;
                if (host == null)
                    onPostExecute(result);
                else
                    host.runOnUiThread(new ResultPoster());
            }
            // Cleared so the finished task no longer holds the activity.
            activity = null;
        }

        /**
         * Execute a task in the background.
         * The override should not invoke onProgressUpdate or onPostExecute, because there's no guarantee that the task
         * will still be ready for it after this value is computed.
         *
         * <p>Note that there is no obligation for the implementation to check {@code isCancelled}().
         * If the task has been cancelled by the time work completes, the result of the computation
         * will be lost and {@link #onPostExecute} won't run.
         *
         * @param params The parameters, passed by execute.
         * @return The result of the computation.
         */
        protected abstract Result doInBackground(Params... params);

        /**
         * Update feedback in the UI. Default implementation is a no-op.
         * Runs on the UI thread when the activity is available, otherwise on a new thread.
         *
         * @param values The progress units.
         */
         protected void onProgressUpdate(Progress... values) { }

        /**
         * Update the UI with the result.
         *
         * @param result The result of the background computation (see doInBackground)
         */
        protected void onPostExecute(Result result) { }
    }
}
