package com.garvatec.android.license;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import name.raltelio.common.BaseApp;

/** Interface to API-specific ActionBar implementations.
 * 
 * The real ActionBar is used once API 11 is available, otherwise we rely on a 
 * compat bar from the activity's layout, sharing screen real estate
 * with the clock.
 */
abstract public class VersionedActionBar {
	
	private static final boolean DOLOG = false;

	abstract public void onCreateOptionsMenu( Menu menu );
	abstract public void setProgress(float newProgress);
	abstract public void setSubtitle(String text);
	
	/** Update states if app may have just changed focus
	 * @param activity 
	 */
	abstract public void invalidate(Activity activity);
	
	/**
	 * Checks run from the newest API down because IceCreamSandwichActionBar extends
	 * HoneycombActionBar, which extends DonutActionBar. Testing 11 first would never pick the API
	 * 14 class.
	 */
	public static VersionedActionBar getInstance( ActionBarActivity context ) {
		
		if (BaseApp.PLATFORM_VERSION >= 14) {
			return new IceCreamSandwichActionBar( context );
		}
		else if (BaseApp.PLATFORM_VERSION >= 11) {
			return new HoneycombActionBar( context );
		}
		else {
			return new DonutActionBar( context );
		}
	}
	
	/*****************************************************************/
	/**  == Abstract implementations                                     == */
	/*****************************************************************/
	
	public static abstract class ActionBarActivity extends FragmentActivity {
		private static final String TAG = "ActionBarActivity";
		protected VersionedActionBar actionBar;
		
		abstract protected boolean onAction(int itemId);
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			/** NB Must call requestWindowFeature() on the onCreate(), NOT the onStart()
	    	    else we get "AndroidRuntimeException: requestFeature() must be called before adding content" */
			if (BaseApp.PLATFORM_VERSION < 11) {
				// Below API 11 the window title is removed, because the compat bar in the layout
				// takes its place.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} 
			else {
			    // Enables the window progress bar that HoneycombActionBar.setProgress drives.
			    requestWindowFeature(Window.FEATURE_PROGRESS);
			}
			
		}

		@Override
		protected void onStart() {
			// Built lazily here or in onCreateOptionsMenu, whichever runs first. Construction
			// looks up R.id.actionbar, so the content view must already be set.
			if (actionBar == null) {
				actionBar = VersionedActionBar.getInstance(this);
			}
			super.onStart();
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Non-null here, since onStart always runs before onResume.
			actionBar.invalidate(this);
		}

		@Override
		public boolean onCreateOptionsMenu( Menu menu ) {
			if (actionBar == null) {
				actionBar = VersionedActionBar.getInstance(this);
			}
			actionBar.onCreateOptionsMenu(menu);
			return super.onCreateOptionsMenu(menu);
		}

		/** Handle menu selections from quasi-Options menu button */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (v.getId() == R.id.pseudo_menu) {
				// The pseudo menu's context menu is filled like the options menu, so
				// DonutActionBar removes the same icon items there.
				onCreateOptionsMenu( menu );
			}
			else {
				super.onCreateContextMenu(menu, v, menuInfo);
			}
		}
		/** Handle menu selections from quasi-Options menu button */
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			// Unhandled ids fall through to the default handling.
			return onAction( item.getItemId() ) ? true : super.onContextItemSelected(item);
		}

		/**
		 * Callable from any thread. The update is posted to the UI thread, and it is dropped if
		 * the bar isn't built yet or the activity is finishing.
		 */
		public void setProgress(final float progress) {
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (actionBar != null && !isFinishing())
						actionBar.setProgress(progress);
				}});
		}
		
		public void hideProgress() {
			// A progress of 0 or less means done: the compat bar fades out and the window bar is
			// hidden.
			setProgress(0f);
		}

		/** Whether the system reports that memory is low */
		protected boolean isMemoryLow() {
			ActivityManager activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			activityMgr.getMemoryInfo( memInfo );
			return memInfo.lowMemory;
		}

	}

	/** Versioned ActionBar, using deprecated ContextMenu on the 
	 * pseudo_menu button for 2.x devices, or the real ActionBar for 3.0 and up 
	 */
	@SuppressWarnings("deprecation")
	private static class DonutActionBar extends VersionedActionBar {
		protected float progress = 0;
		protected RelativeLayout compatActionBar = null;
		private int backgroundColor; // stored value from R.color.actionbar_background
		private String subtitleText = null;
		private TextView subtitle;
		private View pseudoMenuBtn = null;
		private String loading;
		private ImageView globeIcon, mapIcon, clockIcon, compassIcon, moonIcon;
		private View progressBar;
		
		protected DonutActionBar( ActionBarActivity activity ) {			
			compatActionBar = null;

			Resources resources = activity.getResources();
			loading = resources.getString(R.string.loading);
			compatActionBar = (RelativeLayout) activity.findViewById(R.id.actionbar);

			// From API 11 on, none of the compat views are looked up, so subtitle, progressBar and
			// the icons stay null. HoneycombActionBar then hides the compat bar.
			if (compatActionBar != null && BaseApp.PLATFORM_VERSION < 11) {
				backgroundColor = resources.getColor(R.color.actionbar_background);
				compatActionBar.setBackgroundColor(backgroundColor);
				
				// Only on narrow screens
				if (!resources.getBoolean(R.bool.is_wide)) {
					// Hide icon
					compatActionBar.findViewById(R.id.app_icon).setVisibility(View.GONE);
				}
				
				subtitle = (TextView) compatActionBar.findViewById(R.id.subtitle);
				
				globeIcon = (ImageView) compatActionBar.findViewById(R.id.menu_globe);
				mapIcon = (ImageView) compatActionBar.findViewById(R.id.menu_map);
				clockIcon = (ImageView) compatActionBar.findViewById(R.id.menu_clock);
				compassIcon = (ImageView) compatActionBar.findViewById(R.id.menu_compass);
				moonIcon = (ImageView) compatActionBar.findViewById(R.id.menu_find_moon);
				
				progressBar = compatActionBar.findViewById(R.id.progress_bar);
				
				// trigger the context menu that hosts the options
				pseudoMenuBtn = compatActionBar.findViewById(R.id.pseudo_menu);
				pseudoMenuBtn.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.showContextMenu();
					}});
				
				// register for an 'options-like' context menu on the pseudo menu button
				activity.registerForContextMenu( pseudoMenuBtn );
				((RelativeLayout.LayoutParams)pseudoMenuBtn.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				
				// These initializations will just get overridden on clock, where
				// the visibility will alternate
				if ( activity.getClass() == GlobeActivity.class ) {
					globeIcon.setVisibility(View.GONE);
					moonIcon.setImageResource(R.drawable.ic_actionbar_moon);
					moonIcon.setOnClickListener(new Button.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							activity.onAction( R.id.menu_find_moon);
						}});
					
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)moonIcon.getLayoutParams();
					layout.addRule(RelativeLayout.LEFT_OF, R.id.pseudo_menu);
				}
				else {
					globeIcon.setImageResource(R.drawable.ic_actionbar_globe);
					globeIcon.setOnClickListener(new Button.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							activity.onAction( R.id.menu_globe);
						}});
					
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)globeIcon.getLayoutParams();
					// On the map screen the map icon is gone, so the globe anchors to the clock
					// icon instead.
					if (activity.getClass() == MapActivity.class)
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_clock);
					else
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_map);
					moonIcon.setVisibility(View.GONE);
				}
				if (activity.getClass() == MapActivity.class) {
					mapIcon.setVisibility(View.GONE);
				}
				else {
					mapIcon.setImageResource(R.drawable.ic_actionbar_map);
					mapIcon.setOnClickListener(new Button.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							activity.onAction( R.id.menu_map);
						}});
					
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)mapIcon.getLayoutParams();
					if (activity.getClass() == ClockActivity.class) {
						// Position depends on the clock's compass mode
						invalidate(activity);
					}
					else {
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_clock);
					}
				}
				clockIcon.setImageResource(R.drawable.ic_actionbar_clock);
				clockIcon.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.onAction( R.id.menu_clock);
					}});
				compassIcon.setImageResource(R.drawable.ic_actionbar_compass);
				compassIcon.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.onAction( R.id.menu_compass);
					}});
				
				if (activity.getClass() == ClockActivity.class) {
					// Clock is a special case, which has one of these two invisible at any given time
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)clockIcon.getLayoutParams();
					// Both sit in the same slot. invalidate keeps exactly one of them visible.
					layout.addRule(RelativeLayout.LEFT_OF, R.id.pseudo_menu);
					layout = (RelativeLayout.LayoutParams)compassIcon.getLayoutParams();
					layout.addRule(RelativeLayout.LEFT_OF, R.id.pseudo_menu);
				}
				else {
					RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)clockIcon.getLayoutParams();
					layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_compass);
					layout = (RelativeLayout.LayoutParams)compassIcon.getLayoutParams();
					if (activity.getClass() == GlobeActivity.class)
						layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_find_moon);
					else
						layout.addRule(RelativeLayout.LEFT_OF, R.id.pseudo_menu);
				}
			}
		}

		@Override
		public void onCreateOptionsMenu( Menu menu ) {
			// These items are shown as icons on the compat action bar
			menu.removeItem(R.id.menu_globe);
			menu.removeItem(R.id.menu_map);
			menu.removeItem(R.id.menu_clock);
			menu.removeItem(R.id.menu_compass);
			menu.removeItem(R.id.menu_find_moon);
		}
/** Save the new text, and update the ActionBar with it */
		public void setSubtitle(String text) {
			subtitleText = text;
			setProgressText();
		}

		public void setProgress(float newProgress) {
			progress = newProgress;
			setProgressText();
			if (DonutActionBar.this.compatActionBar != null && DonutActionBar.this.compatActionBar.getVisibility() == View.VISIBLE) {
					if (progress > 0) {
						// Progress is a fraction of the bar width, for example 0.25 × 480 px = 120
						// px.
						progressBar.getLayoutParams().width = (int) (progress * compatActionBar.getWidth());
						progressBar.setVisibility(View.VISIBLE);
					}
					else {
						// Fade out, when done
						AlphaAnimation fader = new AlphaAnimation(1.0f, 0.0f);
						// The bar fades over 1 s, then goes INVISIBLE, which keeps its layout
						// slot.
						fader.setDuration(1000);
						fader.setRepeatCount(0);
						progressBar.startAnimation( fader );
						progressBar.setVisibility(View.INVISIBLE);
					}
			}
		}
		/** Subtitle shows something 'meaningful', whether the true
		 * subtitle_text, progress, or both.
		 * 
		 * @return the result CharSequence for use by overriders
		 */
		protected CharSequence setProgressText() {
			final StringBuilder result = new StringBuilder();

			if (progress > 0) {
				// Rounded to a whole percent, for example 0.456 gives "<loading>: 46%".
				result.append( loading ).append( ": " ).append( Math.round(progress * 100) ).append('%');
				// Indicate both the real subtitle and the progress
				if (!TextUtils.isEmpty(subtitleText)) {
					// With subtitle "Paris" this becomes "Paris (<loading>: 46%)". Without a
					// subtitle it is just the progress text, and with neither it is empty.
					result.insert(0, " (").append(')');
				}
			}
			if (!TextUtils.isEmpty(subtitleText))
				result.insert(0, subtitleText);
			
			// Null from API 11 on. The real ActionBar gets the text in
			// HoneycombActionBar.setProgressText.
			if (subtitle != null)
				subtitle.setText(result);
			return result;
		}
		@Override
		public void invalidate(Activity context) {
			if (context.getClass() == ClockActivity.class) {
				ClockActivity activity = (ClockActivity) context;
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)mapIcon.getLayoutParams();
				// Focus moves to the newly shown icon before the other is hidden, so keyboard
				// focus isn't lost with the GONE view.
				if (activity.clockFrag.clock.getCompassMode()) {
					// compass active, so show clock as option, hide compass
					clockIcon.setVisibility(View.VISIBLE);
					if (compassIcon.hasFocus())
						clockIcon.requestFocus();
					compassIcon.setVisibility(View.GONE);
					layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_clock);
				}
				else {
					// clock active, so show compass as option, hide clock
					compassIcon.setVisibility(View.VISIBLE);
					if (clockIcon.hasFocus())
						compassIcon.requestFocus();
					clockIcon.setVisibility(View.GONE);
					layout.addRule(RelativeLayout.LEFT_OF, R.id.menu_compass);
				}
			}
		}

	}
	
	/** Wrapper for the 3.0 ActionBar */
	@TargetApi(11) @SuppressWarnings("unused")
	private static class HoneycombActionBar extends DonutActionBar {
		protected ActionBarActivity parent;
		protected ActionBar realActionBar;
		
		HoneycombActionBar( ActionBarActivity activity ) {
			super( activity );
			// A layout may include the compat bar even when the real ActionBar is used, so it is
			// hidden here.
			if (compatActionBar != null)
				compatActionBar.setVisibility( View.GONE );
			parent = activity;
			realActionBar = activity.getActionBar();
		}
		@Override
		public void onCreateOptionsMenu( Menu menu ) {
			// Do nothing, menu is handled by the real ActionBar
		}
		
		@Override
		public void setProgress(float newProgress) {
			super.setProgress(newProgress);
			// Called after super, which stores the new value in progress.
			if (progress <= 0) {
				parent.setProgressBarVisibility(false);
			}
			else {
				// The window progress range is 0 to 10000, so 0.5 becomes 5000.
				parent.setProgress((int)(progress*10000));
				parent.setProgressBarVisibility(true);
			}
		}
		
		@Override
		protected CharSequence setProgressText() {
			CharSequence result = super.setProgressText();
			// The real ActionBar shows the same combined subtitle and progress text as the compat
			// bar.
			realActionBar.setSubtitle( result );
			return result;
		}
		@Override
		public void invalidate(Activity activity) {
			// This triggers onCreateOptionsMenu again, so the action items reflect the current
			// state.
			activity.invalidateOptionsMenu();
		}
	}
	/** Wrapper 4.0 ActionBar */
	@TargetApi(14) @SuppressWarnings("unused")
	private static class IceCreamSandwichActionBar extends HoneycombActionBar {

		/**
		 * Narrow screens get an empty logo in place of the app icon, just as the compat bar hides
		 * its icon.
		 */
		private IceCreamSandwichActionBar( ActionBarActivity activity ) {
			super( activity );
			// Blank out the app icon on narrow screens
			if (!activity.getResources().getBoolean(R.bool.is_wide))
				realActionBar.setIcon( R.drawable.empty_logo );
		}
	}
}
