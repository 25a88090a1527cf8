/*
 * Extends TimeChangeReceiver so that a listener also receives the app's own clock and selection
 * events sent through LocalBroadcastManager. The static broadcast sends an event in-process. For
 * clock changes and deletions, it also relays the event, after a delay, to the home screen widget
 * providers. Instances add their actions to the inherited intent filter in init. register and
 * unregister then attach and detach a ListenerReceiver, which forwards each event to the listener.
 */
package com.garvatec.android.poly

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvatec.android.widget.DigitalWidgetProvider
import com.garvatec.android.widget.ResizableClockWidget
import com.garvatec.android.widget.ResizableGlobeWidget
import com.garvatec.android.widget.StackWidgetProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import name.raltelio.common.BaseApplication
import name.raltelio.common.spacetime.TimeChangeReceiver

class TimeChangeBus(listener: TimeChangeReceiver.TimeChangeListener, filterFlags: Int) : TimeChangeReceiver(listener, filterFlags) {
    companion object {
        private val debug = BaseApplication.loggingConfig
        private var tag = "TimeChangeBus"

        @JvmStatic
        fun broadcast(context: Context, intent: Intent) {
            // The number 999 is the default logged when the intent carries no clock_luid.
            if (debug.enabled) Log.d(tag, "broadcast ${intent.action} ${intent.getIntExtra("clock_luid", 999)}")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            if (intent.action in arrayOf("app.terratime.action.CLOCK_CHANGED", "app.terratime.action.CLOCK_DELETED")) {
                // Debounces the widget relay. The job is shared by all callers, so several calls
                // within one second produce a single relay of the last intent.
                job?.cancel()
                job = CoroutineScope(Dispatchers.Default).launch {
                    delay(1000L)
                    // Each relay goes to a copy of the intent with an explicit component. The
                    // intent that was already sent locally is left unchanged.
                    context.sendBroadcast(Intent(intent).setComponent(ComponentName(context, ResizableGlobeWidget::class.java.name)))
                    context.sendBroadcast(Intent(intent).setComponent(ComponentName(context, ResizableClockWidget::class.java.name)))
                    context.sendBroadcast(Intent(intent).setComponent(ComponentName(context, StackWidgetProvider::class.java.name)))
                    context.sendBroadcast(Intent(intent).setComponent(ComponentName(context, DigitalWidgetProvider::class.java.name)))
                    if (debug.enabled) Log.d(tag, "Relaying intent to widgets: $intent")
                }
            }
        }
        private var job: Job? = null
    }

    private var broadcastManager: LocalBroadcastManager? = null
    private val receiver = ListenerReceiver(listener)

    /**
     * Caches the manager obtained from the first non-null context. Later calls reuse it, whatever
     * context they pass.
     */
    private fun getBroadcastManager(context: Context?): LocalBroadcastManager? {
        if (context != null && broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(context)
        }
        return broadcastManager
    }

    /**
     * Adds the clock and selection actions to the inherited filter, which register then passes to
     * the local broadcast manager.
     */
    init {
        if ((filterFlags or 2) > 0) {
            getIntentFilter().addAction("app.terratime.action.CLOCK_CHANGED")
            getIntentFilter().addAction("app.terratime.action.CLOCK_DELETED")
            getIntentFilter().addAction("selection_changed")
            getIntentFilter().addAction("selection_confirmed")
        }
    }

    override fun register(context: Context?) {
        super.register(context)
        if (debug.enabled) Log.d(tag, "onStart ${getListener()}")
        // Registers the listener locally in addition to whatever the superclass registers.
        // unregister must be called with a matching context to detach the same receiver.
        if ((getFilterFlags() or 2) > 0) getBroadcastManager(context)?.registerReceiver(receiver, getIntentFilter())
    }

    override fun unregister(context: Context?) {
        super.unregister(context)
        if (debug.enabled) Log.d(tag, "onStop ${getListener()}")
        if ((getFilterFlags() or 2) > 0) getBroadcastManager(context)?.unregisterReceiver(receiver)
    }

    /**
     * Forwards the action and extras to onTimeChanged2, passing Bundle.EMPTY when there are no
     * extras. Intents without an action are ignored.
     */
    class ListenerReceiver(private val listener: TimeChangeReceiver.TimeChangeListener) : BroadcastReceiver() {
        /**
         * Calls are serialized per receiver instance, so the listener gets one event at a time
         * from this receiver.
         */
        @Synchronized
        override fun onReceive(context: Context?, intent: Intent) {
            if (debug.enabled) Log.v(tag, "onReceive sending ${intent.action} to $listener")
            intent.action?.let { listener.onTimeChanged2(it, intent.extras ?: Bundle.EMPTY) }
        }
    }
}
