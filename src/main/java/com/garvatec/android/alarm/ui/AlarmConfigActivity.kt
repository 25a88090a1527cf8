/*
 * Keeps one Alarm on the activity and lets EditorFragment edit it in two ways: the time and sound
 * pickers write into it at once, while type, events, offset, repeat days and place stay in the
 * preference widgets until readInto copies them over. The alarm must exist before super.onCreate,
 * because a restored fragment reads it straight away. Saving first copies the widgets into the
 * alarm, then switches it on, then adds or updates it. Delete removes the stored alarm by its id.
 */
package com.garvatec.android.alarm.ui

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.alarm.ui.pref.OffsetPreference
import com.garvatec.android.alarm.ui.pref.RepeatPreference
import com.garvatec.android.license.R
import com.garvatec.android.poly.UserDatabase
import dev.raltelio.alarm.Alarm
import dev.raltelio.alarm.AlarmUtils
import name.raltelio.common.preference.PreferenceSummaryProvider
import name.raltelio.common.spacetime.DateTimeUtility
import name.raltelio.common.spacetime.SpaceTimeApp
import name.raltelio.common.ui.UiUtils
import org.joda.time.LocalTime

/**
 * The alarm editor: a time, or sun or moon events with an offset; repeat days, sound, volume and
 * place. Extra "_id" edits that alarm, else a new one is made at extra "geozone_id". Saving
 * schedules it and returns it in extra "alarm".
 */
class AlarmConfigActivity : AppCompatActivity() {
    /**
     * The time picker and sound picker write here directly; the other choices reach it only
     * through EditorFragment.readInto.
     */
    lateinit var alarm: Alarm

    override fun onCreate(savedInstanceState: Bundle?) {
        // -1 means no stored alarm, so a new one is made for the place in "geozone_id", or place 0
        // when that extra is absent.
        val id = intent.getIntExtra("_id", -1)
        // a recreated editor keeps the choices not yet saved (see onSaveInstanceState)
        alarm = savedInstanceState?.getParcelable("alarm") ?: if (id != -1) Alarm(this, id)
        else Alarm(SpaceTimeApp.getRepositoryFor(this, intent.getIntExtra("geozone_id", 0))).apply {
            // A new alarm starts at the current local time: an editor opened at 7:42 gives hour 7
            // and minute 42.
            val now = LocalTime.now()
            hour = now.hourOfDay
            minute = now.minuteOfHour
        }
        // after the alarm is set: super restores the editor fragment, which reads it
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the editor itself, and adding it again
        // would stack a second one.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, EditorFragment()).commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        (supportFragmentManager.findFragmentById(android.R.id.content) as EditorFragment).readInto(alarm)
        outState.putParcelable("alarm", alarm)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_alarm_config, menu)
        // An alarm never stored still has id -1, so there is nothing to delete.
        menu.findItem(R.id.menu_delete).isVisible = alarm.alarmId != -1
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_delete) {
            // The editor closes without setting a result, so the caller gets RESULT_CANCELED.
            AlarmUtils.deleteAlarm(this, alarm.alarmId)
            finish()
            return true
        }
        if (item.itemId != R.id.menu_save) return super.onOptionsItemSelected(item)
        (supportFragmentManager.findFragmentById(android.R.id.content) as EditorFragment).readInto(alarm)
        // Saving always switches the alarm on, whatever it was before.
        alarm.enabled = true
        if (alarm.alarmId == -1) AlarmUtils.addAlarm(this, alarm) else AlarmUtils.updateAlarm(this, alarm)
        // as saved: an alarm that can't be scheduled is saved switched off
        setResult(RESULT_OK, Intent().putExtra("alarm", Alarm(this, alarm.alarmId)))
        finish()
        return true
    }

    class EditorFragment : PreferenceFragmentCompat() {
        /**
         * This is a getter, not a field, so after recreation it reaches the new activity's alarm.
         */
        private val alarm get() = (requireActivity() as AlarmConfigActivity).alarm

        /**
         * It is registered while the fragment is constructed, because the Activity Result API
         * needs that before the fragment is created.
         */
        private val pickSound = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // a null pick is "silent"
            if (it.resultCode == Activity.RESULT_OK) alarm.ringtone =
                it.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString() ?: ""
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.alarm_config, rootKey)
            listOf("type", "event", "offset", "zone").forEach {
                findPreference<Preference>(it)!!.summaryProvider = PreferenceSummaryProvider()
            }
            val a = alarm
            findPreference<ListPreference>("type")!!.run {
                value = a.type
                setOnPreferenceChangeListener { _, type -> showFor(type as String); true }
            }
            findPreference<Preference>("time")!!.setOnPreferenceClickListener {
                // The dialog opens at the stored time, or at 0:00 when hour or minute is null.
                TimePickerDialog(requireContext(), { _, h, m ->
                    a.hour = h
                    a.minute = m
                    showTime()
                }, a.hour ?: 0, a.minute ?: 0, UiUtils.is24HourFormat(requireContext())).show()
                true
            }
            // Events are stored joined by "|": "rise|set" checks both entries.
            findPreference<MultiSelectListPreference>("event")!!.values = a.eventParms.split("|").toSet()
            findPreference<OffsetPreference>("offset")!!.setOffset(a.offset)
            findPreference<RepeatPreference>("repeat")!!.setDaysOfWeek(a.daysOfWeek)
            findPreference<Preference>("sound")!!.setOnPreferenceClickListener {
                pickSound.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, a.ringtoneUri))
                true
            }
            // The place list fills in the background, with the alarm's place id chosen, or none
            // when it has no geozone.
            UserDatabase.getInstance(requireContext()).loadLocationPrefAsync(requireContext(),
                findPreference("zone")!!, a.geozone?.placeId?.toString())
            showFor(a.type)
            showTime()
        }

        /** A time for "at" alarms, events and an offset for the others. */
        private fun showFor(type: String) {
            // Type "at" shows only the time. Any other type hides the time and shows the events
            // and offset.
            findPreference<Preference>("time")!!.isVisible = type == "at"
            findPreference<Preference>("event")!!.isVisible = type != "at"
            findPreference<Preference>("offset")!!.isVisible = type != "at"
        }

        private fun showTime() {
            // With no hour set the summary becomes null, which leaves the row blank.
            findPreference<Preference>("time")!!.summary = alarm.hour?.let { h ->
                AlarmUtils.formatTime(requireContext(), LocalTime(h, alarm.minute ?: 0).toDateTimeToday())
            }
        }

        /** The choices on screen into the alarm (the time is already there). */
        fun readInto(a: Alarm) {
            a.type = findPreference<ListPreference>("type")!!.value
            val events = findPreference<MultiSelectListPreference>("event")!!
            // in list order; with none chosen, sunrise or moonrise
            a.eventParms = events.entryValues.map { it.toString() }.filter { it in events.values }
                .joinToString("|").ifEmpty { "rise" }
            a.offset = findPreference<OffsetPreference>("offset")!!.getOffset()
            a.daysOfWeek = findPreference<RepeatPreference>("repeat")!!.getDaysOfWeek()
            // A zone list with no value, for example before its background load finishes, leaves
            // the alarm's place unchanged.
            findPreference<ListPreference>("zone")!!.value?.let {
                a.geozone = SpaceTimeApp.getRepositoryFor(requireContext(), it.toInt())
            }
        }
    }

    /**
     * With a null activity the description is "". Otherwise the time left is the given time minus
     * now, so an alarm saved 90 minutes ahead is described by that span.
     */
    companion object {
        /** "Alarm set for … from now", for the alarm saved to ring at that time. */
        @JvmStatic
        fun describeSaved(activity: Activity?, time: Long): CharSequence =
            activity?.getString(R.string.alarm_saved, DateTimeUtility.formatElapsed(
                time - System.currentTimeMillis(), activity.resources,
                DateTimeUtility.AbbreviationType.ABBREV_NONE, false)) ?: ""
    }
}
