/*
 * Activity whose onCreate only creates a DateChangerFragment and passes it, with the support
 * fragment manager and the tag "date_fragment", to its a method.
 */
package com.garvatec.android.camera;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatec.android.DateChanger;

/** Just the new date fragment
 * @see com.garvatec.android.DateChanger.DateChangerFragment */
public class DateActivity extends AppCompatActivity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new DateChanger.DateChangerFragment().a(getSupportFragmentManager(), "date_fragment");
    }
}
