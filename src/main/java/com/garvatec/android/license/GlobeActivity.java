package com.garvatec.android.license;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garvatec.android.poly.LocationDialogFragment;

import com.garvatec.android.MainSettingsActivity;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.PrefsWrapper;

import org.greenrobot.eventbus.EventBus;

/**
 * The main screen: a toolbar over one mode's fragment in R.id.main_fragment. The mode comes from
 * the intent's action (…action.GLOBE_MODE, MAP_MODE, CLOCK_MODE, COMPASS_MODE), else from the
 * last_activity preference that the fragments write.
 */
public class GlobeActivity extends AppCompatActivity {
    public static final String globeFragmentName = "com.garvatec.android.globe.GlobeFragment";
    public static final String mapFragmentName = "com.garvatec.android.map.MapFragment";
    /** Fragment of each mode, by the number stored in last_activity: globe, map, clock, AR. */
    private static final String[] fragmentNames = {globeFragmentName, mapFragmentName,
            "com.garvatec.android.clock.ClockDataFragment", "com.garvatec.android.ar.ARFragment"};
    private static final int GLOBE = 0, MAP = 1, CLOCK = 2, AR = 3;
    private static final String ACTION_PREFIX = "com.garvatec.android.license.action.";

    /** The mode shown. */
    public static int launchMode = MAP;
    /** Distance a touch moves before it counts as a drag, in pixels. */
    public static int touchSlop;
    private static int layoutMode;

    public boolean fullscreen;
    /** The AR screen's fullscreen button stays hidden when this is set. */
    public boolean fullscreenDisabled;
    /** Set by the fragments when a setting or a map layer changed, so the wallpaper redraws. */
    public boolean prefsChanged, layersChanged;

    private ProgressBar progressBar;

    /** 0 in portrait, 1 in landscape. */
    public static int getLayoutMode() {
        return layoutMode;
    }

    /** This layout has no side panel. */
    public static int getPanelVisibility() {
        return View.GONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.globe_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        progressBar = findViewById(R.id.progress_bar);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        layoutMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
        if (savedInstanceState == null) showMode(modeOf(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMode(modeOf(intent));
    }

    /** The mode an intent asks for; CLOCK_MODE and COMPASS_MODE also set compass_mode. */
    private int modeOf(Intent intent) {
        PrefsWrapper prefs = new PrefsWrapper(this);
        String action = TextUtils.isEmpty(intent.getAction()) ? "" : intent.getAction();
        int mode;
        switch (action.replace(ACTION_PREFIX, "")) {
            case "GLOBE_MODE": mode = GLOBE; break;
            case "MAP_MODE": mode = MAP; break;
            case "CLOCK_MODE":
            case "COMPASS_MODE":
                mode = CLOCK;
                prefs.putValue("compass_mode", action.endsWith("COMPASS_MODE"));
                break;
            default: mode = prefs.getInt("last_activity", MAP);
        }
        return mode >= 0 && mode < fragmentNames.length ? mode : MAP;
    }

    private void showMode(int mode) {
        launchMode = mode;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, getSupportFragmentManager()
                .getFragmentFactory().instantiate(getClassLoader(), fragmentNames[mode])).commit();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean compass = new PrefsWrapper(this).getBoolean("compass_mode", false);
        menu.findItem(R.id.menu_globe).setVisible(launchMode != GLOBE);
        menu.findItem(R.id.menu_map).setVisible(launchMode != MAP);
        menu.findItem(R.id.menu_clock).setVisible(launchMode != CLOCK || compass);
        menu.findItem(R.id.menu_compass).setVisible(launchMode != CLOCK || !compass);
        menu.findItem(R.id.menu_camera).setVisible(launchMode != AR);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, MainSettingsActivity.class));
        } else if (id == R.id.menu_globe || id == R.id.menu_map || id == R.id.menu_camera) {
            showMode(id == R.id.menu_globe ? GLOBE : id == R.id.menu_map ? MAP : AR);
        } else if (id == R.id.menu_clock || id == R.id.menu_compass) {
            new PrefsWrapper(this).putValue("compass_mode", id == R.id.menu_compass);
            showMode(CLOCK);
        } else if (id == R.id.menu_location) {
            openMenuItem(id);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The clock fragment switched between clock and compass, so the menu offers the other one. */
    public void onClockModeChanged(Fragment clock) {
        invalidateOptionsMenu();
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Does what a menu item does; menu_location opens the location dialog. */
    public void openMenuItem(int id) {
        if (id == R.id.menu_location) LocationDialogFragment.show(this, false);
    }

    /** Hides or shows the toolbar and the status bar. */
    public void toggleFullscreen() {
        fullscreen = !fullscreen;
        if (fullscreen) {
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        if (fullscreen) toggleFullscreen();
        else super.onBackPressed();
    }

    /** Shows drawing progress, from 0 to 1, with a message when there is one. */
    public void reportProgress(float progress, String message) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(Math.round(progress * progressBar.getMax()));
        getSupportActionBar().setSubtitle(TextUtils.isEmpty(message) ? null : message);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        getSupportActionBar().setSubtitle(null);
    }

    /**
     * While the sensors turn the globe (globe_accel), the screen keeps its orientation, as the
     * older activities did for the compass.
     */
    public void onSensorModeChanged(Fragment fragment) {
        boolean sensors = BaseApplication.getPreferences(this).getBoolean("globe_accel", false);
        setRequestedOrientation(sensors ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** A stopped fragment no longer holds the screen orientation. */
    public void onFragmentStop() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Each result of a permission asked here goes to the fragments on the EventBus (the AR view waits for the camera). */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++)
            EventBus.getDefault().post(new PermissionRequestor.PermissionEvent(permissions[i], grantResults[i]));
    }

    /** Public, since the location dialog calls it when it closes. */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (prefsChanged || layersChanged) {
            sendBroadcast(new Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"));
            prefsChanged = layersChanged = false;
        }
        super.onStop();
    }
}
