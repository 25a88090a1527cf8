package com.garvatec.android

import android.content.Context
import name.raltelio.common.BaseApplication
import name.raltelio.common.LazyValue

/** App preferences the widget services set. */
class Preferences private constructor(context: Context) {
    private val prefs = BaseApplication.getPreferences(context.applicationContext)

    /** Marks that widget imagery has been asked for. */
    fun setImageryRequested(requested: Boolean) {
        prefs.edit().putBoolean("imagery_requested", requested).apply()
    }

    companion object : LazyValue<Preferences, Context>(::Preferences)
}
