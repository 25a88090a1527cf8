/*
 * Shows the about screen as an activity with no title bar. onCreate requests the no-title feature,
 * lays out the dialog container and places an AboutFragment into its content area under the tag
 * "about_fragment". If a fragment with that tag already exists, it is reused.
 */
package com.garvatec.android.camera;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.garvatec.android.AboutFragment;
import com.garvatec.android.TerraTimeApp;
import com.garvatec.android.license.R;

import name.raltelio.common.BaseApp;

public class AboutDialog extends Activity {

    private static final BaseApp.DebugSettings settings = TerraTimeApp.debugSettings;

    protected static String TAG = "AboutDialog";

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // A window feature must be requested before any content view is set, so this comes ahead
        // of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (settings.enabled)
            Log.d(TAG,"onCreate");
        // After the activity is recreated, the fragment manager may already hold the restored
        // fragment under this tag, so that instance and its state are kept rather than replaced by
        // a fresh one.
        Fragment aboutFragment = getFragmentManager().findFragmentByTag("about_fragment");
        if (aboutFragment == null)
            aboutFragment = new AboutFragment();
        this.setContentView(R.layout.preference_fragment_dialog);
        getFragmentManager().beginTransaction()
                .replace(R.id.content, aboutFragment, "about_fragment")
                .commit();
    }

}
