/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: opens the provider
 * chooser for one complication of a watch face. The chooser belongs to the Wear OS host; with no
 * host here the activity returns at once with RESULT_CANCELED (no provider chosen).
 */
package android.support.wearable.complications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ComplicationHelperActivity extends Activity {
    public static Intent createProviderChooserHelperIntent(Context context, ComponentName watchFace,
                                                           int complicationId, int... supportedTypes) {
        return new Intent(context, ComplicationHelperActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
