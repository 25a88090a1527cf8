/*
 * On devices without notification support, starts the Klaxon service through the base class and
 * then opens the alert activity directly. It picks the full-screen or plain alert activity from
 * the lock state.
 */
package com.garvatec.android.alarm.alert

import android.app.KeyguardManager
import android.content.Context
import android.util.Log

import dev.raltelio.alarm.Alarm

internal class NonNotificationAlerter internal constructor(context: Context) : BaseAlerter(context) {

    init {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager;
        // The lock state is read once at construction, so a later lock or unlock does not change
        // the chosen activity.
        alertClass = if (km.isKeyguardLocked)
            AlarmAlertFullScreen::class.java.name
        else
            AlarmAlert::class.java.name
    }

    override fun sendAlert(alarm: Alarm) {
        super.sendAlert(alarm)
        if (logConfig.enabled) {
            Log.d("Alerter", "NonNotificationAlerter.sendAlert: $alarm")
        }
        context.startActivity(createAlertIntent(context, alertClass, alarm))
    }
}
