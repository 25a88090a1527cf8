/*
 * Handles each broadcast for the static wallpaper: it may turn the action into a disable, picks
 * map or globe from the settings, cancels and reschedules the periodic alarm, and starts
 * LegacyWallpaperService to draw. An active live wallpaper forces the disable path, which clears
 * both wallpaper settings. Nothing happens when neither wallpaper setting is on.
 */
package com.garvatec.android.license;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;

import name.raltelio.common.BaseApp;
import name.raltelio.common.VersionedWallpaperManager;

/**
 * Requests wallpaper refresh, e.g., regular, or after boot
 *
 */
public class LegacyWallpaperReceiver extends BroadcastReceiver {
    static String TAG;
	public static final boolean DOLOG = false;
	
	public static final String ACTION_DISABLE = "com.garvatec.android.action.MAP_DISABLE";
	public static final String ACTION_UPDATE_ONE_SHOT = "com.garvatec.android.action.MAP_UPDATE_ONE_SHOT" ;
	public static final String ACTION_UPDATE_PERIODIC = "com.garvatec.android.action.MAP_UPDATE_PERIODIC" ;
	public static final String ACTION_UPDATE_ON_DEMAND = "com.garvatec.android.action.MAP_UPDATE_ON_DEMAND" ;
			
    public LegacyWallpaperReceiver() {
    	super();
        TAG = "TerraTime." + getClass().getSimpleName();
    }

    /**
     * Creates intent for regular updates
     * @param context
     * @return PendingIntent instance
     */
    public static PendingIntent getUpdaterIntent(Context context) {
    	// Same action, request code 0 and flags 0 give an equal PendingIntent on each call, so
    	// cancel below matches the alarm set earlier.
    	Intent intent = new Intent(LegacyWallpaperReceiver.ACTION_UPDATE_PERIODIC);
    	return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * The action must not be null, since equals is called on it. Boot and disable are not listed,
     * so boot starts the service from the scheduling block, and disable starts nothing.
     */
    public static boolean isUpdate(String action) {
    	return action.equals(LegacyWallpaperReceiver.ACTION_UPDATE_ON_DEMAND)
    		|| action.equals(LegacyWallpaperReceiver.ACTION_UPDATE_PERIODIC)
    		|| action.equals(LegacyWallpaperReceiver.ACTION_UPDATE_ONE_SHOT)
    		|| action.equals(Intent.ACTION_TIME_CHANGED);
    }
    
    @Override
    public void onReceive(Context context, Intent givenIntent) {
        String action = givenIntent.getAction();
    	SharedPreferences settings = BaseApp.getSharedPrefs(context);

    	// Any service name other than the empty string, ours or another, switches the action to
    	// disable.
    	if (VersionedWallpaperManager.supportsLiveWallpaper(context)) {
        	VersionedWallpaperManager wallMgr = VersionedWallpaperManager.getInstance(context);
        	String currentService = wallMgr.getServiceName();
        	if (currentService.equals("com.garvatec.android.license.MapLiveWallpaper") || currentService.equals("com.garvatec.android.license.GlobeLiveWallpaper")) {
        		//a live wallpaper of ours is active; cancel our timer
        		action = LegacyWallpaperReceiver.ACTION_DISABLE;
        	} else if (!currentService.equals("")) {
        		//some other live wallpaper is running; cancel our timer
        		action = LegacyWallpaperReceiver.ACTION_DISABLE;
        	}
        } 
        
        int type;
        Resources resources = context.getResources();
        // The map setting wins when both are on. Returning here skips alarm work, so a disable
        // with both settings already off changes nothing.
        if (settings.getBoolean("wallpaper", resources.getBoolean(R.bool.pref_wallpaper_default))) {
        	type = 0; //map
        } else if (settings.getBoolean("globe_wallpaper", resources.getBoolean(R.bool.pref_globe_wallpaper_default))) {
        	type = 1; //globe
        } else {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(android.app.Service.ALARM_SERVICE);

        //on demand, on disable or after boot: cancel the periodic updates and reschedule them unless disabled
        if (action.equals(LegacyWallpaperReceiver.ACTION_UPDATE_ON_DEMAND) || action.equals(LegacyWallpaperReceiver.ACTION_DISABLE) || action.equals(Intent.ACTION_BOOT_COMPLETED)) {

        	PendingIntent sender = LegacyWallpaperReceiver.getUpdaterIntent(context);
        	// Cancelling first means a reschedule replaces the alarm rather than adding a second
        	// one.
        	am.cancel(sender);

        	if (action.equals(LegacyWallpaperReceiver.ACTION_DISABLE)) {
            	settings.edit().putBoolean("wallpaper", false).putBoolean("globe_wallpaper", false).commit();
        	} else {
        		long pollFrequency;
        		// A non-numeric interval throws NumberFormatException. With "15" the inexact
        		// waking alarm uses the platform fifteen-minute constant. With "45" no case
        		// matches, so an exact non-waking alarm repeats every 45*60*1000 = 2,700,000 ms.
        		// The long casts keep minutes above 35791 from overflowing int.
        		int pollMinutes = Integer.parseInt(settings.getString("interval",  context.getString(R.string.pref_interval_default)));
        		switch (pollMinutes) {
        		case 15:
        			pollFrequency = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        			break;
        		case 30:
        			pollFrequency = AlarmManager.INTERVAL_HALF_HOUR;
        			break;
           		case 60:
           			pollFrequency = AlarmManager.INTERVAL_HOUR;
        			break;
        		default:
        			pollFrequency = -1;
        		}
        		if (pollFrequency == -1) {
        			//no standard interval fits: use an exact repeating alarm
        			long firstUpdateTime = SystemClock.elapsedRealtime() + (long)pollMinutes*60*1000;
        			long repeatIntervalMillis = (long)pollMinutes*60*1000;
        			am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstUpdateTime, repeatIntervalMillis, sender);
        		} else {
        			long firstUpdateTime = SystemClock.elapsedRealtime() + (long)pollMinutes*60*1000;
        			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstUpdateTime, pollFrequency, sender);
        		}
        	
        		// After boot the service draws at once in boot mode, and a one-shot alarm fires
        		// 120,000 ms later as a backup. Its different action keeps its PendingIntent apart
        		// from the periodic one.
        		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            		final Intent currentIntent = new Intent(context, LegacyWallpaperService.class);
            		currentIntent.putExtra("type", type);
            		currentIntent.putExtra("mode", LegacyWallpaperService.MODE_BOOT);
            		context.startService(currentIntent);
                	
                	//schedule a backup one-shot update in 2 minutes
                	Intent intent = new Intent(LegacyWallpaperReceiver.ACTION_UPDATE_ONE_SHOT);
                	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2 * 60 * 1000, PendingIntent.getBroadcast(context, 0, intent, 0));
        		}
        	}
		}

        // On-demand both reschedules above and draws here. Periodic, one-shot and time-changed
        // broadcasts draw in periodic mode.
        if (isUpdate(action)) {
        		final Intent currentIntent = new Intent(context, LegacyWallpaperService.class);
        		currentIntent.putExtra("type", type);
        		if (action.equals(LegacyWallpaperReceiver.ACTION_UPDATE_ON_DEMAND)) {
            		currentIntent.putExtra("mode", LegacyWallpaperService.MODE_ON_DEMAND);
        		} else {
            		currentIntent.putExtra("mode", LegacyWallpaperService.MODE_PERIODIC);
        		}
        		context.startService(currentIntent);
		}
	}
}
