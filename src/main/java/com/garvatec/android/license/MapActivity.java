/*
 * Hosts the map screen: on creation it registers the settings and launch intent with the app,
 * inflates the layout, and wires the date bar so the map fragment is cleared before a date change
 * and reloaded after it. Menu selections are routed through onAction, which opens settings, the
 * date dialog (built and prepared by DateChanger), the location chooser, a full refresh, or the
 * clock, compass and globe screens. refreshWallpaper is a static helper any context can call to
 * push a map update to an active wallpaper, or otherwise cancel the legacy updater alarm.
 */
package com.garvatec.android.license;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

import name.raltelio.common.BaseApp;
import name.raltelio.common.SharedPreferencesCompat;
import name.raltelio.common.Utility;
import name.raltelio.common.VersionedWallpaperManager;

public class MapActivity extends VersionedActionBar.ActionBarActivity {
	private final static String TAG="MapActivity";
	private final static boolean DOLOG=false;
	      
	private MapFragment mapFrag;
	private DateChanger dateChanger;
	
	private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	settings = BaseApp.getSharedPrefs(this);
    	TerraTimeApp.setActivity(this, settings, getIntent());
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.map_activity);
    	dateChanger = (DateChanger)findViewById(R.id.date_area);
    	mapFrag = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.map_fragment);

    	// Attached only after both views are found, since the handlers reach mapFrag: the pre
    	// handler clears the map and the post handler reloads it.
    	dateChanger.preChangeHandler = preDateChangeHandler;
    	dateChanger.postChangeHandler = postDateChangeHandler;
    }
    
    /**
     * The handler is built with this activity and receives it as context in handle, so the body
     * reaches mapFrag through that argument.
     */
    private Utility.ContextualHandler<MapActivity> preDateChangeHandler = new Utility.ContextualHandler<MapActivity>(this) {
		@Override
		protected void handle(MapActivity context, Message msg) {
			context.mapFrag.clearMap();
		}
	};
	
	private Utility.ContextualHandler<MapActivity> postDateChangeHandler = new Utility.ContextualHandler<MapActivity>(this) {
		@Override
		protected void handle(MapActivity context, Message msg) {
			context.mapFrag.loadMap();
		}
	};
    
    @Override
    protected void onStart() {
    	super.onStart();
		// commit writes synchronously, recording 1 under last_activity on each start.
		settings.edit().putInt("last_activity", 1).commit();
		
		actionBar.setSubtitle(getString(R.string.map));

		TerraTimeApp.showChangelog(this);
		TerraTimeApp.initAnalytics(this, settings);
		// The event is sent only if initAnalytics left analyticsEnabled true; onStop ends the
		// session under the same check.
		if(TerraTimeApp.analyticsEnabled) FlurryAgent.onEvent("Map Activity");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		dateChanger.setDateLabel(this);
		TerraTimeApp.checkIfUpgrading(this);
    }
    
    @Override
    protected void onStop() {
    	if(TerraTimeApp.analyticsEnabled) FlurryAgent.onEndSession(this);
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
     	TerraTimeApp.setActivity(this, settings, intent);
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	return onAction(item.getItemId()) ? true : super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onAction(int actionID) {
		// Stays true for every handled id; only the default branch sets it false.
		boolean status = true;
		switch (actionID) {
		case R.id.menu_settings:
    		startActivity(new Intent(this, SettingsActivity.class));
	    	break;
		case R.id.menu_date:
			Resources res = getResources();
			// The warning appears first only while the static dateDialogShown flag is false and
			// the clouds or ice overlay is on, with defaults from resources; pressing OK then
			// opens the date dialog. Once onPrepareDialog has set the flag, the dialog opens
			// directly.
			if(!DateChanger.dateDialogShown && (settings.getBoolean("clouds", res.getBoolean(R.bool.pref_clouds_default))
					|| settings.getBoolean("ice", res.getBoolean(R.bool.pref_ice_default)))) {
		    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	    
		    	alert.setMessage(R.string.no_future_clouds)
		    	       .setCancelable(false)
		    	       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    	           @Override
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    					showDialog(32164);
		    	           }
		    	       })
		    	       ;
		    	alert.show();
			}
			else showDialog(32164);
	    	break;
		case R.id.menu_location:
			// Reuses the settings screen's location listener, passing null as the clicked view.
			new SettingsActivity.LocationClickListener(this).onClick(null);
	    	break;
		case R.id.menu_refresh:
			// Clears the app cache before clearing and reloading the map, then refreshes
			// background services with the current settings.
			TerraTimeApp.clearCache(this);
			mapFrag.clearMap();
			mapFrag.loadMap();
			TerraTimeApp.refreshServices(this, settings);
			break;
	    case R.id.menu_clock:
	    	// compass_mode is written before ClockActivity starts; clock and compass start the
	    	// same activity with different actions, and REORDER_TO_FRONT brings an existing
	    	// instance forward.
	    	SharedPreferencesCompat.apply(settings.edit().putBoolean("compass_mode", false));
    		startActivity(new Intent("com.garvatec.android.license.action.CLOCK_MODE", null, this, ClockActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	        break;
	    case R.id.menu_compass:
	    	SharedPreferencesCompat.apply(settings.edit().putBoolean("compass_mode", true));
    		startActivity(new Intent("com.garvatec.android.license.action.COMPASS_MODE", null, this, ClockActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	    	break;
		case R.id.menu_globe:
			startActivity(new Intent("com.garvatec.android.license.action.GLOBE_MODE", null, this, GlobeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	    	break;
	    default:
	    	status = false;
	    	break;
		}
		return status;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    // Same id that onAction passes to showDialog and that onPrepareDialog matches.
	    case 32164:
	    	dialog = dateChanger.createDialog(this);
	    	break;
	    default:
	        // Unknown ids return null, so no dialog is created for them.
	        dialog = null;
	    }
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case 32164:
			// Set on every preparation, which suppresses the overlay warning in onAction from then
			// on.
			DateChanger.dateDialogShown = true;
			dateChanger.prepareDialog(dialog);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Refresh the wallpaper by broadcasting an on-demand map update when either the
	 * OS live wallpaper or the legacy wallpaper is active. If neither is active, the
	 * updater is canceled unless the globe_wallpaper setting is enabled.
	 */
	public static void refreshWallpaper(Context context, SharedPreferences settings) {
		// A null settings argument is replaced by the app's shared preferences.
		if(settings == null) settings = BaseApp.getSharedPrefs(context);
		boolean preLollipopWallpaper = settings.getBoolean("wallpaper", false);
		boolean liveWallpaper = false; // OS-level wallpaper setting
		// Where live wallpapers are supported, the legacy wallpaper preference is cleared, so only
		// whether the active live wallpaper service matches this app's map wallpaper counts.
		if(VersionedWallpaperManager.supportsLiveWallpaper(context)) {
			VersionedWallpaperManager wm = VersionedWallpaperManager.getInstance(context);
			if(wm.getServiceName().equals("com.garvatec.android.license.MapLiveWallpaper")) // TODO: get name from LWP.class
				liveWallpaper = true;
			if(preLollipopWallpaper) {
				preLollipopWallpaper = false;
				SharedPreferencesCompat.apply(settings.edit().putBoolean("wallpaper", false));
			}
		}
		
    	// When either wallpaper is active, an on-demand map update and a moon-disable broadcast
    	// are sent; otherwise the legacy updater alarm is cancelled unless globe_wallpaper is
    	// true.
    	if(liveWallpaper || preLollipopWallpaper) {
			context.sendBroadcast(new Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"));
			context.sendBroadcast(new Intent("com.daylightmap.moon.pro.android.action.MOON_DISABLE"));
    	} else {
        	if(!settings.getBoolean("globe_wallpaper", false)) {
    	    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	    	// The updater intent is built from the application context before cancelling it
    	    	// with AlarmManager.
    	    	am.cancel(LegacyWallpaperReceiver.getUpdaterIntent(context.getApplicationContext()));
        	}
    	}
	}
}
