/*
 * Service that plays the sound and vibration for one ringing alarm, plus static helpers the alert
 * screens use to snooze, dismiss or report an alarm as missed. onStartCommand either handles a
 * dismiss or snooze action at once or starts ringing: foreground notification on API 26+,
 * auto-silence timer, a data source (ringtone, a quiet built-in sound during a call, or the
 * built-in sound after an error), then registration for the local klaxon_dismiss broadcast.
 * dismissAlarm sends that broadcast, which stops ringing and the service. alarmStartTime and
 * handler are static, so the static helpers see the latest start.
 */
package com.garvatec.android.alarm.alert;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.garvatec.android.alarm.ui.AlarmActivity;
import com.garvatec.android.license.R;

import dev.raltelio.alarm.Alarm;
import dev.raltelio.alarm.AlarmAlerter;
import dev.raltelio.alarm.AlarmReceiver;
import dev.raltelio.alarm.AlarmUtils;

import java.io.IOException;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.Utils;
import name.raltelio.common.spacetime.SpaceTimeApp;

import org.joda.time.DateTime;

/**
 * Manages playing ringtone and vibrating the device.
 * If we've clearly forgotten or abandoned the alarm, kill it
 */
public class Klaxon extends Service {

    private static final BaseApplication.LoggingConfig debugLog = BaseApplication.loggingConfig;
    /**
     * Pattern for Vibrator.vibrate: 500 ms off, then 500 ms on; with repeat index 0 it loops until
     * cancel.
     */
    private static final long[] vibratePattern = {500, 500};
    /**
     * Stream used for playback and for the volume check, chosen once per process: notification or
     * music on Amazon devices, ring on Nook devices without the Honeycomb-plus flag, alarm
     * elsewhere.
     */
    public static int audioStreamType;

    static {
        if (BaseApplication.isAmazon) {
            if (BaseApplication.isAmazonIcsPlus)
                audioStreamType = AudioManager.STREAM_NOTIFICATION;
            else
                audioStreamType = AudioManager.STREAM_MUSIC;
        } else if (BaseApplication.isNook && !BaseApplication.isNookHoneycombPlus) {
            audioStreamType = AudioManager.STREAM_RING;
        } else {
            audioStreamType = AudioManager.STREAM_ALARM;
        }
    }

    /** The alarm that is ringing          */
    protected Alarm alarm;
    /** For vibrating the phone           */
    private Vibrator vibrator;
    /** Media player for alarm ringtone    */
    private MediaPlayer mediaPlayer;
    /** Phone call status handler         */
    private TelephonyManager telephonyManager;
    /**
     * Set at each ringing start; static so showMissedNotification and dismissAlarm can compute
     * minutes rung and skip early broadcasts without an instance.
     */
    private static long alarmStartTime;
    /** Klaxon preferences object       */
    private SharedPreferences preferences;
    /**
     * True only when the ringer mode was forced to normal before Lollipop; stopRinging then
     * restores originalRingerMode.
     */
    private boolean ringerModeChanged; // only used for API < 21
    private int originalRingerMode; // only used for API < 21
    /**
     * Stream volume read when a ringtone is set up; zero makes startRinging skip playback. An
     * alarm with no ringtone leaves the last value in place.
     */
    private int savedVolume;

    /**
     * Recreated in each onCreate; carries message 1000 (auto-silence) and message 1001 (call
     * watch), both with the alarm as obj.
     */
    private static KlaxonHandler handler;

    /**
     * The application context is held directly so message 1000 can still post the missed
     * notification and dismiss the alarm when the service reference is null.
     */
    private static class KlaxonHandler extends Utils.WeakHandler<Klaxon> {

        private Context appContext;

        KlaxonHandler(Klaxon outerInstance) {
            super(outerInstance);
            appContext = outerInstance.getApplicationContext();
        }

        @Override
        protected void onMessage (Klaxon outerInstance, Message msg) {
            switch (msg.what) {
                case 1000:
                    if (debugLog.enabled)
                        Log.i("AlarmKlaxon", "*********** Alarm killer triggered ***********");
                    final Alarm alarm = (Alarm) msg.obj;
                    showMissedNotification(appContext, alarm);
                    if (outerInstance == null) {
                        dismissAlarm(appContext, alarm);
                    } else {
                        outerInstance.stopAlarm();
                    }
                    break;
                // Message 1001 re-posts itself every second while no call is active; once a call
                // is detected the service stops, and onDestroy then silences it.
                case 1001:
                    // Keep checking while no call is active
                    if (!outerInstance.callActive()) {
                        sendMessageDelayed(obtainMessage(1001, outerInstance.alarm),
                                1000L);
                    } else {
                        // A call came in: give up on this alarm
                        showMissedNotification(outerInstance, (Alarm) msg.obj);
                        outerInstance.stopSelf();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives klaxon_dismiss sent by dismissAlarm; registered at the end of onStartCommand and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopAlarm();
        }
    };

    /**
     * Whether a call is ringing or under way. From API 31 TelephonyManager.getCallState needs
     * READ_PHONE_STATE, so there the audio mode tells.
     */
    private boolean callActive() {
        // Before API 31 any non-idle state, ringing or off-hook, counts; from 31 on any audio mode
        // other than normal counts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).getMode() != AudioManager.MODE_NORMAL;
    }

    /**
     * stopRinging runs first so sound and vibration end at once; the stopRinging call in onDestroy
     * then finds the player already null.
     */
    private void stopAlarm() {
        stopRinging();
        stopSelf();
    }

    /**
     * auto_silence holds minutes, and -1 turns it off. With the default "2", message 1000 fires
     * after 120000 ms; a value that is not a number makes parseInt throw.
     */
    private void scheduleAutoSilence() {
        final int minutes = Integer.parseInt(preferences.getString(
                "auto_silence", "2"));
        if (minutes != -1)
            handler.sendMessageDelayed(handler.obtainMessage(1000, alarm), minutes * 60000L);
    }


    /**
     * Stops and releases the media player after a playback error
     */
    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        Log.e("AlarmKlaxon", "Error occurred while playing audio.");
        mp.stop();
        mp.release();
        mediaPlayer = null;
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showMissedNotification (Context context, Alarm
            alarm) {
        // Minutes since the latest start, rounded: 90 seconds gives 1.5, which rounds to 2.
        double duration = System.currentTimeMillis() - alarmStartTime;
        int minutes = (int) Math.round(duration / 60000.0);
        PendingIntent alarmPendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, AlarmActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Update the notification to indicate that the alert has been silenced.
        if (Build.VERSION.SDK_INT >= 26)
            AlarmAlerter.createChannel(context, "channel_alarm_missed");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder (
                context, "channel_alarm_missed");
        builder.setSmallIcon (AlarmAlerter.notificationIcon());
        builder.setPriority (NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent (alarmPendingIntent);
        builder.setContentTitle (alarm.getDisplayLabel(context));
        builder.setContentText (context.getString(R.string.alarm_alert_alert_silenced, minutes));
        builder.setAutoCancel (true);
        // From Lollipop the notice is shown in full on the lock screen; from Honeycomb up to
        // Lollipop it gets the launcher icon as a large icon instead.
        if (BaseApplication.sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility (NotificationCompat.VISIBILITY_PUBLIC);
        else if (BaseApplication.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
            builder.setLargeIcon (BitmapFactory.decodeResource (context.getResources(), R.drawable.ic_launcher));
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the alarm id replaces any notice this class posted with the same id, such
        // as the snooze one.
        notificationManager.notify(alarm.alarmId, builder.build());
    }

    /**
     * Offset and length select the raw resource inside the package file. The descriptor is closed
     * once the player has its source, and a null descriptor leaves the player without one.
     */
    public static void setDataSourceFromRaw(Resources res, MediaPlayer player, int rawResId) throws IOException {
        AssetFileDescriptor afd = res.openRawResourceFd(rawResId);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    /**
     * Snoozes the alarm and posts a notification that can cancel the snooze.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void snoozeAlarm(Context context, Alarm alarm) {
        if (debugLog.enabled)
            Log.d("AlarmKlaxon", "snooze");
        // Dismissing first cancels the alert notification and, more than 500 ms after the start,
        // stops the ringing service through the broadcast.
        dismissAlarm(context, alarm);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String snoozePref = prefs.getString("snooze_duration", "10");

        // Debuggable builds always snooze one minute; otherwise snooze_duration is parsed, default
        // "10".
        int alarmSnoozeDurationInMinutes = BaseApplication.debuggable ?
                1 : Integer.parseInt(snoozePref);

        // Set the duration of the snooze and put up the reminder
        // message
        long snoozeTimeout = System.currentTimeMillis()
                + (alarmSnoozeDurationInMinutes * 1000 * 60);

        // Minutes become milliseconds before the add, so a 10-minute snooze lands 600000 ms from
        // now.
        AlarmUtils.setSnooze(context, alarm.alarmId, snoozeTimeout);

        String message = context.getString(R.string.alarm_notify_snooze_text,
                AlarmUtils.formatTime(context, new DateTime(snoozeTimeout)));
        String title = context.getString(R.string.alarm_notify_snooze_label,
                alarm.getDisplayLabel(context));
        // Tapping the notice broadcasts CANCEL_SNOOZE for this alarm id to AlarmReceiver; the
        // alarm id as request code gives each alarm its own PendingIntent.
        Intent cancelSnooze = new Intent(context, AlarmReceiver.class).
                setAction("dev.raltelio.alarm.CANCEL_SNOOZE").
                putExtra("_id", alarm.alarmId);
        final PendingIntent pi = PendingIntent.getBroadcast(context, alarm.alarmId, cancelSnooze,
                PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= 26)
            AlarmAlerter.createChannel(context, "channel_alarm_snoozed");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder (
                context, "channel_alarm_snoozed");
        builder.setSmallIcon (AlarmAlerter.notificationIcon());
        builder.setContentIntent (pi);
        builder.setContentTitle (title);
        builder.setAutoCancel (true);
        // Ongoing keeps the notice from being swiped away, while auto-cancel still removes it when
        // tapped.
        builder.setOngoing (true);
        builder.setContentText (message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility (NotificationCompat.VISIBILITY_PUBLIC);
        else
            builder.setLargeIcon (BitmapFactory.decodeResource (context.getResources(), R.drawable.ic_launcher));
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(alarm.alarmId, builder.build());

        String displayTime =
                context.getString(R.string.alarm_alert_snooze_set,
                        alarmSnoozeDurationInMinutes);
        if (debugLog.enabled)
            Log.v("AlarmKlaxon", displayTime);
        BaseApplication.makeToast(context, displayTime,
                        Toast.LENGTH_LONG).show();

    }

    /**
     * dismisses the alarm and cleans up (used by the dismiss intent filter)
     */
    public static void dismissAlarm (Context context, Alarm
            alarm) {

        // Cancelling the notification runs on every call; only the stop broadcast waits. A dismiss
        // 300 ms after the start, for example, cancels the notification but sends no
        // klaxon_dismiss.
        SpaceTimeApp app = (SpaceTimeApp) BaseApplication.getInstance(context);
        app.getAlerter(context).cancelNotification(alarm);
        // Don't broadcast again so soon after the alarm started
        if (System.currentTimeMillis() - alarmStartTime > 500) {
            if (debugLog.enabled)
                Log.d("AlarmKlaxon", "dismiss");
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("klaxon_dismiss"));
        }
    }

    /**
     * Cancels the pending auto-silence and call-check messages.
     */
    private void cancelMessages() {
        // Both message types live on the static handler, so this clears them for whichever
        // instance posted them.
        handler.removeMessages(1000);
        handler.removeMessages(1001);
    }

    /**
     * prepare runs synchronously, so a bad source throws here and onStartCommand falls back to the
     * built-in sound; looping keeps playback going until stopRinging.
     */
    private void startRinging (MediaPlayer mPlayer) throws IOException {
        if (debugLog.enabled)
            Log.d("AlarmKlaxon", "AlarmKlaxon.startRinging");
        // do not play alarm if stream volume is 0
        // (typically because ringer mode is silent).
        if (savedVolume != 0) {
            mPlayer.setAudioStreamType(audioStreamType);
            mPlayer.setLooping(true);
            mPlayer.prepare();
            mPlayer.start();
        }
    }

    /**
     * Set at the end of onStartCommand and cleared in stopRinging, where it only decides whether
     * to log.
     */
    private boolean ringing = false;

    private void stopRinging() {

        if (debugLog.enabled)
            Log.d("AlarmKlaxon", "AlarmKlaxon.stopRinging");

        if (ringing) {
            ringing = false;
            if (debugLog.enabled)
                Log.i("AlarmKlaxon", "Alarm stopped");
        }

        // Stop audio playing
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        AudioManager audioManager = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is only restored when onStartCommand forced it to normal before
        // Lollipop.
        if (ringerModeChanged)
            audioManager.setRingerMode(originalRingerMode);

        // Stop vibrator
        if (vibrator != null)
            vibrator.cancel();

        // Neither auto-silence nor the call watch can fire for an alarm that has stopped.
        cancelMessages();
    }

    @Override
    public void onCreate () {

        super.onCreate();
        // Each new instance replaces the static handler, so later messages and static code reach
        // this instance.
        handler = new KlaxonHandler(this);

    }

    @Override
    public IBinder onBind (Intent intent) {
        // No binding is offered; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy () {
        if (debugLog.enabled)
            Log.d("AlarmKlaxon", "AlarmKlaxon.onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
        stopRinging();
    }

    @Override
    public int onStartCommand (Intent i, int flags, int startId) {

        if (debugLog.enabled) {
            Log.d("AlarmKlaxon", "onStartCommand, flags=" + flags + ", startId=" + startId +
                    ", intent=" + i);
        }

        // The alarm extra is read before the action check, so dismiss and snooze requests carry it
        // too.
        alarm = i.getParcelableExtra("intent.extra.alarm");

        if ("dev.raltelio.alarm.ALARM_DISMISS".equals(i.getAction())) {
            dismissAlarm (this, alarm);
            return START_NOT_STICKY;
        }
        if ("dev.raltelio.alarm.ALARM_SNOOZE".equals(i.getAction())) {
            snoozeAlarm(this, alarm);
            return START_NOT_STICKY;
        }

        // An explicit alertClass extra wins; otherwise a newly created alerter supplies it. It
        // only feeds the foreground notification.
        final String alertClass = i.hasExtra("intent.extra.alertClass") ?
                i.getStringExtra("intent.extra.alertClass") :
                BaseAlerter.createAlerter(this).alertClass;

        if (Build.VERSION.SDK_INT >= 26) {
            AlarmAlerter.createChannel(this, "channel_alarm_alert");
            SpaceTimeApp app = SpaceTimeApp.Companion.getInstance(this);
            BaseAlerter alerter = (BaseAlerter)app.getAlerter(this);
            final Notification notification = alerter.buildNotification (alertClass, alarm);
            // The foreground notification uses the alarm id, the same id the missed and snooze
            // notices use.
            startForeground(alarm.alarmId, notification);
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        vibrator = (Vibrator)
                getSystemService(Context.VIBRATOR_SERVICE);

        preferences = BaseApplication.getPreferences(getApplicationContext());

        // onStartCommand can run again on a live service, so sound, vibration and pending messages
        // from an earlier alarm are cleared before the new one starts.
        stopRinging();

        alarmStartTime = System.currentTimeMillis();

        scheduleAutoSilence();

        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // This local value is copied to the field only when the mode is forced to normal, the one
        // case stopRinging restores; Amazon devices always count as normal.
        int originalRingerMode;
        if (BaseApplication.isAmazon)
            originalRingerMode = AudioManager.RINGER_MODE_NORMAL;
        else
            originalRingerMode = manager.getRingerMode();

        // With no ringtone no player is made, and only the vibration below can alert.
        if (alarm.ringtone == null) {
            ringerModeChanged = false;
        } else {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return onPlayerError(mp, what, extra);
                }
            });

            savedVolume = manager.getStreamVolume(audioStreamType);

            // Check if we are in a call. If we are, use the in-call alarm
            // resource at a low volume to not disrupt the call.
            boolean ringing = true;
            // This local ringing shadows the field and only decides whether startRinging runs.
            try {
                if (callActive()) {
                    Log.v("AlarmKlaxon", "Using the in-call alarm");
                    // An eighth of full player volume on each channel.
                    mediaPlayer.setVolume(
                            0.125f, 0.125f);
                    setDataSourceFromRaw(getResources(), mediaPlayer,
                            R.raw.fallbackring);
                    ringerModeChanged = false;
                } else {

                    Uri ringTone = alarm.getRingtoneUri();
                    // No resolvable ringtone: the player is kept but stays silent.
                    if (ringTone == null) {
                        ringing = false;
                    } else {
                        mediaPlayer.setDataSource(this, ringTone);

                        // From Lollipop the ringer mode is left alone and the call watch starts
                        // instead; before it, a non-normal mode rings only when
                        // alarm_in_silent_mode allows it.
                        if (originalRingerMode != AudioManager.RINGER_MODE_NORMAL &&
                                BaseApplication.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                            // Before Lollipop, ring in silent mode only if the user allows it
                            ringerModeChanged =
                                    preferences.getBoolean("alarm_in_silent_mode",
                                            getResources().getBoolean(R.bool.alarm_in_silent_mode_default));
                            if (!ringerModeChanged) {
                                ringing = false;
                            } else {
                                this.originalRingerMode = originalRingerMode;
                                manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            }
                        } else {
                            ringerModeChanged = false;
                            // Start watching for incoming calls
                            handler.sendMessageDelayed (
                                    handler.obtainMessage (1001, alarm), 1000L);
                        }
                    }
                }

                if (ringing) {
                    startRinging(mediaPlayer);
                }

            } catch (Exception ex) {
                // Any failure in the normal path, including a failed prepare, switches to the
                // built-in sound.
                Log.w("AlarmKlaxon", "Using the fallback ringtone");
                try {
                    // Must reset the media player to clear the error state.
                    mediaPlayer.reset();
                    setDataSourceFromRaw(getResources(), mediaPlayer,
                            R.raw.fallbackring);
                    startRinging(mediaPlayer);
                } catch (Exception ex2) {
                    // At this point we just don't play anything.
                    Log.e("AlarmKlaxon", "Failed to play fallback ringtone", ex2);
                }
            }
        }

        /* Start the vibrator after everything is ready. */
        if (alarm.vibrate && (ringerModeChanged || originalRingerMode != AudioManager.RINGER_MODE_SILENT))
            vibrator.vibrate(vibratePattern, 0);
        else
            vibrator.cancel();

        // Vibration above runs when the alarm asks for it and the starting ringer mode was not
        // silent or was forced to normal; otherwise it is cancelled. From here on klaxon_dismiss
        // stops the ringing and the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter("klaxon_dismiss"));

        // Indicate that the service is currently playing a new alarm.
        ringing = true;

        // The service is not recreated after its process is killed, so a lost alarm is not
        // replayed.
        return START_NOT_STICKY;

    }
}
