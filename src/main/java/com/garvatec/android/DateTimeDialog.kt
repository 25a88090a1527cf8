/*
 * Hosts DateTimeZoneFragment inside the fragment_dialog_support layout, reusing a fragment the
 * manager already holds under the tag rather than always building a new one.
 */
package com.garvatec.android

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.license.R
import name.raltelio.common.BaseApplication

class DateTimeDialog : AppCompatActivity() {
    companion object {
        private val logConfig = BaseApplication.loggingConfig
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (logConfig.enabled) Log.d("DateTimeDialog", "onCreate")
        val tag = "date_time_fragment"
        // After recreation the fragment manager has usually restored the tagged fragment; reusing
        // it keeps its state, and replace then puts it into R.id.content.
        var fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment == null) fragment = DateTimeZoneFragment()
        setContentView(R.layout.fragment_dialog_support)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content, fragment, tag)
        transaction.commit()
    }
}
