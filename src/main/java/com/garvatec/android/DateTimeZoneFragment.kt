/*
 * Lets the user edit a date and time against one of the places saved in the user database, then
 * applies it as the app's clock override. onActivityCreated calls loadZoneList, which reads places
 * on a background coroutine and then, on the main thread, fills zonePref and moves the base
 * class's instant into the initially chosen place's zone. A listener on zonePref converts instant
 * whenever another place is picked. onSaveInstanceState stores the selected id under "zone", the
 * key loadZoneList reads back. On the positive button, onClick writes or clears the override and
 * the selected id through ClockUtils and broadcasts ACTION_TIME_CHANGED.
 */
package com.garvatec.android

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.garvatec.android.license.R
import com.garvatec.android.poly.TimeChangeBus
import com.garvatec.android.poly.UserDatabase
import dev.raltelio.chrono.SavedPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.raltelio.common.BaseApplication
import name.raltelio.common.ui.BaseDateTimeFragment
import org.joda.time.IllegalInstantException
import org.joda.time.LocalDateTime
import org.joda.time.MutableDateTime

class DateTimeZoneFragment : BaseDateTimeFragment() {
    companion object {
        private val logConfig = BaseApplication.loggingConfig
    }

    /**
     * Same order as the preference's entry values, so an index found in zoneValues also indexes
     * this list; null until a load finishes.
     */
    private var zones: ArrayList<SavedPlace>? = null
    private var zonePref: ListPreference? = null
    /**
     * Set while a load runs; cancelled before a new load starts and in onDestroyView.
     */
    private var loadJob: Job? = null

    @Synchronized fun loadZoneList(savedState: Bundle?) {
        // Retrieve any saved zones/places from the db.
        if (logConfig.enabled) Log.d("DateTimeZoneFragment", "onCreate")
        // Saved state is preferred over the activity's intent extras; with neither, the empty
        // bundle makes initZoneID 0.
        val arguments = savedState ?: activity?.intent?.extras ?: Bundle.EMPTY
        val initZoneID = arguments.getInt("zone", 0)
        var initValue: String? = null
        var initSummary: String? = null
        var initPlace: SavedPlace? = null
        // Cancelling the previous load keeps two loads from both filling the preference.
        loadJob?.cancel()
        val act = requireActivity()
        // Read once before the coroutine starts, so every label is computed for the same moment.
        val millis = instant.millis
        // This scope is not tied to the fragment's lifecycle, so only the explicit cancel calls
        // stop it.
        loadJob = CoroutineScope(Dispatchers.Default).launch {
            val db = UserDatabase.getInstance(act).queryAllZones()
            val loaded = ArrayList<SavedPlace>(db.count)

            val zoneEntries = ArrayList<String>(db.count)
            val zoneValues = ArrayList<String>(db.count)

            // use closes the cursor even when the loop ends early through cancellation or an
            // exception.
            db.use {
                // Checking isActive lets a cancel stop the scan between rows.
                while (isActive && db.moveToNext()) {
                    val place = UserDatabase.createZone(act, db)
                    // Rows for which createZone returns null are skipped, so the lists can be
                    // shorter than db.count, but loaded, zoneValues and zoneEntries always grow
                    // together and stay index-aligned.
                    if (place != null) {
                        loaded.add(place)
                        zoneValues.add(place.placeId.toString())
                        zoneEntries.add(place.getLabelOrDescription(act, millis).orEmpty())
                        if (place.placeId == initZoneID) {
                            initValue = initZoneID.toString()
                            initSummary = zoneEntries.last()
                            initPlace = place
                        }
                    }
                }
            }
            // If the job was cancelled after the scan, the UI and zones are left untouched.
            if (!(loadJob?.isCancelled == true)) withContext(Dispatchers.Main) {
                zones = loaded
                // The zone is switched before updateSummary below, so the summary shows the time
                // in that place.
                initPlace?.let { instant.setZone(it.timeZone) }
                // With no places the preference is only disabled; its previous entries and
                // listener stay.
                if (zoneValues.isEmpty()) zonePref?.setEnabled(false)
                else {
                    zonePref?.setEnabled(zoneValues.size > 1)  // Automatically selected if only 1
                    zonePref?.entries = zoneEntries.toTypedArray()
                    zonePref?.entryValues = zoneValues.toTypedArray()
                    // When initZoneID matched no place (for example 0 from an empty bundle), the
                    // first place is selected.
                    zonePref?.value = initValue ?: zoneValues.first()
                    zonePref?.summary = initSummary ?: zoneEntries.first()
                    updateSummary() // the instant is now in the place's zone
                    zonePref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                            // newValue is compared against the id strings; an unknown value gives
                            // -1, which clears the summary and leaves instant unchanged.
                            val index = zoneValues.indexOf(newValue)
                            if (index < 0) {
                                zonePref?.summary = null
                            } else {
                                zonePref?.summary = zoneEntries[index].replace('\n', ' ')

                                // Keep the same wall time in the newly selected zone
                                instant = try {
                                    // LocalDateTime drops the old zone, so 14:00 shown before
                                    // stays 14:00 in the new zone while the millis change.
                                    MutableDateTime(LocalDateTime(instant).toDateTime(zones?.get(index)?.timeZone))
                                } catch (e: IllegalInstantException) {
                                    // That wall time doesn't exist in the new zone (e.g. a skipped hour),
                                    // so keep the same instant instead.
                                    MutableDateTime(instant.millis, zones?.get(index)?.timeZone)
                                }
                                updateSummary()
                            }
                            // Returning true accepts the change, so the preference stores
                            // newValue.
                            return true
                        }

                    }
                }
            }
            loadJob = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (logConfig.enabled) Log.d("DateTimeZoneFragment", "onActivityCreated")
        // onViewCreated has already run, so zonePref is set before the load posts its results.
        loadZoneList(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A recreated fragment passes this bundle to loadZoneList, which reselects the same place.
        outState.putInt("zone", getSelectedZoneId())
    }

    override fun onClick(v: View) {
        if (v.id == R.id.positive_button) {
            // With currentPref unchecked the edited time becomes the override; when checked, any
            // override is removed.
            if(!currentPref.isChecked){
                // Truncates to the whole minute, for example 10:15:42.300 becomes 10:15:00.000.
                instant.setSecondOfMinute(0)
                instant.setMillisOfSecond(0)
                ClockUtils.setOverrideTime(instant.millis)
            } else {
                ClockUtils.clearOverrideTime()
            }
            // The selected place id is stored in both branches before listeners are told the time
            // changed.
            ClockUtils.setSelectedId(requireActivity(), getSelectedZoneId())
            TimeChangeBus.broadcast(requireActivity(), Intent(Intent.ACTION_TIME_CHANGED))
        }
        // Runs for every clicked view, after the positive-button handling above.
        super.onClick(v)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        zonePref = findPreference("zone")
    }

    // Retrieve the currently selected zone
    fun getSelectedZoneId():Int{
        // Matches by comparing the preference's value to each place's id;
        // returns 0 when nothing matches or zones haven't loaded.
        for (place in zones ?: ArrayList<SavedPlace>()) {
            // A matching place whose id is null also yields 0.
            if (zonePref?.value == place.placeId.toString()) return place.placeId ?: 0
        }
        return 0
    }

    override fun onDestroyView() {
        // Cancelling here ends the background scan at its next isActive check and skips the
        // main-thread update.
        loadJob?.cancel()
        super.onDestroyView()
    }
}
