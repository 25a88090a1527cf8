package com.garvatec.android.alarm.alert

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

import dev.raltelio.alarm.Alarm

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
internal class NotificationAlerter internal constructor(context: Context) : BaseAlerter(context) {

    init {
        // Always the full-screen alert, whatever the lock state.
        alertClass = AlarmAlertFullScreen::class.java.name
    }

    override fun sendAlert(alarm: Alarm) {
        super.sendAlert(alarm)
        if (logConfig.enabled) {
            Log.d("Alerter", "NotificationAlerter.sendAlert: $alarm")
        }
        // Below Android O the alert notification is posted here under the alarm id, which
        // cancelNotification() later cancels. From O onward nothing is posted here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(alarm.alarmId, buildNotification(alertClass, alarm))
        }
    }
}
