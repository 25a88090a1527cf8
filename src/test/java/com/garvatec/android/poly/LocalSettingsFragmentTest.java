/*
 * Enters coordinates by hand in the local settings fragment. An out-of-range latitude keeps the
 * dialog open with an error on that field. A valid latitude turns automatic location off, stores
 * the place, and saves and selects clock id 0. tearDown undoes the process-wide state this leaves
 * behind, the device location and the current-location clock, and resets the LocalZone singleton
 * through reflection so that later tests build it anew.
 */
package com.garvatec.android.poly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import java.lang.reflect.Field;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.AppInitializer;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.R;
import name.raltelio.common.geo.DeviceLocation;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsFragmentTest {
    private final android.content.Context context = RuntimeEnvironment.getApplication();
    private WebServicesStub stub;

    @Before
    public void setUp() throws Exception {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        stub = new WebServicesStub();
        stub.start(0);
        stub.useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        // The stub goes first, then the shared location state.
        stub.stop();
        // The device's place and the current-location clock are one per process: the typed place
        // and this clock go, so later tests start without them.
        DeviceLocation device = DeviceLocation.getInstance(context);
        LocalZone zone = LocalZone.get(context);
        DeviceLocation.unregister(context, zone, 0);
        // Both ties between the clock and the device location are removed before the place and
        // name are reset.
        device.removeListener(zone);
        device.setLocation(null);
        device.setName(null);
        Field instance = LocalZone.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the private static field to null makes the next LocalZone.get create a new
        // instance.
        instance.set(null, null);
    }

    @Test
    public void typedCoordinatesBecomeMyLocation() {
        // A plain fragment activity hosts the fragment; setup brings it to resumed so its views
        // exist.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocalSettingsFragment settings = new LocalSettingsFragment();
        // commitNow attaches the fragment synchronously, so requireView works on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        View root = settings.requireView();
        ((CheckBox) root.findViewById(R.id.location_auto)).setChecked(false);
        EditText latitude = root.findViewById(R.id.latitude);
        latitude.setText("95");
        ((EditText) root.findViewById(R.id.longitude)).setText("-21.94");

        // a latitude beyond the pole keeps the dialog open
        assertFalse(settings.handleClick(R.id.ok_button));
        // The error is set on the latitude field itself.
        assertNotNull(latitude.getError());

        latitude.setText("64.15");
        // True means the input was accepted and the dialog may close.
        assertTrue(settings.handleClick(R.id.ok_button));
        SharedPreferences prefs = DeviceLocation.getPreferences(context);
        // The lookup defaults to true, so reading false proves that the value was written.
        assertFalse(prefs.getBoolean("location_auto", true));
        // The typed value is stored exactly, within 1e-9.
        assertEquals(64.15, DeviceLocation.getInstance(context).getLatitude(), 1e-9);
        // Clock id 0 is the current-location clock; the settings save it and select it.
        assertNotNull(UserDatabase.Companion.getInstance(context).loadZone(context, 0));
        assertEquals(Integer.valueOf(0), ClockUtils.getSelectedId());
    }
}
