/*
 * Shows the clock screen, which switches between a clock face and a compass, changes the displayed
 * date, and opens the map, globe, help and settings screens. onCreate writes the mode preference
 * from the launching intent, then wires the DateChanger to two handlers that clear the clock
 * before a date change and refresh it afterwards. onStart logs analytics, may show a one-time
 * promo message, and starts BackgroundLoaderTask. That task finds a map or surface image on a
 * worker thread, waits until the background view has a size, and hands a scaled drawable back to
 * the UI thread. onStop detaches and recycles that bitmap, so each start loads it again.
 */
package com.garvatec.android.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.FilenameFilter;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Help;
import name.raltelio.common.SharedPreferencesCompat;
import name.raltelio.common.Utility;
import name.raltelio.common.WrapPackageManager;
import name.raltelio.common.channel.Channel;

public class ClockActivity extends VersionedActionBar.ActionBarActivity {

	private static final boolean DOLOG = false;
	private static String TAG = ClockActivity.class.getSimpleName();

	public ClockFragment clockFrag;
	private DateChanger dateChanger;
	private SharedPreferences settings;
	private TerraFileOps fileOps;
	private boolean firstRun = true;
	private View background = null;
	private MenuItem compassMenuItem = null;
	private boolean compassWarningShown = false;
	private Bitmap backgroundImage = null;
	
	/**
	 * Runs before DateChanger applies a new date and empties the clock fragment so stale content
	 * is not kept.
	 */
	private Utility.ContextualHandler<ClockActivity> preDateChangeHandler =
			new Utility.ContextualHandler<ClockActivity>(this) {
		@Override
		protected void handle(ClockActivity context, Message msg) {
			context.clockFrag.clear();
		}
	};
	
	/**
	 * Runs after the date change and reuses the ACTION_TIME_CHANGED path, so a date change
	 * refreshes the clock the same way a system time change does.
	 */
	private Utility.ContextualHandler<ClockActivity> postDateChangeHandler =
			new Utility.ContextualHandler<ClockActivity>(this) {
		@Override
		protected void handle(ClockActivity context, Message msg) {
			// Refresh clock
			context.clockFrag.onTimeChanged(Intent.ACTION_TIME_CHANGED);
		}
	};
	
	/**
	 * Only the CLOCK_MODE action changes anything: it stores compass_mode as false. A null intent
	 * or any other action leaves the stored mode alone.
	 */
	private void checkMode(Intent intent) {
		String action = null;
		if (intent != null)
			action = intent.getAction();
		if ("com.garvatec.android.license.action.CLOCK_MODE".equals(action)) {
			SharedPreferencesCompat.apply(settings.edit().putBoolean("compass_mode", false));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A null bundle means a fresh start rather than a re-creation after a configuration
		// change, and BackgroundLoaderTask fades the background in only in that case.
		firstRun = savedInstanceState == null;
		settings = BaseApp.getSharedPrefs(this);

		TerraTimeApp.setActivity(this, settings, getIntent());

		// The mode preference is written before super.onCreate and before the layout creates the
		// clock fragment.
		checkMode(getIntent());
		super.onCreate(savedInstanceState);
		
		fileOps = new TerraFileOps(this);
		
		setContentView(R.layout.clock_activity);
		
		clockFrag = (ClockFragment)getSupportFragmentManager().findFragmentById(R.id.clock_fragment);
		background = findViewById(R.id.background);

		dateChanger = (DateChanger)findViewById(R.id.date_area);
		// Both handlers must be set before the user can change the date. Otherwise the clock is
		// neither cleared nor refreshed around the change.
		dateChanger.preChangeHandler = preDateChangeHandler;
		dateChanger.postChangeHandler = postDateChangeHandler;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// commit writes synchronously.
		settings.edit().putInt("last_activity", 2).commit();
		actionBar.invalidate(this);
		
		TerraTimeApp.initAnalytics(this, settings);
		if (TerraTimeApp.analyticsEnabled) {
			if (clockFrag.clock.getCompassMode())
				FlurryAgent.onEvent("Compass Activity");
			else
				FlurryAgent.onEvent("Clock Activity, type = " + clockFrag.clock.specs.type);
		}

		// The whenFirstRun > 0 test skips the message when the first-run time is not recorded.
		if (!TerraTimeApp.showChangelog(this) && ((BaseApp.whenFirstRun > 0) &&
				((System.currentTimeMillis() - BaseApp.whenFirstRun) > 1209600000)) ) {
			// No changelog shown and more than 2 weeks since first run:
			// show the comment message once.
			boolean commentMsgShown = settings.getBoolean("comment_msg_shown", false);
			if (!commentMsgShown) {
				// The flag is stored before the message is shown, so the message appears at most
				// once even if showing it fails.
				settings.edit().putBoolean("comment_msg_shown", true).commit();
				Channel.showPromoMessage(this);
			}
		}
		
		new BackgroundLoaderTask(this).execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TerraTimeApp.checkIfUpgrading(this);
		setTitle();
		dateChanger.setDateLabel(this);
	}
	
	@Override
	protected void onStop() {
		if (TerraTimeApp.analyticsEnabled)
			FlurryAgent.onEndSession(this);
		// The view drops the drawable before the bitmap is recycled, so it is never left drawing a
		// recycled bitmap.
		background.setBackgroundDrawable(null);
		backgroundImage = Utility.recycle(backgroundImage);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return new Object();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		TerraTimeApp.setActivity(this, this.settings, intent);
		// A finishing activity ignores the mode request.
		if (!isFinishing()) {
			checkMode(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.clock_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		compassMenuItem = menu.findItem(R.id.menu_compass);
		if (compassMenuItem != null) {
			// The item offers the other mode: in compass mode it reads "clock", and otherwise it
			// reads "compass".
			if (settings.getBoolean("compass_mode", false)) {
				compassMenuItem.setTitle(R.string.clock);
				compassMenuItem.setIcon(R.drawable.ic_menu_clock);
			}
			else {
				compassMenuItem.setTitle(R.string.compass);
				compassMenuItem.setIcon(R.drawable.ic_menu_compass);
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (onAction(item.getItemId())) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
    public boolean onAction(int actionID) {
		boolean handled = true;
		switch (actionID) {
		case R.id.menu_clock:
		case R.id.menu_compass:
			boolean currentMode = clockFrag.clock.getCompassMode();
			// The warning is shown only when switching into compass mode, the device reports no
			// compass sensor, the warning has not appeared in this activity instance, and the user
			// has not hidden it. The default for hiding comes from a resource. compassWarningShown
			// is an instance field, so it resets when the activity is re-created.
			if (!currentMode &&
					!WrapPackageManager.hasSystemFeature(this, PackageManager.FEATURE_SENSOR_COMPASS) &&
					!compassWarningShown &&
					!settings.getBoolean("hide_compass_warning", getResources().getBoolean(R.bool.hide_compass_warning))) {
				// Put up a warning and note that it's been shown, so we only show it once.
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.checkbox_dialog, null);
				((TextView)layout.findViewById(R.id.text)).setText(R.string.compass_warning_text);
				final AlertDialog dialog = new AlertDialog.Builder(this)
					.setView(layout)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Only a checked box makes the choice persist across launches.
								// Otherwise the warning returns in a later instance.
								CheckBox notAgain = (CheckBox)layout.findViewById(R.id.checkbox);
								if (notAgain.isChecked()) {
									settings.edit().putBoolean("hide_compass_warning", true).commit();
								}
								dialog.dismiss();	    		
							}
						})
					.create();
				dialog.show();
				compassWarningShown = true;
				// Reset heading
				clockFrag.clock.setHeading(0);
			}
			// The toggle runs whether or not the warning was shown. The title, the fragment text
			// and the action bar are then updated to match the new mode.
			clockFrag.clock.setCompassMode(!currentMode);
			clockFrag.updateText();
			setTitle();
			actionBar.invalidate(this);
			break;
		case R.id.menu_date:
			// This id must match the cases in onCreateDialog and onPrepareDialog.
			showDialog(32164);
			break;
		case R.id.menu_location:
			new SettingsActivity.LocationClickListener(this).onClick(null);
			break;
		case R.id.menu_map:
			{
				Intent intentMapMode = new Intent("com.garvatec.android.license.action.MAP_MODE", null, this, MapActivity.class);
				intentMapMode.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intentMapMode);
			}
			break;
		case R.id.menu_globe:
			{
				Intent intentGlobeMode = new Intent("com.garvatec.android.license.action.GLOBE_MODE", null, this, GlobeActivity.class);
				intentGlobeMode.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intentGlobeMode);
			}
			break;
		case R.id.menu_refresh:
			TerraTimeApp.clearCache(this);
			// The compass cache is cleared only in compass mode. The app cache is cleared in
			// either mode.
			if (clockFrag.clock.getCompassMode()) {
				fileOps.clearCache("compass", "");
			}
			clockFrag.refresh();
			TerraTimeApp.refreshServices(this, settings);
			break;
	    case R.id.menu_help:
	    	Intent intentHelp = new Intent(this, Help.class);
	    	intentHelp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	intentHelp.putExtra("flurry_key", TerraTimeApp.analyticsKey);
			// E-reader devices get their own help page, and compass mode gets the compass anchor.
			// Otherwise no url is passed and Help uses its own default.
			if (BaseApp.IS_BB || BaseApp.IS_KINDLE || BaseApp.IS_NOOK)
				intentHelp.putExtra("url", "file:///android_asset/help_ereader.html");
			else if (clockFrag.clock.getCompassMode())
				intentHelp.putExtra("url", "file:///android_asset/help.html#compass");
			startActivity(intentHelp);
			break;
		case R.id.menu_settings:
			// Request code 81 is matched in onActivityResult.
			startActivityForResult(new Intent(this, SettingsActivity.class), 81);
			break;
		default:
			handled = false;
		}
		return handled;
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case 81:
    		// The face is cleared whatever the result code, so changes made in settings are
    		// redrawn.
    		clockFrag.clock.clearFace();
    		break;
    	}
    }

    private void setTitle() {
		if (clockFrag.clock.getCompassMode()) {
			actionBar.setSubtitle(getString(R.string.compass));
		} else {
			actionBar.setSubtitle(getString(R.string.clock));
		}
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch(id) {
		case 32164:
			dialog = dateChanger.createDialog(this);
			break;
		}
		// Any id other than 32164 returns null.
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 32164:
			dateChanger.prepareDialog(dialog);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	private class BackgroundLoaderTask extends Utility.ParallelTask<Void, Void, BitmapDrawable> {
		public BackgroundLoaderTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPostExecute(BitmapDrawable backgroundDrawable)
		{
			// Nothing is set if the view is missing, the task returned null, or the bitmap is not
			// valid, for example after onStop recycled it.
			if (background == null || backgroundDrawable == null || !Utility.isValid(backgroundDrawable.getBitmap()))
				return;
			if (firstRun) {
				AlphaAnimation bgAnimator = new AlphaAnimation(0.0f, 1.0f);
				bgAnimator.setDuration(2000);
				bgAnimator.setRepeatCount(0);
				bgAnimator.setFillBefore(true);
				bgAnimator.setFillAfter(true);
				background.startAnimation(bgAnimator);
			}
			background.setBackgroundDrawable(backgroundDrawable);
		}
		
		@Override
		public BitmapDrawable doInBackground(Void... nulls) {
			if (background == null)
				return null;
			ScaledBitmapDrawable drawable = null;
			// A bitmap that is still valid is kept, and null is returned, so onPostExecute leaves
			// the current drawable alone.
			if (Utility.isValid(backgroundImage)) {
				return null;
			}
			FilenameFilter[] sourceImages = {
					new FileOperations.PrefixFilter("map_m"),
					new FileOperations.PrefixFilter("map_e"),
					new FileOperations.PrefixFilter("surface_m"),
					new FileOperations.PrefixFilter("surface_e"),
				};
			try {
				int i = 0;
				StringBuilder fileName;
				// The prefixes are tried in order, and the first one that finds a file wins. If
				// none finds a file, the last empty result reaches the check below.
				do {
					fileName = fileOps.findFile(sourceImages[i++]);
				} while (i < sourceImages.length && fileName.length() == 0);
				
				if (fileName.length() == 0)
					return null;

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel instead of four, halving the memory used by the
				// background.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				
				backgroundImage = fileOps.loadBitmap(fileName, false, opts);
				if (Utility.isValid(backgroundImage)) {
					// Wait with growing naps until the view has been laid out
					int nap = 32;
					// The view may not be laid out yet, so its size can still be zero. Each nap
					// doubles, sleeping 64, 128, up to 16384 ms, which is about 32.7 s in total.
					// After that, nap reaches 16384, passes 8192, and the task gives up.
					while (background.getWidth() == 0 || background.getHeight() == 0) {
						if (nap > 8192) {
							return null;
						}
						nap *= 2;
						try {
							Thread.sleep(nap);
						} catch (InterruptedException e) {
							return null;
						}
					}
					drawable = new ScaledBitmapDrawable(backgroundImage);
					drawable.setTileModeX(Shader.TileMode.REPEAT);
					// The larger ratio makes the image cover both dimensions. For example, a
					// 480x800 view and a 1024x512 image give max(0.47, 1.5625) = 1.5625. The
					// height then fills the view, and the width of about 1600 overflows it. This
					// relies on the dimensions the load leaves in opts.
					drawable.scale = Math.max((float)background.getWidth()/(float)opts.outWidth,
											  (float)background.getHeight()/(float)opts.outHeight);
				}
			} catch (Throwable exception) {
				drawable = null;
			}
			return drawable;
		}
	}
}
