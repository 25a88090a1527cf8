/*
 * Hosts an OpenGL globe inside a retained fragment and ties its rendering to the fragment and view
 * lifecycles. When the activity is created, a UiCreator thread builds the ForegroundUI renderer
 * holder and then posts back to the UI thread to add a GLSurfaceView to the globe container.
 * onStop records the map cache code and the device location, and onStart compares them to decide
 * whether the view must be reset. Layer toggles from the popup menu are written to preferences by
 * applyPref, and onSharedPreferenceChanged applies them either at once or through the debounced
 * prefHandler, which finally reloads through updateTime. Time-change broadcasts received by
 * ForegroundUI keep the clock markers and the selected location in step.
 */
package com.garvatec.android.globe;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PointF;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.PrefSyncService;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;
import com.garvatec.android.map.MapRenderer;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UserDatabase;
import com.google.android.material.snackbar.Snackbar;

import dev.raltelio.chrono.SavedPlace;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.FeatureUtils;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import name.raltelio.common.spacetime.MapUtility;
import name.raltelio.common.spacetime.TimeChangeReceiver;
import name.raltelio.common.ui.ResizeEvent;
import name.raltelio.common.ui.SizeChangeListener;
import name.raltelio.common.ui.SizedRelativeLayout;
import name.raltelio.common.ui.ZoomControl;
import name.raltelio.common.ui.ZoomListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobeFragment extends Fragment implements View.OnTouchListener, ZoomListener, SizeChangeListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, PopupMenu.OnMenuItemClickListener {
	private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.loggingConfig;
	/**
	 * Static lock held around each glView.onResume call, so the calls from onStart and createViews
	 * never overlap.
	 */
	private static final ReentrantLock renderLock = new ReentrantLock();
	// Application state
	public static Location lastLocation;
	// Application objects
	private GlobeActivity activity;
	private SizedRelativeLayout rootLayout;
	private ViewGroup globeContainer;
	private ZoomControl zoomControls;
	private ImageButton fullscreenButton, layersButton, sensorsButton;
	private UiCreator uiCreator;
	private PopupMenu layersMenu;
	private MenuItem markersItem, labelsItem, seaItem, iceItem, nightItem, dayItem, sunItem, sunRisetItem, cityLightsItem, cloudsItem, moonItem, atmoItem, starsItem;
	// Globals
	private volatile ForegroundUI globe = null;
	private volatile GLSurfaceView glView = null;
	private boolean hasSensors;
	private DisplayMetrics displayMetrics;
	private Resources r;
	private Location lastStopLocation;
	private MapRenderer mapRenderer = null;
	/**
	 * savedState holds the map cache code captured in onStop. refreshInterval is in milliseconds:
	 * it defaults to 30 minutes and onStart replaces it from the "interval" preference.
	 */
	private int savedState, refreshInterval = 30 * 60 * 1000;
	/**
	 * Zero means no saved zoom. zoomBy records the camera distance here, and the ForegroundUI
	 * constructor restores it when a new globe is built.
	 */
	private float savedZoom = 0;
	/**
	 * A lastUpdateTime of 0 makes the next updateTime reload the renderer. applyPref sets
	 * refreshDelay to 0 so its refresh runs at once, and the handler sets it back to 1000 ms
	 * afterwards.
	 */
	private long lastUpdateTime, refreshDelay = 1000;
	private boolean started = false;
	/**
	 * Debounces preference refreshes: each sender removes the pending message 0 before posting a
	 * new one, so a burst of changes inside the delay causes a single reload.
	 */
	private Handler prefHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (debugFlags.enabled) Log.d("GlobeFragment", "prefChangeHandler.handleMessage");
			// With lastUpdateTime at 0, the difference between now and it exceeds refreshInterval,
			// so updateTime is sure to call refreshRenderer.
			lastUpdateTime = 0;
			updateTime(false);
			if (getContext() instanceof Activity) ((Activity) getContext()).invalidateOptionsMenu();
			refreshDelay = 1000;
			return false;
		}
	});
	private PrefsWrapper prefs;
	private PrefSyncService.SyncController watchFaceSync;

	/**
	 * Resumes a paused globe before asking for a redraw; otherwise the redraw request would fall
	 * on a stopped renderer.
	 */
	private void redrawGlobe() {
		if (globe == null) return;
		if (globe.paused) globe.resumeRendering();
		globe.shouldRedraw(true);
	}

	/**
	 * Tilts the camera to match the vertical offset of the globe within the layout. yOffset is the
	 * offset as a fraction of the globe diameter, and the tilt is atan2(yOffset, 4); for example,
	 * an offset of 200 px with a radius of 250 gives 200/500 = 0.4 and a tilt of about 0.0997 rad.
	 */
	private void updateTilt() {
		if (glView == null || glView.getHeight() == 0) return;
		// Skips layouts shorter than 100 px, for which no tilt is computed.
		if (rootLayout == null || rootLayout.getHeight() < 100 || globe == null) return;
		View illo = activity.findViewById(R.id.legacy_content);
		float offset;
		// In layout mode 1 the offset is the width the root layout has beyond the GL view; in the
		// other modes it is the negated top of the legacy content view.
		if (GlobeActivity.getLayoutMode() == 1)
			offset = rootLayout.getWidth() - glView.getWidth();
		else offset = -illo.getTop();
		float yOffset = offset / (globe.getGlobeRadius() * 2.0f);
		globe.renderer.tilt = (float) Math.atan2(yOffset, 4);
		globe.shouldRedraw(false);
	}

	private boolean isMoonEnabled() {
		return prefs.getBooleanRes("globe_moon", R.bool.pref_globe_moon_default);
	}

	private boolean isStarsEnabled() {
		return prefs.getBooleanRes("globe_stars", R.bool.pref_globe_stars_default);
	}

	private boolean isSunEnabled() {
		return prefs.getBooleanRes("globe_sun", R.bool.pref_globe_sun_default);
	}

	/**
	 * Resetting refreshDelay to 0 first makes any debounced refresh on this path run on the next
	 * handler turn. The preference is always saved, but the renderer is only updated while the
	 * globe is built and not paused.
	 */
	private void applyPref(String prefKey, boolean prefValue) {
		refreshDelay = 0;
		prefs.putValue(prefKey, prefValue);
		if (globe != null && globe.renderer != null && !globe.paused) {
			switch (prefKey) {
				case "globe_atmo":
				case "globe_markers":
				case "globe_labels":
					globe.renderer.mapRenderer.refresh(false);
					globe.shouldRedraw(false);
					break;
				case "globe_day":
				case "globe_shadow":
				case "globe_sun_riset":
					// Devices with large memory rebuild the lighting in place; the others go
					// through the debounced full reload.
					if (GlobeGraphics.isLargeMemoryDevice(activity)) {
						globe.renderer.refreshLighting();
						globe.shouldRedraw(false);
					} else {
						prefHandler.removeMessages(0);
						prefHandler.sendEmptyMessageDelayed(0, refreshDelay);
					}
					break;
				case "globe_stars":
				case "globe_sun":
					globe.renderer.refreshSpecs();
					globe.shouldRedraw(false);
					break;
				case "globe_moon":
					globe.renderer.refreshMoon();
					activity.invalidateOptionsMenu();
					break;
				default:
					prefHandler.removeMessages(0);
					prefHandler.sendEmptyMessageDelayed(0, refreshDelay);
			}
		}
		activity.prefsChanged = true;
	}

	private void updateMoonItemState() {
		if (globe == null || globe.renderer == null || moonItem == null) return;
		// The moon item is enabled only once the renderer is ready and the camera distance is at
		// least 0.80.
		moonItem.setEnabled(globe.renderer.ready && globe.renderer.cameraDistance >= 0.80);

	}

	private void updateZoomControls() {
		if (globe == null || globe.renderer == null || zoomControls == null) return;
		// tryAcquire never blocks. If the draw lock is busy the controls are updated anyway, and
		// the finally block releases only a permit that was actually acquired.
		boolean acquired = globe.renderer.drawLock.tryAcquire();
		try {
			// Zoom in stays available while the camera distance is above minZoom, and zoom out
			// while it is below maxZoom.
			zoomControls.setZoomInEnabled(globe.renderer.cameraDistance > globe.minZoom);
			zoomControls.setZoomOutEnabled(globe.renderer.cameraDistance < globe.maxZoom);
			updateMoonItemState();
		} finally {
			if (acquired) globe.renderer.drawLock.release();
		}
	}

	/**
	 * Releases cached globe resources
	 */
	public void releaseMemory() {
		// Acts only after a reload has happened. Zeroing lastUpdateTime makes the next updateTime
		// reload the renderer after resetView.
		if (lastUpdateTime > 0) {
			lastUpdateTime = 0;
			if (globe != null) {
				globe.resetView();
			}
			System.gc();
		}
	}

	/**
	 * Update to show the current time
	 */
	public void updateTime(boolean force) {
		// The orientation is reloaded on every call. The markers and renderer are refreshed only
		// when the override clock has moved more than refreshInterval from the last update, in
		// either direction; with 30 minutes (1,800,000 ms), a jump of 31 minutes refreshes and one
		// of 10 minutes does not.
		if (globe != null) {
			globe.loadOrientation();
			long now = ClockUtils.getOverrideTimeMillis();
			if (Math.abs(now - lastUpdateTime) > refreshInterval) {
				globe.refreshRenderer();
				lastUpdateTime = now;
			}
			globe.shouldRedraw(true);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, final int oldw, final int oldh) {
		if (debugFlags.enabled)
			Log.d("GlobeFragment", "onSizeChanged from " + oldw + "x" + oldh + " to " + w + "x" + h);
		// In fullscreen the overlay buttons are hidden and the markers fade out with a duration of
		// 0, which makes them vanish at once.
		if (activity.fullscreen) {
			layersButton.setVisibility(View.GONE);
			fullscreenButton.setVisibility(View.GONE);
			sensorsButton.setVisibility(View.GONE);
			if (globe != null) {
				globe.resetMarkers(0);
				globe.dismissSnackbar();
				globe.scheduleRedraw();
			}
		} else if (oldw >= displayMetrics.widthPixels && oldh >= displayMetrics.heightPixels) {
			layersButton.setVisibility(View.VISIBLE);
			if (hasSensors) sensorsButton.setVisibility(View.VISIBLE);
			// Multi-window mode exists only from API level N; inside it the fullscreen button
			// stays hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (activity.isInMultiWindowMode())
					fullscreenButton.setVisibility(View.GONE);
				else fullscreenButton.setVisibility(View.VISIBLE);
			} else fullscreenButton.setVisibility(View.VISIBLE);
			if (globe != null) {
				globe.animateMarkers(0);
				globe.scheduleRedraw();
			}
		}
		// The zoom is rescaled only after the first frame has been drawn and when the previous
		// size is known, so the first layout never changes the zoom.
		if (oldh > 0 && oldw > 0 && globe != null && globe.frameReady && glView != null) {
			float zoom;
			// Growth is clamped to a factor of at least 1 and shrinking to at most 1. For example,
			// 1000x600 becoming 1000x1000 gives min(1000,1000)/max(500,600) = 1.667, and 1000x1000
			// becoming 1000x600 gives max(500,600)/min(1000,1000) = 0.6.
			if (h > oldh && oldh < oldw) {
				zoom = Math.max(1, Math.min(w, h) / (float) Math.max(w / 2, oldh));
				if (debugFlags.enabled)
					Log.v("GlobeFragment", "onSizeChanged h1 zoom = " + zoom);
			} else if (h < oldh && h < w) {
				zoom = Math.min(1, Math.max(w / 2, h) / (float) Math.min(w, oldh));
				if (debugFlags.enabled)
					Log.v("GlobeFragment", "onSizeChanged h2 zoom = " + zoom);
			} else if (w > oldw) {
				zoom = Math.max(1, Math.min(w, h) / (float) Math.max(oldw, h / 2));
				if (debugFlags.enabled)
					Log.v("GlobeFragment", "onSizeChanged w1 zoom = " + zoom);
			} else {
				zoom = Math.min(1, Math.max(w, h / 2) / (float) Math.min(oldw, h));
				if (debugFlags.enabled)
					Log.v("GlobeFragment", "onSizeChanged w2 zoom = " + zoom);
			}
			globe.zoomBy(zoom);
		}
		updateTilt();
	}


	@Override
	public void onZoom(boolean zoomIn) {
		if (debugFlags.enabled)
			Log.v("GlobeFragment", "onZoom: " + (zoomIn ? "in" : "out"));
		// Each step divides or multiplies the current zoom by 0.67, so zooming in once and then
		// out once returns to the starting zoom.
		if (zoomIn) globe.zoomTo(globe.getZoom() / 0.67f);
		else globe.zoomTo(globe.getZoom() * 0.67f);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (debugFlags.enabled) Log.d("GlobeFragment", "onActivityCreated");
		// The sensors button is offered only on devices with an accelerometer or a compass.
		hasSensors = FeatureUtils.hasFeature(activity, PackageManager.FEATURE_SENSOR_ACCELEROMETER) ||
				FeatureUtils.hasFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS);
		if (hasSensors) sensorsButton.setOnClickListener(this);
		else sensorsButton.setVisibility(View.GONE);
		// The ForegroundUI is built on a worker thread; UiCreator then hands the view creation
		// back to the UI thread.
		if (!activity.isFinishing()) {
			uiCreator = new UiCreator();
			uiCreator.thread = new Thread(uiCreator);
			uiCreator.thread.start();
		}
		// In launch mode 9 the zoom controls stay on screen and do not auto-dismiss.
		if (GlobeActivity.launchMode == 9) {
			zoomControls.showControls();
			zoomControls.setAutoDismiss(false);
		}
		// The menu item fields stay null until this point, which is why updateMoonItemState checks
		// moonItem for null.
		layersMenu = new PopupMenu(activity, layersButton);
		layersMenu.inflate(R.menu.menu_globe_layers);
		layersMenu.setOnMenuItemClickListener(this);
		Menu menu = layersMenu.getMenu();
		markersItem = menu.findItem(R.id.menu_markers);
		labelsItem = menu.findItem(R.id.menu_labels);
		seaItem = menu.findItem(R.id.menu_sea);
		iceItem = menu.findItem(R.id.menu_ice);
		nightItem = menu.findItem(R.id.menu_night);
		cityLightsItem = menu.findItem(R.id.menu_citylights);
		dayItem = menu.findItem(R.id.menu_day);
		sunItem = menu.findItem(R.id.menu_sun);
		sunRisetItem = menu.findItem(R.id.menu_sun_riset);
		cloudsItem = menu.findItem(R.id.menu_clouds);
		moonItem = menu.findItem(R.id.menu_moon);
		atmoItem = menu.findItem(R.id.menu_atmo);
		starsItem = menu.findItem(R.id.menu_stars);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (debugFlags.enabled) Log.d("GlobeFragment", "onAttach");
		// The host must be a GlobeActivity; any other host raises a ClassCastException here.
		activity = (GlobeActivity) context;
		prefs = new PrefsWrapper(context);
		r = getResources();
		displayMetrics = r.getDisplayMetrics();
		watchFaceSync = new PrefSyncService.SyncController(context);
		watchFaceSync.filter = new ClockUtils.CombinedPrefFilter();
	}

	@Override
	public void onClick(View view) {
		// Clicks on buttons faded almost to invisibility are ignored.
		if (view.getAlpha() < 0.01f) return;
		if (view == fullscreenButton) {
			if (globe != null) globe.scheduleRedraw();
			activity.toggleFullscreen();
		} else if (view == sensorsButton) {
			// Only the preference is flipped here; onSharedPreferenceChanged then starts or stops
			// the sensors.
			if (globe != null) prefs.putValue("globe_accel", !globe.accelEnabled);
		} else if (view == layersButton) {
			// Each check state is read from the matching renderer layer, except moon, stars and
			// sun, which come from preferences. Labels can only be enabled while markers are
			// shown, and the sea item is checked when its layer is absent.
			if (mapRenderer.hasLayer(512)) {
				markersItem.setChecked(true);
				labelsItem.setChecked(mapRenderer.hasLayer(1024));
				labelsItem.setEnabled(true);
			} else {
				markersItem.setChecked(false);
				labelsItem.setChecked(false);
				labelsItem.setEnabled(false);
			}
			cloudsItem.setChecked(mapRenderer.hasLayer(8));
			moonItem.setChecked(isMoonEnabled());
			atmoItem.setChecked(mapRenderer.hasLayer(128));
			starsItem.setChecked(isStarsEnabled());
			seaItem.setChecked(!mapRenderer.hasLayer(2));
			iceItem.setChecked(mapRenderer.hasLayer(4));
			nightItem.setChecked(mapRenderer.hasLayer(16));
			if (mapRenderer.hasLayer(64)) {
				dayItem.setChecked(true);
			} else {
				dayItem.setChecked(false);
				sunItem.setChecked(false);
			}
			sunRisetItem.setChecked(mapRenderer.hasLayer(256));
			sunItem.setChecked(isSunEnabled());
			cityLightsItem.setChecked(mapRenderer.hasLayer(32));
			// At least one of night and day stays on. Without night, day is forced on and locked,
			// and city lights and sunrise/sunset are cleared and disabled; without day, night is
			// locked and sun and sunrise/sunset are disabled.
			if (!nightItem.isChecked()) {
				dayItem.setChecked(true);
				dayItem.setEnabled(false);
				sunItem.setEnabled(true);
				cityLightsItem.setChecked(false);
				cityLightsItem.setEnabled(false);
				sunRisetItem.setEnabled(false);
				sunRisetItem.setChecked(false);
			} else if (!dayItem.isChecked()) {
				nightItem.setChecked(true);
				nightItem.setEnabled(false);
				cityLightsItem.setEnabled(true);
				sunItem.setChecked(false);
				sunItem.setEnabled(false);
				sunRisetItem.setEnabled(false);
				sunRisetItem.setChecked(false);
			} else {
				nightItem.setEnabled(true);
				dayItem.setEnabled(true);
				cityLightsItem.setEnabled(true);
				sunItem.setEnabled(true);
				sunRisetItem.setEnabled(true);
			}
			layersMenu.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugFlags.enabled) Log.d("GlobeFragment", "onCreate");
		// The retained instance keeps globe, mapRenderer, savedZoom and the timestamps across
		// configuration changes, while the views are recreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (debugFlags.enabled) Log.d("GlobeFragment", "onCreateView");

		rootLayout = (SizedRelativeLayout) inflater.inflate(R.layout.globe_fragment, container, false);
		rootLayout.setSizeChangeListener(this);
		rootLayout.setOnTouchListener(this);
		// In layout mode 0 the bottom padding is set to the height of the ad view when that view
		// is visible, so the globe is not drawn beneath it.
		if (GlobeActivity.getLayoutMode() == 0) {
			GlobeActivity activity = this.activity;
			View adView = activity.findViewById(r.getIdentifier("ad_view", "id", activity.getPackageName()));
			if (adView != null && adView.getVisibility() == View.VISIBLE)
				rootLayout.setPadding(0, rootLayout.getPaddingTop(), 0, adView.getHeight());
		}
		zoomControls = rootLayout.findViewById(R.id.zoom_controls);
		zoomControls.setZoomListener(this);
		fullscreenButton = rootLayout.findViewById(R.id.fullscreen);
		if (BaseApplication.isNook) fullscreenButton.setVisibility(View.GONE);
		else fullscreenButton.setOnClickListener(this);
		layersButton = rootLayout.findViewById(R.id.layers);
		layersButton.setOnClickListener(this);
		sensorsButton = rootLayout.findViewById(R.id.sensors);
		// Registered for each created view and unregistered in onDestroyView, which keeps the
		// registration paired with the view lifecycle.
		EventBus.getDefault().register(this);

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		if (debugFlags.enabled) Log.d("GlobeFragment", "onDestroy");
		if (globe != null) {
			// The globe is torn down in order: time broadcasts are unregistered first, then a
			// pending UiCreator is interrupted, and only then is the globe closed.
			globe.unregisterTimeChanges();
		}
		if (uiCreator != null) uiCreator.cancelCreation();
		lastUpdateTime = 0;
		if (globe != null) globe.close();
		globe = null;
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (debugFlags.enabled) Log.d("GlobeFragment", "onDestroyView");
		// The GL view is dropped with the view hierarchy, but the retained globe survives; the
		// next onActivityCreated starts a UiCreator that reuses the globe and builds a new
		// GLSurfaceView.
		if (globeContainer != null && glView != null) {
			globeContainer.removeView(glView);
			glView = null;
		}
		EventBus.getDefault().unregister(this);

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ResizeEvent resizeEvent) {
		if (debugFlags.enabled) Log.d("GlobeFragment", "onEvent() called with: ResizeEvent = [" + resizeEvent + "]");
		// Keeps the bottom padding equal to the reported height in layout mode 0, and sets it only
		// when the value has changed.
		if (GlobeActivity.getLayoutMode() == 0 && rootLayout != null) {
			if (resizeEvent.getHeight() != rootLayout.getPaddingBottom())
				rootLayout.setPadding(0, rootLayout.getPaddingTop(), 0, resizeEvent.getHeight());
		}
		if (globe != null) globe.shouldRedraw(false);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The new state is the inverse of the current check mark. The item itself is not toggled
		// here; onClick re-reads the states the next time the menu opens.
		boolean newState = ! item.isChecked();
		switch (item.getItemId()) {
			case R.id.menu_markers:
				applyPref("globe_markers", newState);
				break;
			case R.id.menu_labels:
				applyPref("globe_labels", newState);
				break;
			case R.id.menu_sea:
				applyPref("globe_sea", newState);
				break;
			case R.id.menu_ice:
				applyPref("globe_ice", newState);
				break;
			case R.id.menu_night:
				applyPref("globe_shadow", newState);
				break;
			case R.id.menu_day:
				applyPref("globe_day", newState);
				break;
			case R.id.menu_sun:
				applyPref("globe_sun", newState);
				break;
			case R.id.menu_sun_riset:
				applyPref("globe_sun_riset", newState);
				break;
			case R.id.menu_citylights:
				applyPref("globe_citylights", newState);
				break;
			case R.id.menu_atmo:
				applyPref("globe_atmo", newState);
				break;
			case R.id.menu_moon:
				applyPref("globe_moon", newState);
				break;
			case R.id.menu_stars:
				applyPref("globe_stars", newState);
				break;
			case R.id.menu_clouds:
				applyPref("globe_clouds", newState);
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onPause() {
		if (debugFlags.enabled) Log.d("GlobeFragment", "onPause");
		// Pausing stores the globe center in lastLocation. The preference listener is removed here
		// and registered again in onResume.
		if (globe != null) globe.pauseRendering();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		if (debugFlags.enabled) Log.d("GlobeFragment", "onResume");
		super.onResume();
		if (globe != null && globe.paused) globe.resumeRendering();
		activity.setToolbarTitle(R.string.globe);
		// Mark as the last-used activity
		prefs.edit().putInt("last_activity", 0).apply();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys without the "globe_" prefix are ignored, and so are all changes while the globe is
		// missing or paused.
		if (!key.startsWith("globe_")) return;
		if (debugFlags.enabled)
			Log.d("GlobeFragment", "onSharedPreferenceChanged, key = [" + key + "]");
		if (globe == null || globe.renderer == null || globe.paused) return;
		switch (key) {
			case "globe_atmo":
				globe.renderer.mapRenderer.refresh(false);
				globe.shouldRedraw(false);
				break;
			case "globe_day":
			case "globe_shadow":
			case "globe_sun_riset":
				if (GlobeGraphics.isLargeMemoryDevice(activity)) {
					globe.renderer.refreshLighting();
					globe.shouldRedraw(false);
				} else {
					prefHandler.removeMessages(0);
					// The debounced path ends in prefHandler, which forces a full reload through
					// updateTime.
					prefHandler.sendEmptyMessageDelayed(0, refreshDelay);
				}
				break;
			case "globe_stars":
			case "globe_sun":
				globe.renderer.refreshSpecs();
				globe.shouldRedraw(false);
				break;
			case "globe_moon":
				globe.renderer.refreshMoon();
				activity.invalidateOptionsMenu();
				break;
			case "globe_accel":
				if (globe == null || globe.renderer == null) break;
				// The sensor preference takes effect only when the camera distance is at least
				// 1.125. Below that, accelEnabled is left unchanged, matching the disabled icon
				// that updateAccelIcon shows for the same threshold.
				if (globe.renderer.cameraDistance >= 1.125f) {
					globe.accelEnabled = sharedPreferences.getBoolean(key, globe.accelEnabled);
					globe.refreshAccelIconAsync();
					if (globe.accelEnabled) globe.startSensors();
					else {
						globe.stopSensors();
						// ObjectAnimator needs a setZAngle setter on the renderer; the animation
						// turns the globe back from its current zAngle to 0.
						ObjectAnimator rotAnim = ObjectAnimator.ofFloat(globe.renderer, "zAngle", globe.renderer.zAngle, 0);
						rotAnim.setInterpolator(globe.accelerateInterpolator);
						rotAnim.start();
					}
					activity.onSensorModeChanged(this);
				}
				break;
			default:
				prefHandler.removeMessages(0);
				prefHandler.sendEmptyMessageDelayed(0, refreshDelay);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (debugFlags.enabled) Log.d("GlobeFragment", "onStart");
		// The preference holds minutes as a string, so "30" becomes 1,800,000 ms; a non-integer
		// value throws NumberFormatException.
		refreshInterval = Integer.parseInt(prefs.getStringRes("interval", R.string.pref_interval_default)) * 60000;

		NamedPlace myLocation = DeviceLocation.getPlace(activity);
		renderLock.lock();
		try {
			// The GL view is resumed only once the renderer exists; if createViews runs later, it
			// resumes the view itself because started is true.
			if (glView != null && globe != null && globe.renderer != null) glView.onResume();
		} catch (Throwable t) {
			renderLock.unlock();
			throw t;
		}
		renderLock.unlock();
		started = true;
		long now = ClockUtils.getOverrideTimeMillis();
		boolean updateTime = true;
		// The first start creates the MapRenderer. Later starts skip the reset only when the cache
		// code matches the one saved in onStop, less than twice the interval has passed, and the
		// location is unchanged.
		if (mapRenderer == null) {
			int maxImageSize = ClockUtils.getMaxImageSize(activity);
			mapRenderer = new MapRenderer(activity, prefs, 2, 7,
					maxImageSize, maxImageSize / 2, 1);
		} else {
			mapRenderer.refresh(true);
			if (savedState == mapRenderer.getCacheCode()
					&& Math.abs(now - lastUpdateTime) <= refreshInterval * 2
					&& LocationUtils.isSameLocation(myLocation.getLocation(), lastStopLocation))
				updateTime = false;
		}

		// releaseMemory resets the view, and the interval timer then restarts at the current time.
		if (updateTime) {
			releaseMemory();
			lastUpdateTime = now;
		}
		if (globe != null) globe.loadOrientation();
		if (prefs.getBoolean("watch_face_sync", getResources().getBoolean(R.bool.pref_watch_face_sync_default))) watchFaceSync.start();
	}

	@Override
	public void onStop() {
		if (debugFlags.enabled) Log.d("GlobeFragment", "onStop");
		// Saves the cache code and the current location that the next onStart compares against,
		// then stops rotation, frees renderer resources and pauses the GL surface.
		watchFaceSync.stop();
		if (mapRenderer != null) savedState = mapRenderer.getCacheCode();
		NamedPlace myLocation = DeviceLocation.getPlace(activity);
		lastStopLocation = myLocation.getLocation();
		activity.onFragmentStop();
		if (globe != null && globe.renderer != null) {
			globe.renderer.stopRotation();
			globe.renderer.releaseResources();

		}
		if (glView != null) glView.onPause();
		started = false;
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// When the finger lifts, the zoom button states are refreshed and the controls are shown;
		// all touch handling itself is left to the globe.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			updateZoomControls();
			zoomControls.showControls();
		}
		if (globe != null) return globe.handleTouch(event);
		else return false;
	}

	@Override
	public String toString() {
		return "Globe";
	}

	/**
	 * A GlobeUI bound to this fragment's views. It listens for time and clock broadcasts and keeps
	 * the globe markers in step with the saved zones.
	 */
	public class ForegroundUI extends GlobeUI implements TimeChangeReceiver.TimeChangeListener {
		private Snackbar snackbar = null;
		private TimeChangeBus timeBus;
		/**
		 * Set by onFrameDrawn; onSizeChanged rescales the zoom only after it becomes true.
		 */
		boolean frameReady = false;

		ForegroundUI() {
			super(GlobeFragment.this.activity);
			if (debugFlags.enabled) Log.d("GlobeFragment", "ForegroundUI constructor");
			timeBus = new TimeChangeBus(this, 65535);

			gestureDetector = new GestureDetector(getContext(), new TapListener());
			// Nook devices, and devices without a gyroscope whose manufacturer string starts with
			// the checked prefix, get sensor delay 1; all others get 0.
			if (BaseApplication.isNook || !gyroEnabled && Build.MANUFACTURER.toLowerCase().startsWith("moto"))
				sensorDelay = 1;
			else sensorDelay = 0;
			// Restores the camera distance recorded by zoomBy before the globe was rebuilt.
			if (savedZoom != 0) renderer.cameraDistance = savedZoom;

			// The constructor runs on the UiCreator worker thread, so the icon update has to be
			// posted to the UI thread.
			refreshAccelIconAsync();
		}

		private void scheduleRedraw() {
			// Each call creates a handler on the calling thread's looper and redraws without
			// rotation after 100 ms.
			Handler redrawHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					return onRedrawMessage(msg);
				}
			});
			redrawHandler.sendEmptyMessageDelayed(0, 100);
		}

		private void dismissSnackbar() {
			if (snackbar != null) snackbar.dismiss();
		}

		private void resetMarkers(long duration) {
			for (GlobeMarker marker : renderer.getMarkers()) {
				marker.fadeOut(duration);
			}
		}

		private boolean onRedrawMessage(Message msg) {
			shouldRedraw(false);
			return false;
		}

		private void updateAccelIcon() {
			// The icon has three states: disabled below a camera distance of 1.125, otherwise on
			// or off following accelEnabled.
			if (renderer != null & renderer.cameraDistance < 1.125f)
				GlobeFragment.this.sensorsButton.setImageResource(R.drawable.ic_360_white_off_24dp_disabled);
			else if (accelEnabled)
				GlobeFragment.this.sensorsButton.setImageResource(R.drawable.ic_360_white_on_24dp);
			else
				GlobeFragment.this.sensorsButton.setImageResource(R.drawable.ic_360_white_off_24dp_enabled);
		}

		private void loadLocationMarkers() {
			if (debugFlags.enabled) Log.d("GlobeFragment", "loadLocationMarkers");
			// Time broadcasts are registered only between onStart and onStop.
			if (started) timeBus.register(getContext());
			// All current markers start out as removal candidates. Each coordinate-only zone with
			// an id keeps its marker, which fades in over 250 ms, or gets a new one; the markers
			// left over are removed.
			ArrayList<GlobeMarker> toRemove = new ArrayList<GlobeMarker>();
			for (GlobeMarker marker : renderer.getMarkers()) toRemove.add(marker);
			Integer selectedId = ClockUtils.getSelectedId();
			Cursor clocks = UserDatabase.Companion.getInstance(activity).queryAllZones();
			int clockCount = 0;
			try {
				while (clocks.moveToNext()) {
					Integer id = null;
					SavedPlace clock = UserDatabase.Companion.createZone(activity, clocks, null);
					if (clock != null) {
						id = clock.getPlaceId();
					}
					if (id != null && clock.isCoordinateOnly()) {
						GlobeMarker marker1 = renderer.findMarker(id);
						if (marker1 == null) addClockMarker(clock);
						else {
							toRemove.remove(marker1);
							marker1.fadeIn(250L);
						}
						// The selected clock's marker is selected and the globe is centered on its
						// location.
						if (id.equals(selectedId)) {
							marker1 = renderer.selectMarker(selectedId);
							applyLocation(marker1.place.getLocation());
						}
						clockCount++;
					}
				}
			} finally {
				clocks.close();
			}
			for (GlobeMarker markerd : toRemove)
				renderer.removeMarker(markerd.getPlaceId());
			RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams) fullscreenButton.getLayoutParams();
			// In layout mode 1, with at most one clock or a hidden panel, the fullscreen button
			// moves to the end side below the layers button; in every other case it sits at the
			// top start.
			if (GlobeActivity.getLayoutMode() == 1 && (clockCount <= 1 || GlobeActivity.getPanelVisibility() == View.GONE)) {
				marginParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
				marginParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				marginParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				marginParams.addRule(RelativeLayout.BELOW, R.id.layers);
			} else {
				marginParams.removeRule(RelativeLayout.BELOW);
				marginParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
				marginParams.addRule(RelativeLayout.ALIGN_PARENT_START);
				marginParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			fullscreenButton.setLayoutParams(marginParams);
			fullscreenButton.setVisibility(View.VISIBLE);
		}

		private void addClockMarker(SavedPlace clock) {
			renderer.addMarker(new GlobeMarker(clock));
		}

		private void unregisterTimeChanges() {
			if (debugFlags.enabled) Log.d("GlobeFragment", "ForegroundUI.onDestroy");
			timeBus.unregister(getContext());
		}

		private void updateRenderMode() {
			if (glView == null) return;
			// The GL view renders continuously while auto-rotation runs and only on request
			// otherwise.
			if (!autoRotation) glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			else glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		private void refreshAccelIconAsync() {
			activity.runOnUiThread(() -> updateAccelIcon());
		}

		private void animateMarkers(long duration) {
			for (GlobeMarker marker : renderer.getMarkers()) {
				marker.fadeIn(duration);
			}
		}

		@Override
		protected void updateSensors() {
			super.updateSensors();
			updateZoomControls();
			refreshAccelIconAsync();
		}

		@Override
		public float getGlobeRadius() {
			if (glView == null) return 0;
			else {
				// The radius is 0.433 of the shorter side; a 1080x1920 view gives 467.6 px.
				float baseRadius = Math.min(glView.getWidth(), glView.getHeight()) * 0.433f;
				if (debugFlags.enabled)
					Log.v("GlobeFragment", "getBaseRadius = " + baseRadius);
				return baseRadius;
			}
		}

		@Override
		protected Context getContext() {
			// Returns the host activity, which is null while the fragment is detached.
			return GlobeFragment.this.getActivity();
		}

		@Override
		public int getHeight() {
			if (rootLayout == null) return 0;
			else return rootLayout.getHeight();
		}

		@Override
		public int getWidth() {
			if (rootLayout == null) return 0;
			else return rootLayout.getWidth();
		}

		@Override
		public void refreshRenderer() {
			// Markers are reconciled before the base refresh runs.
			loadLocationMarkers();
			super.refreshRenderer();
		}

		@Override
		protected void onFrameDrawn() {
			GlobeUI.lastEventNanos = System.nanoTime();
			// Releases the renderer's draw lock after each frame.
			if (globe != null && globe.renderer != null) globe.renderer.drawLock.release();
			frameReady = true;
		}

		@Override
		public void pauseRendering() {
			if (debugFlags.enabled) Log.d("GlobeFragment", "ForegroundUI.onPause");
			// Stores the current center in the static lastLocation before the base class pauses.
			GlobeFragment.lastLocation = renderer.getCenter();
			super.pauseRendering();
		}

		@Override
		public void resumeRendering() {
			if (debugFlags.enabled) Log.d("GlobeFragment", "ForegroundUI.onResume");
			// Clearing paused before the base call lets the marker reload and the redraw paths
			// run; the rotation is reset to 0 and the minimum zoom is recomputed from the map
			// output height.
			paused = false;
			renderer.zAngle = 0f;
			loadLocationMarkers();
			super.resumeRendering();
			if (mapRenderer != null) updateMinZoom(mapRenderer.outputHeight);

			updateRenderMode();

			scheduleRedraw();
			refreshAccelIconAsync();
		}

		@Override
		public boolean shouldRedraw(boolean allowRotation) {
			boolean result;
			// A render is requested only in on-demand mode, since continuous mode redraws anyway;
			// the method returns true only when a render was requested.
			if (super.shouldRedraw(allowRotation) && glView != null && !autoRotation) {
				glView.requestRender();
				result = true;
			} else
				result = false;
			return result;
		}

		@Override
		public void onTimeChanged2(String action, Bundle args) {
			if (debugFlags.enabled)
				Log.d("GlobeFragment", "ForegroundUI: onTimeChanged() called with: action = [" + action + "]");
			GlobeMarker marker;
			int clockId;
			switch (action) {
				case Intent.ACTION_TIME_TICK:
				case Intent.ACTION_TIME_CHANGED:
					// On time ticks the marker labels are laid out again before the globe is
					// updated.
					for (GlobeMarker mark : renderer.getMarkers()) {
						mark.layoutLabel();
					}
					GlobeFragment.this.updateTime(false);
					break;
				case "selection_confirmed":
					clockId = args.getInt("selected_id", -1);
					if (clockId > -1) {
						marker = renderer.findMarker(clockId);
						if (marker != null) applyLocation(marker.place.getLocation());
					}
					break;
				case "app.terratime.action.CLOCK_CHANGED":
					clockId = args.getInt("clock_luid", -1);
					if (clockId > -1) {
						final int changedId = clockId;
						// The stale marker is removed first. The changed clock is then reloaded
						// from the database off the UI thread and re-added.
						renderer.removeMarker(clockId);
						// The database load and the re-add run on a new thread, so the marker
						// appears once that load completes.
						new Thread(new Runnable() {
							@Override
							public synchronized void run() {
								SavedPlace clock = UserDatabase.Companion.getInstance(activity).loadZone(activity, changedId);
								if (clock != null) {
									addClockMarker(clock);
								}
							}
						}).start();
					}
					break;
				case "app.terratime.action.CLOCK_DELETED":
					for (int deletedId : args.getIntArray("deleted_ids")) renderer.removeMarker(deletedId);
					break;
				case "selection_changed":
					// An id with no marker clears the selection. An unselected marker is selected
					// and centered, and an already selected one is left alone so the view is not
					// moved again.
					clockId = args.getInt("selected_id", -1);
					if (clockId > -1) {
						marker = renderer.findMarker(clockId);
						if (marker == null)
							renderer.selectMarker(null);
						else if (!marker.isSelected()) {
							renderer.selectMarker(clockId);
							applyLocation(marker.place.getLocation());
						}
					}
					break;
			}
		}

		@Override
		public void zoomBy(float newZoom) {
			super.zoomBy(newZoom);
			// Keeps the resulting camera distance so a rebuilt globe starts at the same zoom.
			savedZoom = renderer.cameraDistance;
		}

		@Override
		protected boolean usesHighQuality() {
			return true;
		}

		private class TapListener extends GestureListener {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The tap is turned into coordinates relative to the top-left of the globe's
				// bounding square. In a 1000x800 view with radius 300, a tap at (500,400) becomes
				// (300,300), the center of that square.
				int centerX = getWidth() / 2;
				int centerY = getHeight() / 2;
				float radius = getTapRadius();
				Location location = MapUtility.pixelToLocation((int) (e.getX() - (centerX - radius)),
						(int) (e.getY() - (centerY - radius)), renderer.screenRotation, radius,
						renderer.getCenter());
				// One zoom-in step, then center on the tapped location.
				zoomTo(getZoom() / 0.67f);
				applyLocation(location);
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (debugFlags.enabled)
					Log.d("GlobeFragment", "onSingleTapUp() called for " + e.getX() + ", " + e.getY());
				ArrayList<GlobeMarker> candidates = new ArrayList<GlobeMarker>();
				for (GlobeMarker marker : renderer.getMarkers()) {
					// Only markers with a maximum alpha above 0.01 can be hit.
					if (marker.maxAlpha > .01f) candidates.add(marker);
				}
				if (candidates.isEmpty()) return false;
				PointF tapTouch = new PointF(e.getX(), e.getY() + rootLayout.getPaddingBottom());
				// SparseArray keys stay sorted, so keyAt(0) is the nearest marker. Distances are
				// truncated to ints, so 12.2 and 12.7 share key 12 and the marker put last wins.
				SparseArray<GlobeMarker> distances = new SparseArray<GlobeMarker>();
				for (GlobeMarker marker : candidates) {
					Float distance = marker.getTapDistance(tapTouch.x, tapTouch.y);
					if (distance != null) distances.put(distance.intValue(), marker);
				}
				if (distances.size() > 0) {
					GlobeMarker selected = distances.get(distances.keyAt(0));
					renderer.selectMarker(selected.getPlaceId());
					ClockUtils.setSelectedId(GlobeFragment.this.activity, selected.getPlaceId());
					if (selected.getDistance() > 4003.023193359375)
						// re-center on markers far from the current view
						applyLocation(selected.place.getLocation());
					return true;
				} else return super.onSingleTapUp(e);
			}
		}

	}

	/**
	 * Builds the ForegroundUI off the UI thread, then creates and attaches the GL view on the UI
	 * thread. It also computes the tilt once after the first layout.
	 */
	private class UiCreator implements Runnable, ViewTreeObserver.OnGlobalLayoutListener {
		Thread thread = null;

		UiCreator() {
			if (debugFlags.enabled) Log.d("GlobeFragment", "UICreator constructor");
		}

		private void createViews() {
			// A GL view is created only when none exists for the current view hierarchy and the
			// activity is still running.
			if (glView == null && globe != null && activity != null && !activity.isFinishing()) {
				if (debugFlags.enabled) Log.d("GlobeFragment", "createViews doing its work");

				glView = new GLSurfaceView(getActivity());
				// Passing true asks for a configuration with a depth buffer.
				glView.setEGLConfigChooser(true);
				glView.setOnTouchListener(GlobeFragment.this);
				glView.setRenderer(globe.renderer);
				glView.setPreserveEGLContextOnPause(true);
				// The tilt needs the laid-out size, so it is computed on the first global layout.
				glView.getViewTreeObserver().addOnGlobalLayoutListener(this);
				glView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				globeContainer = activity.findViewById(R.id.globe_container);
				// Inserted at index 0, so the other children of the container are drawn on top of
				// the globe.
				globeContainer.addView(glView, 0);
			}
			renderLock.lock();
			try {
				// Resuming here covers the case where onStart ran before the view existed.
				if (started && glView != null) {
					glView.onResume();
				}
			} finally {
				renderLock.unlock();
			}
			redrawGlobe();
			updateZoomControls();
			if (globe != null) globe.shouldRedraw(true);
		}

		public void cancelCreation() {
			if (thread != null && thread.isAlive()) thread.interrupt();
		}

		@Override
		public void onGlobalLayout() {
			if (glView == null) return;
			// Removed at once, so the tilt is computed on the first layout only.
			glView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			updateTilt();
		}

		@Override
		public void run() {
			if (debugFlags.enabled) Log.d("GlobeFragment", "UICreator.run");
			// A globe that survived a view recreation is reused, keeping its renderer and markers.
			if (globe == null) {
				globe = new ForegroundUI();
				globe.renderer.mapRenderer = mapRenderer;
				globe.animationDuration = zoomControls.getZoomSpeed();
			}
			// An interrupt from cancelCreation, or a finishing activity, stops the UI-thread step.
			if (!Thread.interrupted() && !activity.isFinishing()) {
				if (debugFlags.enabled) Log.d("GlobeFragment", "UICreator completed");
				activity.runOnUiThread(() -> createViews());
			}
			uiCreator = null;
		}

	}
}
