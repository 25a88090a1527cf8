/*
 * A preference row whose seek bar reads and sets the volume of Klaxon.audioStreamType through
 * AudioManager. A Settings.System content observer, registered only while the slider is attached,
 * keeps the slider in step with outside volume changes. Releasing the slider plays a looping
 * preview of the default alarm ringtone, or the bundled fallback, which stops again after three
 * seconds. Each onBindViewHolder rebuilds the player, slider bounds and listeners after undoing
 * the previous bind's player and observer, and onDetached releases the player. From API 24 the
 * slider is disabled while the interruption filter is NONE.
 */
package com.garvatec.android.alarm.ui;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.garvatec.android.alarm.alert.Klaxon;
import com.garvatec.android.license.R;

import name.raltelio.common.BaseApplication;

public class VolumePreference extends Preference {

	private static final BaseApplication.LoggingConfig DEBUG_FLAGS = BaseApplication.loggingConfig;
	
	/**
	 * Slider from the most recent bind; the listeners and updateSliderEnabled read it.
	 */
	private SeekBar volumeSlider;
	/**
	 * Preview player, replaced on every bind and released in onDetached.
	 */
	private MediaPlayer player;
	/**
	 * Attach listener and observer from the last bind, kept so the next bind can unhook them from
	 * the slider it is about to replace.
	 */
	private View.OnAttachStateChangeListener attachListener;
	private ContentObserver boundObserver;

	public VolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		super.onBindViewHolder(view);
		final Context context = getContext();
        final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		// Rebinds happen repeatedly, so the previous player is released before a new one is made.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
        player.setLooping(true);
    	player.setAudioStreamType(AudioManager.STREAM_ALARM);

    	try {
    		player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    		// Prepared synchronously here so that start() in onStopTrackingTouch can play at once.
    		player.prepare();
        } catch (Exception ex) {
        	Log.w("AlarmVolumePreference", "Using the fallback ringtone");
            // Use the fallback ringtone.
            try {
            	// After a failed setDataSource or prepare, reset returns the player to idle, which
            	// is needed before another source can be set.
            	player.reset();
            	Klaxon.setDataSourceFromRaw(context.getResources(), player, R.raw.fallbackring);
            } catch (Exception ex2) {
                Log.e("AlarmVolumePreference", "Failed to play fallback ringtone", ex2);
            }
        }

 		// The row itself is not clickable; only the slider takes input
    	view.itemView.setClickable(false);
    	// A non-null listener means an earlier bind happened; its listener and observer are
    	// detached from the old slider before volumeSlider is reassigned below.
    	if (attachListener != null) {
    		volumeSlider.removeOnAttachStateChangeListener(attachListener);
    		context.getContentResolver().unregisterContentObserver(boundObserver);
    	}
    	volumeSlider = (SeekBar) view.findViewById(R.id.alarm_volume_slider);
    	// API 28+ uses the stream's own minimum, API 26–27 uses 1, and below 26 SeekBar has no
    	// setMin, so the minimum stays 0.
    	if (android.os.Build.VERSION.SDK_INT >= 28) {
    		volumeSlider.setMin(audioManager.getStreamMinVolume(Klaxon.audioStreamType));
    	} else if (android.os.Build.VERSION.SDK_INT >= 26) {
    		volumeSlider.setMin(1);
    	}
   		volumeSlider.setMax(audioManager.getStreamMaxVolume(Klaxon.audioStreamType));
   		volumeSlider.setProgress(audioManager.getStreamVolume(Klaxon.audioStreamType));

		updateSliderEnabled();

		// Re-reads the stream volume on any Settings.System change, so volume changed elsewhere
		// moves the slider.
		final ContentObserver volumeObserver= new ContentObserver(volumeSlider.getHandler()) {

			@Override
			public void onChange(boolean selfChange) {
				volumeSlider.setProgress(
						audioManager.getStreamVolume(Klaxon.audioStreamType));
			}
		};

		// Observe volume changes - register and unregister
		// as the volume slider is attached and detached.
		// Update the volumeSlider as changes come in
		attachListener = new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				context.getContentResolver().registerContentObserver(
						Settings.System.CONTENT_URI, true,
						volumeObserver);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				context.getContentResolver().unregisterContentObserver(volumeObserver);
			}
		};
		volumeSlider.addOnAttachStateChangeListener(attachListener);
		boundObserver = volumeObserver;
		// A window token means the slider is already attached, so onViewAttachedToWindow will not
		// fire for this attachment and the observer is registered here instead.
		if (volumeSlider.getWindowToken() != null) {
			context.getContentResolver().registerContentObserver(
					Settings.System.CONTENT_URI, true,
					volumeObserver);
		}
		// Listen for user changes to volume and send to the audio manager.
		// Play a short preview when the user releases the slider.
		volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// stop() leaves a MediaPlayer in the stopped state, where start() is invalid;
			// prepare() returns it to prepared so the next release of the slider can play again.
			private void restartPlayer() {
				try {
					if (player.isPlaying()) {
						player.stop();
						player.prepare();
					}
				} catch (Exception ex) {
					if (DEBUG_FLAGS.enabled) {
						Log.e("AlarmVolumePreference", "Exception stopping player", ex);
					}
				}
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags write to AudioManager; progress set by the observer reports
				// fromUser false, so it does not echo back as a volume write.
				if (fromUser) {
					audioManager.setStreamVolume(Klaxon.audioStreamType, progress, 0);
				}
				// The interruption filter can change at any time, so it is checked again on each
				// change.
				updateSliderEnabled();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing; everything is done in onStopTrackingTouch
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
		    	// No preview starts while one is already playing or at volume 0. Releasing at 5
		    	// starts playback, and 3000 ms later restartPlayer stops it.
		    	if (!player.isPlaying() && seekBar.getProgress() != 0) {
		    		player.start();
		    		// Stop the preview again after a few seconds.
		    		seekBar.postDelayed(this::restartPlayer, 3000);
		    	}
			}
		});
	}

	private boolean canAdjustVolume() {
		// Below API 24 the volume is always adjustable; from 24 it is adjustable only when the
		// filter is not INTERRUPTION_FILTER_NONE.
		return android.os.Build.VERSION.SDK_INT < 24 || isInterruptionFilterNotNone();
	}

	@TargetApi(24)
	private boolean isInterruptionFilterNotNone() {
		return ((NotificationManager) getContext().getSystemService(
				Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() !=
					NotificationManager.INTERRUPTION_FILTER_NONE;
	}

	private void updateSliderEnabled() {
		volumeSlider.setEnabled(canAdjustVolume());
	}

	@Override
	public void onDetached() {
		// The player exists only once the row has been bound.
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			// reset before release returns the player to idle whether or not it was playing.
			player.reset();
			player.release();
		}
		super.onDetached();
	}
}
