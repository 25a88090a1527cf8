package com.garvatec.android.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.Job

/** Base of the list widget providers. */
abstract class BaseWidgetProvider2 : BaseWidgetProvider() {
    /** Called with the extras of each broadcast before it is handled. */
    open fun initWidget(context: Context, options: Bundle?) {}

    abstract fun buildRefreshIntent(context: Context): Intent

    override fun refreshIntent(context: Context): Intent = buildRefreshIntent(context)

    fun appWidgetIds(): IntArray? = appWidgetIds

    fun rememberWidgetIds(ids: IntArray) {
        appWidgetIds = ids
    }

    fun updateJob(): Job? = job

    override fun onReceive(context: Context, intent: Intent?) {
        initWidget(context, intent?.extras)
        super.onReceive(context, intent)
    }

    companion object {
        /** The time the widgets show. */
        fun now(): Long = System.currentTimeMillis()
    }
}
