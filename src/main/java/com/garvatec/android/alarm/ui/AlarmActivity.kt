package com.garvatec.android.alarm.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.license.R

/**
 * The alarm screen: hosts [AlarmListFragment] in R.id.content, where the list's menu swaps in the
 * alarm settings. The alarm notifications open it.
 */
class AlarmActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alarm_activity)
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.content, AlarmListFragment()).commit()
    }
}
