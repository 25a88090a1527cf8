/*
 * Collects static helpers for strings, numbers, angles, cursors, colors, device capabilities and
 * background work. The cursor readers come in pairs: each OrDefault method calls the matching
 * OrNull method and turns any failure, including unboxing a null, into the default. Device checks
 * read the flags computed by BaseApplication, and WeakHandler reads its shared logging switch
 * through logConfig. BackgroundTask runs doInBackground on one worker thread and posts progress
 * and results to the activity's UI thread while an activity is set.
 */
package name.raltelio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** General utility functions. */
public class Utils {
	
	private static final BaseApplication.LoggingConfig logConfig = BaseApplication.loggingConfig;
	
	/**
	 * Natural log of 2, so log2(8) = ln 8 / ln 2 = 3.
	 */
	public static final double LOG2 = Math.log(2);
	/**
	 * @return A String containing the character with the given code.
	 */
	public static String charFromCode(int code){
		return String.valueOf((char)code);
	}
	@SuppressLint("DefaultLocale")
	public static String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		return String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1);
	}
	public static double log2(double x) {
		return Math.log(x) / LOG2;
	}
	public static double fractionalPart(double x) {
		// Measured from the floor, so negatives give a positive part: -1.25 - (-2) = 0.75.
		return x - Math.floor(x);
	}

	/** @return True if only one of the given values is true, false otherwise. */
	public static boolean xorBoolean(boolean a, boolean b) {
		return (a || b) && !(a && b);
	}

	public static CharSequence joinSequenceArray(CharSequence[] seq, CharSequence join) {
		// Recursion ends at one element; an empty array has no seq[0], so callers must pass at
		// least one.
		if (seq.length == 1) {
			return seq[0];
		}
		// Each level copies the tail, e.g. {"a","b","c"} with "," gives "a" + "," +
		// join({"b","c"}) = "a,b,c".
		return new StringBuilder(seq[0]).append(join).append(joinSequenceArray(Arrays.copyOfRange(seq, 1, seq.length), join));
	}
	
	public static String joinIterable(Iterable<?> iter, CharSequence join) {
		return joinIterator(iter.iterator(), join);
	}
	
	public static String joinIterator(Iterator<?> iter, CharSequence join) {
		if (!iter.hasNext()) {
			return "";
		}
		StringBuilder str = new StringBuilder(iter.next().toString());
		while (iter.hasNext()) {
			str.append(join).append(iter.next().toString());
		}
		return str.toString();
	}
	
	public static String joinCharArray(CharSequence[] seq, char join) {
		return joinSequenceArray(seq, String.valueOf(join)).toString();
	}

	public static float getFloatOrDefault(Cursor c, String column, float defaultValue) {
		try {
			return getFloatOrNull(c, column);
		} catch (Throwable ignored) {}
		return defaultValue;
	}
	public static Float getFloatOrNull(Cursor c, String className) {
		int column = c.getColumnIndex(className);
		if (c.isNull(column)) {
			return null;
		}
		return c.getFloat(column);
	}

	public static int getIntOrDefault(Cursor c, String column, int defaultValue) {
		try {
			return getIntOrNull(c, column);
		} catch (Throwable ignored) {}
		return defaultValue;
	}
	public static Integer getIntOrNull(Cursor c, String columnName) {

		int column = c.getColumnIndex(columnName);
		if (c.isNull(column)) {
			return null;
		}
		return c.getInt(column);
	}
	
	public static Locale getSupportedLocale() {
		Locale def = Locale.getDefault();
		final String defLang = def.getLanguage();

		for(String locale : SupportedLocales.LOCALES) {
			// Only list entries that are a prefix of the language code can match, e.g. "de"
			// matches language "de"; a match returns the full default locale, country included.
			if(defLang.startsWith(locale)) {
				return def;
			}
		}

		return Locale.ENGLISH;
	}

	public static long getLongOrDefault(Cursor c, String column, long defaultValue) {
		try {
			return getLongOrNull(c, column);
		} catch (Throwable ignored) {}
		return defaultValue;
	}
	public static Long getLongOrNull(Cursor c, String column) {
		int columnIndex = c.getColumnIndex(column);
		if (c.isNull(columnIndex)) {
			return null;
		}
		return c.getLong(columnIndex);
	}

	public static String getStringOrNull(Cursor c, String columnName) {
		int column = c.getColumnIndex(columnName);
		if (c.isNull(column)) {
			return null;
		}
		return c.getString(column);
	}
	
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Two hex digits form one byte, high digit first: "0aFF" gives {0x0A, (byte) 0xFF};
			// the string must have even length or charAt(i + 1) throws.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/** XORs each byte with the key's characters, repeating the key as needed. */
	public static String xorDecode(byte[] data, String key) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// The key repeats by index modulo its length, so with a 3-char key, byte 4 uses key
			// char 1; an empty key divides by zero.
			str.append((char) (data[i] ^ key.charAt(i % key.length())));
		}
		return str.toString();
	}

	/** @return The given integer, or defaultValue if the string is not an integer. */
	public static long parseIntOrDefault(String s, int defaultValue) {
		try {
			// Input outside the int range, such as "3000000000", or null throws
			// NumberFormatException and yields defaultValue, even though the return type is long.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double roundToDecimals(double value, int places) {
		if (Double.isNaN(value)) {
			// Without this guard, Math.round(NaN) would return 0 and the NaN would become 0.
			return Double.NaN;
		}
		double factor = Math.pow(10, places);
		// e.g. value 3.14159, places 2: factor 100, round(314.159) = 314, 314 / 100 = 3.14.
		return Math.round(value * factor) / factor;
	}

	/** Floors the value for negative direction, ceils it otherwise. */
	public static int roundTowardSign(int direction, float value) {
		// e.g. 2.3 gives 3 for direction 1 and 2 for direction -1; -2.3 gives -3 for direction -1.
		return (int) (direction < 0 ? Math.floor(value) : Math.ceil(value));
	}

	/** @return The given color with its alpha replaced by the given fraction of 255. */
	public static Integer withAlpha(int color, double alpha) {
		return Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
	}
	
	public static boolean hasAppWidgets(Context context) {
		// From API 18 on, the system feature flag decides; older devices go through the
		// device-family exclusions and then the installed provider list.
		if (Build.VERSION.SDK_INT >= 18) {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS);
		}
		if (BaseApplication.isArcDevice || BaseApplication.isAmazon || BaseApplication.isBlackBerry
				|| BaseApplication.isNook && !BaseApplication.isNookHoneycombPlus) {
			return false;
		}
		AppWidgetManager instance = AppWidgetManager.getInstance(context);
		return instance != null && !instance.getInstalledProviders().isEmpty();
	}

	public static boolean hasLiveWallpaper(Context context) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER)) {
			return false;
		}
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), 0);
		return !list.isEmpty();
	}
	
	/** @return true if www.google.com can be reached, false otherwise. */
	public static boolean isOnline() {
		return isReachable("http://www.google.com");
	}
	
	/**
	 * Opens a blocking connection and closes it without reading a response; a malformed URL or any
	 * IOException gives false.
	 */
	public static boolean isReachable(String urlString) {
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			return false;
		}
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			urlConnection.disconnect();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	
	/**
	 * Long division floor.
	 * @param millis A quantity of milliseconds to floor to the given value.
	 * @param floorInSeconds A quantity of seconds to use as a threshold granularity.
	 * @return A value representing realtime rounded down to the given number of seconds.
	 */
	public static long floorToSeconds(long millis, long floorInSeconds) {
		long floor = floorInSeconds*1000;
		// Integer division truncates toward zero: for millis 125500 and 60 s, 125500 / 60000 = 2,
		// times 60000 = 120000; floorInSeconds must be non-zero.
		return ((millis/floor)*floor);
	}

	/** Like floorToSeconds, but rounds to the nearest multiple. */
	public static long roundToSeconds(long millis, long roundInSeconds) {
		long round = roundInSeconds*1000;
		return round*Math.round((double) millis/round);
	}

	/** The calendar's date as the number YYYYMMDD (e.g. 20240621), which sorts in date order. */
	public static int numericDate(Calendar date) {
		return date.get(Calendar.YEAR) * 10000 + (date.get(Calendar.MONTH) + 1) * 100
				+ date.get(Calendar.DAY_OF_MONTH);
	}

	public static double normalizeDegrees(double degrees) {
		degrees%=360;
		// After % the value lies in (-360, 360); values beyond ±180 shift by one turn, so 270
		// gives -90 and -190 gives 170, while ±180 are kept.
		return (Math.abs(degrees)>180) ? degrees-Math.signum(degrees)*360 : degrees;
	}

	/** Like normalizeDegrees, but accepts and returns floats expressed in radians. */
	public static float normalizeRadiansF(float radians) {
		// Reduces by a float 2π, then corrects by the double 2π, so values beyond π shift by one
		// turn.
		radians%= 6.2831855F;
		if (Math.abs(radians)>Math.PI) {
			radians = (float) (radians-Math.signum(radians)*6.283185307179586);
		}
		return radians;
	}
	public static double normalizeRadians(double radians) {
		radians%= 6.283185307179586;
		return (Math.abs(radians)>Math.PI) ? radians-Math.signum(radians)*6.283185307179586 : radians;
	}
	public static double positiveRadians(double radians) {
		double val = radians%6.283185307179586;
		// Java's % keeps the dividend's sign, so a negative remainder is shifted by one turn into
		// [0, 2π), e.g. -π/2 gives 3π/2.
		return (val<0) ? val+6.283185307179586 : val;
	}
	/** Like 'normalizeDegrees', but never returns a negative value. */
	public static double positiveDegrees(double degrees) {
		double val = degrees%360;
		return (val < 0) ? val+360 : val;
	}

	/**
	 * Handler that holds its target only weakly and skips messages once the target is gone.
	 */
	@Deprecated
	public abstract static class WeakHandler<MyContext> extends Handler {
		/**
		 * A weak reference lets the target be collected while messages are still queued.
		 */
		final WeakReference<MyContext> activityRef;

		public WeakHandler(MyContext activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyContext activity = activityRef.get();
			if (activity == null) {
				if (logConfig.enabled) Log.i("Utility", "Bailing out of handleMessage for " + getClass().getName());
				return;
			}
			try {
				// shouldHandle lets subclasses skip messages while the target is still alive.
				if (shouldHandle()) {
					onMessage(activity, msg);
				}
			} catch (NullPointerException npe) {
				// With logging off, the exception is dropped; with logging on, it is logged and
				// rethrown, since activity is non-null here.
				if (logConfig.enabled) {
					Log.i("Utility", "NPE in of handleMessage for " + getClass().getName());
					if (activity != null) {
						throw npe;
					}
				}
			}
		}
		protected boolean shouldHandle() {return true;}
		abstract protected void onMessage(MyContext activity, Message msg);
	}

	/**
	 * Asynchronous task structure with progress callbacks, similar to Android's AsyncTask.
	 * Operates on a single worker thread.
	 */
	@Deprecated
	public static abstract class BackgroundTask<Params, Progress, Result> implements Runnable {

		private volatile boolean cancelled = false;
		protected Activity activity;
		/**
		 * Created once in the constructor, so execute can start it only once; a second start
		 * throws IllegalThreadStateException.
		 */
		private Thread thread;
		private Params[] params;
		private Result result;
		
		public BackgroundTask(Activity activity) {
			this.activity = activity;
			thread = new Thread(this);
		}

		@SuppressWarnings("unused")
		public boolean cancel(boolean mayInterruptIfRunning) {
			if (cancelled || !thread.isAlive()) return false;

			cancelled = true;
			// Dropping activity releases the reference; the cancelled flag already keeps later
			// progress and the result from being posted.
			if (mayInterruptIfRunning) {
				thread.interrupt();
				activity = null;
			}
			return true;
		}
		
		public void execute(Params... params) {
			this.params = params;
			thread.start();
		}
		
		public boolean isCancelled() {return cancelled;}
		
		private class ProgressRunnable implements Runnable {
			Object[] values;
			
			/**
			 * Dispatches itself on construction: to the UI thread when an activity is set,
			 * otherwise to a new thread of its own.
			 */
			public ProgressRunnable(Progress... values) {

				this.values = values;
				Activity target = activity;
				if (target==null) {
					Thread prThread = new Thread(this);
					prThread.start();
				}
				else {
					target.runOnUiThread(this);
				}
			}
			
			@Override
			public void run() {
				onProgressUpdate((Progress[])values);
			}
		}
		
		public final void publishProgress(Progress... values) {
			if (!cancelled) new ProgressRunnable(values);
		}
		
		private class ResultRunnable implements Runnable {
			
			@Override
			public void run() {
				onPostExecute(result);
			}
		}
	
		@Override
		public final void run() {
			// doInBackground runs to the end even after cancel; only the delivery of its result is
			// skipped.
			result = doInBackground(params);
			
			if (!cancelled) {
				Activity target = activity;
				if (target==null) {
					onPostExecute(result);
				} else {
					target.runOnUiThread(new ResultRunnable());
				}
			}

			// Drops the activity once done, so the finished task holds no reference to it.
			activity = null;
		}
		
		protected abstract Result doInBackground(Params... params);
		protected void onPostExecute(Result result) {}
		protected void onProgressUpdate(Progress... values) {}
	}
}
