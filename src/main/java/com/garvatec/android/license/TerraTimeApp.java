/*
 * Application class holding app-wide static state and helpers. It keeps the chosen time zone and
 * an optional displayed date shared by all screens, and it routes between the globe, map and clock
 * activities. It also clears the cache, refreshes widgets and wallpapers in the background, and
 * handles upgrades. On creation it sets shared globals and, once per install, copies preferences
 * from a trial or lite package signed with the same key. Time zone and displayed date are plain
 * statics, so setTimeZone and the setDisplayed methods change what every later getter returns.
 */
package com.garvatec.android.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvatec.android.widget.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Geo;
import name.raltelio.common.SharedPreferencesCompat;

public class TerraTimeApp extends BaseApp {
    /*
    Static Fields
    */
    public static final boolean DOLOG = false;
    public static final String TAG = "TerraTimeApp";
    public static final String PRO_PACKAGE_NAME = "com.garvatec.android.license";
    public static final String TRIAL_PACKAGE_NAME = "com.garvatec.android";
    public static final String LITE_PACKAGE_NAME = "net.terratime.lite";
    /**
     * Intent actions that let a caller pick the starting screen; setActivity maps each to a mode
     * name.
     */
    public static final String ACTION_MAP_MODE = PRO_PACKAGE_NAME+".action.MAP_MODE";
    public static final String ACTION_CLOCK_MODE = PRO_PACKAGE_NAME+".action.CLOCK_MODE";
    public static final String ACTION_COMPASS_MODE = PRO_PACKAGE_NAME+".action.COMPASS_MODE";
    public static final String ACTION_GLOBE_MODE = PRO_PACKAGE_NAME+".action.GLOBE_MODE";
    /**
     * 50 * 1000 = 50000, installed into Geo.REFRESH_DISTANCE by onCreate.
     */
    public static final int TERRA_REFRESH_DISTANCE = 50 * 1000;
    public static final String SERVER_IMAGE_PATH = "http://cdn.imagery-host.example/clock/imagery/android/";
    /**
     * Screen codes stored under last_activity and switched on by setActivity.
     */
    public static final int ACTIVITY_GLOBE = 0;
    public static final int ACTIVITY_MAP = 1;
    public static final int ACTIVITY_CLOCK = 2;
    public static final char LOCATION_ALWAYS = 'y';
    public static final char LOCATION_MANUAL = 'm';
    public static final char LOCATION_NEVER = 'n';

    public TerraTimeApp() {
        super();
        analyticsKey = "YOUR_ANALYTICS_KEY";
    }

    private static final String ZONE_KEY = "timeZoneID";
    private static TimeZone timeZone = null;		// TimeZone override chosen by user, may differ from phone's default if lat/long not in same zone

    /**
     * Persists the ID synchronously with commit and replaces the cached zone. An unrecognized ID
     * gives GMT, as TimeZone.getTimeZone does.
     */
    public static TimeZone setTimeZone(String newZoneID) {
        final SharedPreferences settings = getSharedPrefs(appContext);
        settings.edit().putString(ZONE_KEY,newZoneID).commit();
        return timeZone = TimeZone.getTimeZone(newZoneID);
    }
    public static TimeZone getTimeZone() {
        // Resolved lazily once; later changes to the device default zone are not picked up until
        // setTimeZone is called.
        if( timeZone == null ) {
            final Geo.NamedLocation here = DeviceLocation.getInstance(appContext);
            // A stored zone is used only when the device location was entered manually. Otherwise
            // the device default is taken, and a manual location with nothing stored also falls
            // back to the default.
            final String manualZoneID = (here != null && here.getProvider().equals("manual"))
                    ? getSharedPrefs(appContext).getString(ZONE_KEY,null) : TimeZone.getDefault().getID();
            timeZone = manualZoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(manualZoneID);
        }
        return timeZone;
    }

    private static Calendar overrideDate = null;			// manually set date = anything not TODAY in displayed timezone

    public static void setDisplayToCurrent() { overrideDate = null; }
    public static boolean isDisplayCurrent() { return overrideDate == null; }
    /**
     * Calendar.set(year, month, day) keeps the current time of day and uses Calendar's zero-based
     * months, so month 0 is January.
     */
    public static void setDisplayedDate(final int year, final int month, final int day) {
        (overrideDate = Calendar.getInstance(getTimeZone())).set(year,month,day);
    }
    public static void setDisplayedTime(final long timeInMillis) {
        // Example: a time 3 minutes from now clears the override, while one 6 minutes away is
        // stored as the override.
        if( Math.abs(timeInMillis - System.currentTimeMillis()) < DateUtils.MINUTE_IN_MILLIS * 5L )
            overrideDate = null;	// within 5 minutes of actual time, treat as current
        else {
            // Always set using current zone
			overrideDate = Calendar.getInstance(getTimeZone());
		overrideDate.setTimeInMillis(timeInMillis);
		}
    }
    public static long getDisplayedTime() {
		// With an override, the result is the override day at the current time of day, because
		// getDisplayedDate copies only the date fields.
		return overrideDate == null ? System.currentTimeMillis() : getDisplayedDate().getTimeInMillis();
		}
    public static Calendar getDisplayedDate() {
        if( overrideDate == null )
            return Calendar.getInstance(getTimeZone());
        else {
            // A fresh calendar is built on each call, so callers can change it without touching
            // overrideDate. Only year, month and day are copied, so hour and minute are those of
            // now in the current zone.
            final Calendar copyCal = Calendar.getInstance(getTimeZone());
            copyCal.set(overrideDate.get(Calendar.YEAR),overrideDate.get(Calendar.MONTH),overrideDate.get(Calendar.DAY_OF_MONTH));
            return copyCal;
        }
    }

    /**
     * An intent action wins; otherwise the default_activity preference decides. Compass mode runs
     * in the clock activity and is told apart by the compass_mode flag written here. An unknown
     * name falls back to the stored last_activity code, and an unknown code lands on the clock
     * activity through the switch default.
     */
    public static void setActivity(final Activity activity, final SharedPreferences settings, final Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        String preferredActivity;
        if (ACTION_GLOBE_MODE.equals(action)) {
            preferredActivity = "globe";
        } else if (ACTION_CLOCK_MODE.equals(action)) {
            preferredActivity = "clock";
        } else if (ACTION_COMPASS_MODE.equals(action)) {
            preferredActivity = "compass";
        } else if (ACTION_MAP_MODE.equals(action)) {
            preferredActivity = "map";

        } else {
            preferredActivity = settings.getString("default_activity", activity.getString(R.string.pref_default_activity_default));
        }
        int newActivity;
        if (preferredActivity.equals("globe")) {
            newActivity = ACTIVITY_GLOBE;
        } else if (preferredActivity.equals("map")) {
            newActivity = ACTIVITY_MAP;
        } else if (preferredActivity.equals("clock")) {
            newActivity = ACTIVITY_CLOCK;
            SharedPreferencesCompat.apply(settings.edit().putBoolean("compass_mode",false));
        } else if (preferredActivity.equals("compass")) {
            newActivity = ACTIVITY_CLOCK;
            SharedPreferencesCompat.apply(settings.edit().putBoolean("compass_mode", true));
        } else { //last-used activity
            newActivity = settings.getInt("last_activity", ACTIVITY_GLOBE);
        }

        Class nextClass;
        switch (newActivity) {
            case ACTIVITY_MAP:
                nextClass = MapActivity.class;
                break;
            default:
            case ACTIVITY_CLOCK:
                nextClass = ClockActivity.class;
                break;
            case ACTIVITY_GLOBE:
                nextClass = GlobeActivity.class;
                break;
        }
        // There is no relaunch when already on the target screen; for example, a compass action
        // received by ClockActivity only sets compass_mode. Otherwise the target is brought to the
        // front with the action forwarded, and the current activity is finished so it does not
        // stay on the back stack.
        if (nextClass != activity.getClass()) {
            activity.startActivity(new Intent(activity, nextClass)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .setAction(action));
            activity.finish();
        }
    }

    /**
     * Builds a throwaway file helper only to clear the map and clock cache entries.
     */
    public static void clearCache(final Context context) {
        final TerraFileOps cacheRemover = new TerraFileOps(context);
        cacheRemover.clearCache("map","");
        cacheRemover.clearCache("clock","");
    }

    /**
     * Widget restarts and both wallpaper refreshes run in order on a new thread named by TAG, so
     * the caller is not blocked.
     */
    public static void refreshServices(final Context context, final SharedPreferences settings) {
        final Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                BaseWidgetProvider.restartAll(context);
                MapActivity.refreshWallpaper(context, settings);
                GlobeActivity.refreshWallpaper(context, settings);
            }
        };
        new Thread(null, refreshTask, TAG).start();
    }

    public static boolean showChangelog(Activity activity) {
        return false;
    }

    /**
     * Check, at most once a day, if app was upgraded from trial or lite to full version,
     * and offer to uninstall the old package.
     */
    public static void checkIfUpgrading(Context context) {
        final SharedPreferences settings = BaseApp.getSharedPrefs(context);
        final long thisDate = System.currentTimeMillis();
        final long lastDate = settings.getLong("last_upgrade_check",0);
        // Example: lastDate 0 on the first call makes the gap exceed a day, so the check runs. The
        // timestamp is saved even when no dialog appears, so the next check waits another day.
        if( thisDate - lastDate > DateUtils.DAY_IN_MILLIS ) {
            final SharedPreferences.Editor editor = settings.edit();
            final PackageManager pkgMgr = context.getPackageManager();
            int signatureResult = pkgMgr.checkSignatures(context.getPackageName(),TerraTimeApp.TRIAL_PACKAGE_NAME);
            // A same-signed trial package triggers the prompt on every daily check while it stays
            // installed. The lite prompt is shown only once, guarded by uninstall_msg_shown.
            if( signatureResult == PackageManager.SIGNATURE_MATCH ) {
                showUpgradeDialog(context,R.string.uninstall_trial,TerraTimeApp.TRIAL_PACKAGE_NAME);
            } else if( !settings.getBoolean("uninstall_msg_shown",false) ) {
                signatureResult = pkgMgr.checkSignatures(context.getPackageName(),TerraTimeApp.LITE_PACKAGE_NAME);
                if( signatureResult == PackageManager.SIGNATURE_MATCH ) {
                    showUpgradeDialog(context,R.string.uninstall_lite,TerraTimeApp.LITE_PACKAGE_NAME);
                    editor.putBoolean("uninstall_msg_shown",true);
                }
            }
            editor.putLong("last_upgrade_check",thisDate).commit();
        }
    }

    /**
     * Yes opens the system uninstall screen for the package. NEW_TASK lets the launch work from a
     * non-activity context, and a failed launch shows a plain cant_uninstall message instead.
     */
    private static void showUpgradeDialog(final Context context, final int msgID, final String pkgName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //noinspection ConstantConditions
        builder.setMessage(msgID)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final Intent goGoodbye = new Intent(Intent.ACTION_DELETE)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.parse("package:"+pkgName));
                        try {
                            context.startActivity(goGoodbye);
                        } catch( Exception excp ) {
                            new AlertDialog.Builder(context).setMessage(R.string.cant_uninstall).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    @Override
    protected void onFirstRun(int preferenceVersion) {
        if( DOLOG ) Log.d(TAG,"onFirstRun");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static values read by other classes are assigned here, once per process start.
        GlobeRenderer.MOON_DISTANCE = getResources().getInteger(R.integer.moon_orbital_radius);
        Geo.REFRESH_DISTANCE = TERRA_REFRESH_DISTANCE;
        // Calling getName forces the nested class to load now.
        MapGraphics.DrawingTask.class.getName();     // preload this class
        final SharedPreferences settings = BaseApp.getSharedPrefs(this);
        // Settings import runs at most once per install. The trial package is tried first and the
        // lite package only if that fails, because || short-circuits. The flag is committed even
        // when neither import succeeds.
        if( !settings.getBoolean("settings_import_completed",false) ) {
            boolean converted = false;
            final PackageManager pkgMgr = getPackageManager();
            if( TRIAL_PACKAGE_NAME != null && (converted = importSettings(pkgMgr,TRIAL_PACKAGE_NAME))           // only convert once
                || LITE_PACKAGE_NAME != null && (converted = importSettings(pkgMgr,LITE_PACKAGE_NAME)) ) {
            }
            settings.edit().putBoolean("settings_import_completed",true).commit();
        }
    }

    private boolean importSettings(final PackageManager pkgMgr, final String pkgName) {
        // Only import settings if the target package was verified to have the same signature as the current package
        final int signatureResult = pkgMgr.checkSignatures(getPackageName(),pkgName);
        // Preferences are copied only from a package signed with the same key. A mismatched or
        // missing package returns false.
        if( signatureResult != PackageManager.SIGNATURE_MATCH )
            return false;
        Context targetCtx = null;
        try {
            // createPackageContext throws NameNotFoundException when the package is not installed,
            // which counts as no import.
            targetCtx = this.createPackageContext(pkgName,0);
        } catch (final PackageManager.NameNotFoundException ignore) {
            return false;
        }
        final Resources res = getResources();
        // Both preference files are named by package name plus _preferences.
        final SharedPreferences src = targetCtx.getSharedPreferences(pkgName+"_preferences", MODE_PRIVATE);
        final SharedPreferences dest = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
        SharedPreferences.Editor destEditor = dest.edit();
        // Each key missing in the source takes this app's resource default, so every listed key is
        // written to the destination.
        destEditor.putBoolean("globe_wallpaper",src.getBoolean("globe_wallpaper",res.getBoolean(R.bool.pref_globe_wallpaper_default)));
        destEditor.putBoolean("globe_accel",src.getBoolean("globe_accel",res.getBoolean(R.bool.pref_globe_accel_default)));
        destEditor.putBoolean("globe_ew",src.getBoolean("globe_ew",res.getBoolean(R.bool.pref_globe_ew_default)));
        destEditor.putBoolean("globe_ns",src.getBoolean("globe_ns",res.getBoolean(R.bool.pref_globe_ns_default)));
        destEditor.putBoolean("globe_clouds",src.getBoolean("globe_clouds",res.getBoolean(R.bool.pref_globe_clouds_default)));
        destEditor.putBoolean("globe_ice",src.getBoolean("globe_ice",res.getBoolean(R.bool.pref_globe_ice_default)));
        destEditor.putBoolean("globe_shadow",src.getBoolean("globe_shadow",res.getBoolean(R.bool.pref_globe_shadow_default)));
        destEditor.putBoolean("globe_citylights",src.getBoolean("globe_citylights",res.getBoolean(R.bool.pref_globe_citylights_default)));
        destEditor.putBoolean("globe_stars",src.getBoolean("globe_stars",res.getBoolean(R.bool.pref_globe_stars_default)));
        destEditor.putBoolean("globe_sun",src.getBoolean("globe_sun",res.getBoolean(R.bool.pref_globe_sun_default)));
        destEditor.putBoolean("globe_moon",src.getBoolean("globe_moon",res.getBoolean(R.bool.pref_globe_moon_default)));
        destEditor.putBoolean("numbers",src.getBoolean("numbers",res.getBoolean(R.bool.pref_numbers_default)));
        destEditor.putBoolean("moon_path",src.getBoolean("moon_path",res.getBoolean(R.bool.pref_moon_path_default)));
        destEditor.putBoolean("solar_noon",src.getBoolean("solar_noon",res.getBoolean(R.bool.pref_solar_noon_default)));
        destEditor.putBoolean("wallpaper",src.getBoolean("wallpaper",res.getBoolean(R.bool.pref_wallpaper_default)));
        destEditor.putBoolean("clouds",src.getBoolean("clouds",res.getBoolean(R.bool.pref_clouds_default)));
        destEditor.putBoolean("ice",src.getBoolean("ice",res.getBoolean(R.bool.pref_ice_default)));
        destEditor.putBoolean("citylights",src.getBoolean("citylights",res.getBoolean(R.bool.pref_citylights_default)));
        destEditor.putBoolean("sun",src.getBoolean("sun",res.getBoolean(R.bool.pref_sun_default)));
        destEditor.putBoolean("moon",src.getBoolean("moon",res.getBoolean(R.bool.pref_moon_default)));
        destEditor.putBoolean("location_coarse",src.getBoolean("location_coarse",res.getBoolean(R.bool.pref_location_coarse_default)));
        destEditor.putBoolean("location_fine",src.getBoolean("location_fine",res.getBoolean(R.bool.pref_location_fine_default)));
        destEditor.putBoolean("location_manual",src.getBoolean("location_manual",res.getBoolean(R.bool.pref_location_manual_default)));

        destEditor.putString("globe_orientation",src.getString("globe_orientation",getString(R.string.pref_globe_orientation_default)));
        destEditor.putString("clocktype",src.getString("clocktype",getString(R.string.pref_clocktype_default)));
        destEditor.putString("interval",src.getString("interval",getString(R.string.pref_interval_default)));
        destEditor.putString("latitude",src.getString("latitude",getString(R.string.pref_latitude_default)));
        destEditor.putString("longitude",src.getString("longitude",getString(R.string.pref_longitude_default)));
        destEditor.putBoolean("timezone_auto",src.getBoolean("timezone_auto",res.getBoolean(R.bool.pref_timezone_auto_default)));
        destEditor.putString("timezone_name",src.getString("timezone_name", getString(R.string.pref_timezone_name_default)));

        // The old roaming flag becomes the download letter read by TerraFileOps: 'r' allows mobile
        // downloads while roaming, and 'h' requires not roaming.
        if( src.getBoolean("data_roaming",false) )
            destEditor.putString("data_download","r");
        else
            destEditor.putString("data_download","h");

        // commit writes synchronously, so the import is stored before onCreate marks it completed.
        destEditor.commit();
        return true;
    }
}
