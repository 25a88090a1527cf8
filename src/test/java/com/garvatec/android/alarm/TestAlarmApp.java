package com.garvatec.android.alarm;

import android.content.Context;
import com.garvatec.android.alarm.alert.BaseAlerter;
import com.garvatec.android.poly.UserDatabase;
import dev.raltelio.alarm.AlarmAlerter;
import dev.raltelio.chrono.SavedPlace;
import name.raltelio.common.spacetime.SpaceTimeApp;

/**
 * Test-only application until TerraTimeApp is in the build (it waits for TerraFileOps and
 * settings.Defaults): places from UserDatabase, the alerter that BaseAlerter creates.
 */
public class TestAlarmApp extends SpaceTimeApp {
    @Override
    protected SavedPlace getRepository(int id) {
        return UserDatabase.Companion.getInstance(this).loadZone(this, id);
    }

    @Override
    public AlarmAlerter getAlerter(Context context) {
        return BaseAlerter.createAlerter(context);
    }
}
