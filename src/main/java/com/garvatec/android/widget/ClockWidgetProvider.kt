package com.garvatec.android.widget

import android.content.Context
import android.content.Intent

/** Base of the clock widget providers. */
abstract class ClockWidgetProvider : BaseWidgetProvider() {
    /** The broadcast that redraws every widget of this provider. */
    abstract fun createClockUpdateIntent(context: Context): Intent

    override fun refreshIntent(context: Context): Intent = createClockUpdateIntent(context)
}
