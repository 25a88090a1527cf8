package com.garvatec.android.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import name.raltelio.common.BaseApplication
import java.io.File
import java.io.FileNotFoundException

/** Base of the widget providers: keeps the widget ids of a broadcast and redraws them off the main thread. */
abstract class BaseWidgetProvider : AppWidgetProvider() {
    protected val settings = BaseApplication.loggingConfig
    var appWidgetIds: IntArray? = null
    var job: Job? = null

    protected abstract suspend fun doUpdate(appContext: Context, appWidgetId: Int, extras: Bundle?)

    open fun notifyDataChanged(context: Context) {}

    /** The broadcast that refreshes this provider's widgets each minute, or null when they need none. */
    protected open fun refreshIntent(context: Context): Intent? = null

    /** Has [refreshIntent] sent at each new minute while this provider has widgets, and cancels it when none is left. */
    private fun scheduleRefresh(context: Context) {
        val intent = refreshIntent(context) ?: return
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (getWidgetIds(context, javaClass).isEmpty()) alarms.cancel(pending)
        else alarms.setRepeating(AlarmManager.RTC, (System.currentTimeMillis() / 60000L + 1) * 60000L, 60000L, pending)
    }

    /** Redraws [appWidgetIds], each through doUpdate. */
    fun updateWidgets(context: Context, extras: Bundle?) {
        val ids = appWidgetIds ?: return
        val appContext = context.applicationContext
        val pendingResult = goAsync()
        job = CoroutineScope(Dispatchers.Default).launch {
            try {
                for (id in ids) doUpdate(appContext, id, extras)
            } catch (th: Throwable) {
                Log.e("BaseWidgetProvider", "updateWidgets failed", th)
            } finally {
                pendingResult?.finish()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        this.appWidgetIds = appWidgetIds
        updateWidgets(context, null)
        scheduleRefresh(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) = scheduleRefresh(context)

    override fun onDisabled(context: Context) = scheduleRefresh(context)

    override fun onReceive(context: Context, intent: Intent?) {
        val extras = intent?.extras
        appWidgetIds = extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            ?: extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)?.takeIf { it != 0 }?.let { intArrayOf(it) }
            ?: getWidgetIds(context, javaClass)
        if (intent?.action == ResizableClockWidget.ACTION_CLOCK_WIDGET_UPDATE) notifyDataChanged(context)
        else super.onReceive(context, intent)
    }

    companion object {
        @JvmField
        val logConfig: BaseApplication.LoggingConfig = BaseApplication.loggingConfig
        private var lastUpdateTime = 0L

        fun getWidgetIds(context: Context, cls: Class<*>): IntArray =
            AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, cls))

        fun setLastUpdateTime(time: Long) {
            lastUpdateTime = time
        }

        /** Asks the provider [cls] to redraw all its widgets, as the system does. */
        fun sendUpdate(context: Context, cls: Class<*>) {
            context.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, cls))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getWidgetIds(context, cls))
            )
        }

        /** Redraws the widgets of every provider. */
        fun refreshWidgets(context: Context) {
            for (cls in listOf(ResizableClockWidget::class.java, StackWidgetProvider::class.java,
                    DigitalWidgetProvider::class.java, ResizableGlobeWidget::class.java))
                if (getWidgetIds(context, cls).isNotEmpty()) sendUpdate(context, cls)
        }

        /** Called when the settings screen closes: the widgets take up the changed settings. */
        @JvmStatic
        fun unregister(context: Context) = refreshWidgets(context)

        /**
         * A content URI for a cached image file, granted to the home screen that shows the widgets.
         * @throws FileNotFoundException when there is no such file, or no home screen to read it
         * (callers then put the bitmap itself into the views)
         */
        @Throws(FileNotFoundException::class)
        fun getContentUri(context: Context, path: CharSequence?): Uri {
            val file = File(path?.toString() ?: "")
            if (path.isNullOrEmpty() || !file.isFile) throw FileNotFoundException(path?.toString())
            val home = context.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
                ?.activityInfo?.packageName ?: throw FileNotFoundException("no home screen to read $path")
            val uri = FileProvider.getUriForFile(context, context.packageName + ".widgets", file)
            context.grantUriPermission(home, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return uri
        }
    }
}
