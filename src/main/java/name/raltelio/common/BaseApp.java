/*
 * Application base class that keeps the last installed version code and the first-run time in the
 * default shared preferences, and publishes itself through the static appContext. onCreate calls
 * the subclass hook onFirstRun whenever the stored version code differs from the installed one.
 * Static helpers start an analytics session only when the user preference and the system
 * background-data setting both allow it. Others detect an install on external storage and show a
 * warning dialog, passing the button choice on to a caller's listener.
 */
package name.raltelio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public abstract class BaseApp extends Application {
	private static String TAG = "BaseApp";
	
	public static final boolean DOLOG = false;

	public static BaseApp appContext = null;
	public static boolean analyticsEnabled = true;
	public static String analyticsKey = null;
	public static final int PLATFORM_VERSION = Integer.parseInt(Build.VERSION.SDK);
	public static final boolean IS_EMULATOR = Build.PRODUCT.endsWith("sdk") || Build.PRODUCT.equals("full_x86");
	public static final boolean IS_NOOK = Build.PRODUCT.startsWith("NOOK");
	public static final boolean IS_KINDLE = Build.MODEL.startsWith("Kindle");
	public static final boolean IS_BB = Build.PRODUCT.startsWith("BlackBerry");
	
	/**
	 * 14 * 24 * 60 * 60 is 1,209,600, which fits in an int; multiplying by 1000L widens it to
	 * long, giving 1,209,600,000.
	 */
	public static final long COMMENT_MESSAGE_DELAY = 14 * 24 * 60 * 60 * 1000L; // two weeks in ms
	public static long whenFirstRun;

	
	/**
	 * Opens the package's private default preferences file through the application context, so
	 * every caller, activity or not, reaches the same file; for package com.example.app the file
	 * is com.example.app_preferences.
	 */
	public static SharedPreferences getSharedPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(
						context.getPackageName() + "_preferences",
						MODE_PRIVATE);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		synchronized (this) {
			appContext = this;
			
			SharedPreferences settings = getSharedPrefs(this);
		
			try {
				PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				int previousVersion = settings.getInt("previous_app_version", 0);
				// A fresh install reads 0, so onFirstRun(0) runs, while an upgrade passes the
				// older code. The new code is committed only after onFirstRun returns, so a hook
				// that throws runs again on the next launch.
				if(previousVersion != pkgInfo.versionCode) {
					onFirstRun(previousVersion);
					settings.edit()
							.putInt("previous_app_version", pkgInfo.versionCode)
							.commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			whenFirstRun = settings.getLong("first_run", 0);
			// 0 means no timestamp has been stored yet; the current time is saved once and reused
			// on later launches.
			if(whenFirstRun == 0) {
				whenFirstRun = System.currentTimeMillis();
				settings.edit().putLong("first_run", whenFirstRun).commit();
			}
		}
	}
	
	/**
	 * Changes only the in-memory field; the stored first_run value is untouched, so the next
	 * onCreate loads the original timestamp again.
	 */
	public void resetCommentCounter() {
		whenFirstRun = System.currentTimeMillis();
	}
		
	protected abstract void onFirstRun(int previousVersion);

	@Override
	public void onTerminate() {
	}
	
	/*
	 * analytics.  Always use this rather than calling Flurry directly.
	 */
	public static void initAnalytics(Context context, SharedPreferences settings) {
		context = context.getApplicationContext();
		SharedPreferences preferences = settings == null ? getSharedPrefs(context) : settings;
		
        ConnectivityManager connMgr =
            (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        Resources resources = context.getResources();
        // Enabled only if the analytics preference (its default comes from a boolean resource) is
        // on, a ConnectivityManager exists and background data is allowed; otherwise the flag
        // stays false and no session starts. analyticsKey is passed as it is, so it needs
        // assigning before this call.
        analyticsEnabled = preferences.getBoolean("analytics", 
        			resources.getBoolean(R.bool.pref_analytics_default)) &&
        	connMgr != null && connMgr.getBackgroundDataSetting();
        if(analyticsEnabled) {
   			FlurryAgent.setLogEnabled(DOLOG);
       		FlurryAgent.onStartSession(context, analyticsKey);
        }
	}
	
	/* determine if the application is installed on external storage */
	public static boolean isAppOnSD(Context context) {
		boolean onSD = false;
		String pkgName = context.getPackageName();
		PackageManager pkgMgr = context.getPackageManager();
		try {
			ApplicationInfo appInfo = pkgMgr.getApplicationInfo(pkgName, 0);
  			int flags = appInfo.flags;
			if((flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
				onSD = true;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore: hope for best
		}
		
		return onSD;
	}
	
	/* 
	 * Displays warning if installed on SD card.
	 * Return true if the warning dialog is shown.
	 */
	public static boolean showWidgetWarning(final Activity context, 
					int wrapperStyle, boolean alwaysShow, final DialogInterface.OnClickListener callback) {
		final String pkgName = context.getPackageName();
		boolean warningShown = false;
		
		SharedPreferences settings = getSharedPrefs(context);
		SharedPreferences.Editor editor = settings.edit();

		/* Check if on SD card */
		if(!isAppOnSD(context)) {
			// Clearing the flag while the app is on internal storage means a later move to
			// external storage shows the warning again.
			editor.putBoolean("sd_warning_shown", false);
		} else {
			Log.i(TAG, context.getString(R.string.app_name) + " installed to external storage");
			// The warning shows when alwaysShow forces it or when it has not been shown yet; the
			// flag is set true before the dialog is built, and the editor is saved at the end on
			// every path.
			if(alwaysShow || !settings.getBoolean("sd_warning_shown", false)) {
				editor.putBoolean("sd_warning_shown", warningShown = true);
				
				/* Build warning dialog */
				Resources resources = context.getResources();
 				String msg = resources.getString(R.string.sd_warning_text, 
 						Utility.capitalize(resources.getString(R.string.app_name)), 
 						resources.getString(R.string.sd_disabled_features));
				AlertDialog.Builder builder;
				// A wrapperStyle of 0 uses the activity's own theme; any other value wraps the
				// activity in that style.
				if(wrapperStyle != 0) {
					ContextThemeWrapper widget = new ContextThemeWrapper(context, wrapperStyle);
					builder = new AlertDialog.Builder(widget);
				} else {
					builder = new AlertDialog.Builder(context);
				}
						
				builder.setTitle(R.string.warning)
					.setMessage(msg)
					.setPositiveButton(R.string.sd_warning_settings, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which) {
							Intent settingsLaunch = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							settingsLaunch.setData(Uri.parse("package:" + pkgName));
							// If starting the application-details settings screen throws, a toast
							// appears instead; either way the dialog is dismissed and the callback
							// still fires with the same button.
							try {
								context.startActivity(settingsLaunch);
							} catch(Exception e) {
								Toast.makeText(context, R.string.no_settings, Toast.LENGTH_LONG).show();
							}
							dialog.dismiss();
							if(callback != null)
								callback.onClick(dialog, which);
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(callback != null)
								callback.onClick(dialog, which);
						}
					});
				
				if(PLATFORM_VERSION < 11) builder.setIcon(R.drawable.ic_dialog_alert);
				builder.show();
			}
		}
		SharedPreferencesCompat.apply(editor);
		
		return warningShown;
	}
}
