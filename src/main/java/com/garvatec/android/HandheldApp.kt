package com.garvatec.android

import android.app.backup.BackupManager
import android.content.Context

object HandheldApp {
    /** The ownership flags live in the preferences: asks the backup service to save them. */
    @JvmStatic
    fun saveOwnership(context: Context) = BackupManager.dataChanged(context.packageName)
}
