package com.garvatec.android.poly;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the dialog-styled activities: a plain Activity (its dialogs go through showDialog and
 * onCreateDialog) that shows the layout the subclass sets in layoutResId before onCreate.
 */
public class AppPrefsProvider extends Activity {
    protected int layoutResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
    }
}
