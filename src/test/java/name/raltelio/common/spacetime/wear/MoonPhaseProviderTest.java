/*
 * Runs the moon complication providers as Robolectric services against a Host that keeps the last
 * ComplicationData they send. Before each test, Joda-Time is initialised, the default zone is set
 * to UTC, the 12/24 setting to 24 and the device location to a point in Oslo. DeviceLocation is a
 * shared instance and the default zone is JVM-wide, so setUp saves both and tearDown puts them
 * back. One test checks the phase text against a mean-lunation estimate, and the other checks the
 * rise/set text with a place and the text shown without one.
 */
package name.raltelio.common.spacetime.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.provider.Settings;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import androidx.startup.AppInitializer;
import java.util.TimeZone;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoonPhaseProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private Location savedLocation;

    /** Keeps the last data sent, as the watch's complication host would. */
    static class Host extends ComplicationManager {
        ComplicationData data;

        @Override
        public void updateComplicationData(int complicationId, ComplicationData data) {
            this.data = data;
        }
    }

    @Before
    public void setUp() {
        // Initialises Joda-Time through androidx.startup by hand, before any provider is set up.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Fixes the 24-hour setting so that the \d\d:\d\d form expected for the rise and set times
        // does not depend on the device's clock setting.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        savedLocation = DeviceLocation.getInstance(context).getLocation();
        // Oslo
        DeviceLocation.getInstance(context).setLocation(LocationUtils.createLocationWithoutAltitude(59.91, 10.75, "test"));
    }

    @After
    public void tearDown() {
        DeviceLocation.getInstance(context).setLocation(savedLocation);
        TimeZone.setDefault(zone);
    }

    @Test
    public void moonPhaseIsTheIlluminatedPercentageNow() {
        Host host = new Host();
        Robolectric.setupService(MoonPhaseProvider.class).onComplicationUpdate(2, ComplicationData.TYPE_SHORT_TEXT, host);
        assertEquals("Moon", host.data.getShortTitle().getText(context, 0).toString());
        assertNotNull(host.data.getIcon());
        String text = host.data.getShortText().getText(context, 0).toString();
        assertTrue(text, text.matches("\\d{1,3}% illuminated"));

        // Mean lunation from the new moon of 2000-01-06 18:14 UTC: within about half a day of the
        // true phase, so within some 6 points of the lit percentage.
        double lunations = (System.currentTimeMillis() - 947182440000L) / (29.530588853 * 86400000d);
        // The fraction f of the current cycle runs from 0 (new) through 0.5 (full), and the lit
        // share is (1 - cos 2πf) / 2. For example, f = 0.25 gives (1 - 0) / 2 = 0.5, which is 50%.
        double lit = (1 - Math.cos(2 * Math.PI * (lunations - Math.floor(lunations)))) / 2;
        // The allowed difference is 8 points, a little wider than the 6 the estimate above gives.
        assertEquals(100 * lit, Integer.parseInt(text.substring(0, text.indexOf('%'))), 8);
    }

    @Test
    public void moonRiseAndSetNeedAPlace() {
        Host host = new Host();
        MoonRiseSetProvider provider = Robolectric.setupService(MoonRiseSetProvider.class);
        provider.onComplicationUpdate(4, ComplicationData.TYPE_LONG_TEXT, host);
        String text = host.data.getLongText().getText(context, 0).toString();
        assertTrue(text, text.matches("Moonrise \\d\\d:\\d\\d, set \\d\\d:\\d\\d"));

        // Clearing the shared location makes the same provider instance answer with the
        // no-location text; tearDown restores the saved location afterwards.
        DeviceLocation.getInstance(context).setLocation(null);
        provider.onComplicationUpdate(4, ComplicationData.TYPE_LONG_TEXT, host);
        assertEquals("No location", host.data.getLongText().getText(context, 0).toString());
    }
}
