/*
 * A WorkManager job that, when run, writes a log line only if logging is enabled, then asks
 * BaseWidgetProvider to refresh widgets using the stored context and reports success.
 */
package com.garvatec.android.widget

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import name.raltelio.common.BaseApplication

class WidgetBackupWorker(
    private val appContext: Context, workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        if (BaseApplication.loggingConfig.enabled) {
            Log.i(TAG, "doWork")
        }
        BaseWidgetProvider.refreshWidgets(appContext)
        // Success is returned after every refresh that does not throw, so this job never asks
        // WorkManager for a retry.
        return Result.success()
    }

    companion object {
        val TAG: String = WidgetBackupWorker::class.java.simpleName
    }
}
