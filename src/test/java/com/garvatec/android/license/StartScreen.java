package com.garvatec.android.license;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.WebServicesStub;

/**
 * The start command, kept out of the normal test run (its name does not end in Test):
 *
 *     mvn -q -B -o test -Dtest=StartScreen [-Dscreen.action=GLOBE_MODE] [-Dscreen.activity=CLASS]
 *
 * Under Robolectric it starts the manifest's application and the launcher activity (or the named
 * activity), with the intent action if one is given (a bare MAP_MODE, GLOBE_MODE, CLOCK_MODE or
 * COMPASS_MODE gets the app's action prefix), lets the main looper settle (screen.settle
 * milliseconds, 3000 by default), writes the window to target/screen.png and prints the texts
 * shown. The web services the app calls are answered by stubs/WebServicesStub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        WebServicesStub stub = new WebServicesStub();
        stub.start(0);
        stub.useAsProxy();
        try {
            // Robolectric makes content providers on first use; on a device they start with the
            // process, and with them the androidx.startup initializers (zone data, WorkManager).
            Context app = RuntimeEnvironment.getApplication();
            app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".androidx-startup").close();
            String name = System.getProperty("screen.activity", GlobeActivity.class.getName());
            String action = System.getProperty("screen.action");
            Intent intent = new Intent().setClassName(app, name);
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action.contains(".") ? action : "com.garvatec.android.license.action." + action);
            }
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
            for (long end = System.currentTimeMillis() + Long.getLong("screen.settle", 3000);
                    System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            View window = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            File file = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window written to " + file.getAbsolutePath() + "; texts shown:");
            printTexts(window);
        } finally {
            stub.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
