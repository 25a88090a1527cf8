package com.garvatec.android.poly

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The saved-places list (LocationMgmtFragment). */
class LocationMgmtActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, LocationMgmtFragment()).commit()
        }
    }

    /** Public: LocationDialogFragment calls it when its dialog closes. */
    public override fun onResume() {
        super.onResume()
    }
}
