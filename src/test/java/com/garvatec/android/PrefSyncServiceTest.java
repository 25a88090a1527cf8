package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import name.raltelio.common.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until TerraTimeApp is in the build
public class PrefSyncServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private Intent nextSync() {
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void aStartedSyncSendsTheFaceSettingsOnly() {
        SharedPreferences prefs = BaseApplication.getPreferences(context);
        PrefSyncService.SyncController sync = new PrefSyncService.SyncController(context);
        sync.filter = new ClockUtils.CombinedPrefFilter();
        sync.start();
        prefs.edit().putBoolean("numbers", false).commit(); // a clock face setting
        Intent intent = nextSync();
        assertEquals(PrefSyncService.class.getName(), intent.getComponent().getClassName());
        assertEquals("numbers", intent.getStringExtra(PrefSyncService.EXTRA_KEY));
        prefs.edit().putString("interval", "30").commit(); // not a face setting
        assertNull(nextSync());
        prefs.edit().putBoolean("globe_day", false).commit(); // a globe face setting
        assertEquals("globe_day", nextSync().getStringExtra(PrefSyncService.EXTRA_KEY));
        assertFalse(new ClockUtils.ClockPrefFilter().accept("globe_day"));
        sync.stop();
        prefs.edit().putBoolean("numbers", true).commit();
        assertNull(nextSync());

        // no watch side here: the service takes the key and stops
        ServiceController<PrefSyncService> service = Robolectric.buildService(PrefSyncService.class, intent).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
