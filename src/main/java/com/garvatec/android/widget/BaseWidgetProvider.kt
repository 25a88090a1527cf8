package com.garvatec.android.widget

import android.appwidget.AppWidgetProvider
import android.content.Context

/** Base of the home-screen widget providers; the providers come with the widgets issue. */
abstract class BaseWidgetProvider : AppWidgetProvider() {
    companion object {
        /** Releases what the widgets registered while settings were open; no widget is in this build yet, so nothing is. */
        fun unregister(context: Context) {
        }
    }
}
