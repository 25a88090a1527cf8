package com.garvatec.android.poly

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvatec.android.ClockUtils
import com.garvatec.android.license.R
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationDelegate
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace

/**
 * "My location" settings, shown in LocationDialogFragment: the device location on or off, or
 * coordinates typed in (the current-location clock then looks their zone up), and the last place.
 * GPS-only is the host's menu item; its buttons and menu come here through handleClick.
 */
class LocalSettingsFragment : Fragment(), LocationUtils.PlaceListener {
    companion object {
        /** True while Refresh waits for a new fix. */
        var isLocating = false
            private set

        /** Whether the current-location clock knows where the device is. */
        fun hasLocation(): Boolean = LocalZone.get(null)?.namedPlace?.hasLocation() ?: false
    }

    private lateinit var autoBox: CheckBox
    private lateinit var placeText: TextView
    private lateinit var progress: View
    private lateinit var latitudeEdit: EditText
    private lateinit var longitudeEdit: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.local_settings, container, false)
        autoBox = view.findViewById(R.id.location_auto)
        placeText = view.findViewById(R.id.place)
        progress = view.findViewById(R.id.progress_bar)
        latitudeEdit = view.findViewById(R.id.latitude)
        longitudeEdit = view.findViewById(R.id.longitude)
        // Typed coordinates are for when the device location is off.
        autoBox.setOnCheckedChangeListener { _, auto ->
            latitudeEdit.isEnabled = !auto
            longitudeEdit.isEnabled = !auto
        }
        autoBox.isChecked = DeviceLocation.getPreferences(inflater.context).getBoolean("location_auto", resources.getBoolean(R.bool.location_auto))
        latitudeEdit.isEnabled = !autoBox.isChecked
        longitudeEdit.isEnabled = !autoBox.isChecked
        showPlace(DeviceLocation.getInstance(inflater.context))
        return view
    }

    /** The host's OK, Delete and Refresh; true when the dialog may close. */
    fun handleClick(id: Int): Boolean {
        when (id) {
            R.id.ok_button -> return save(requireContext())
            R.id.neutral_button -> GeoZoneUtils.deleteZones(requireActivity(), intArrayOf(0))
            R.id.menu_refresh -> {
                refresh(requireContext())
                return false
            }
        }
        return true
    }

    /** Stores the choice and saves the current-location clock; false when a coordinate is wrong. */
    private fun save(context: Context): Boolean {
        val auto = autoBox.isChecked
        val latitude = latitudeEdit.text.toString().toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
        val longitude = longitudeEdit.text.toString().toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
        if (!auto && (latitude == null || longitude == null)) {
            (if (latitude == null) latitudeEdit else longitudeEdit).error = getString(R.string.invalid_coordinate)
            return false
        }
        // The current-location clock first, so that it hears of the typed place.
        val zone = LocalZone.get(context) ?: LocalZone.create(context)
        if (!auto && latitude != null && longitude != null) {
            val place = DeviceLocation.getInstance(context)
            // Fixes stop, so the typed place stays.
            LocationDelegate.get(context).removeListenerUpdates(place)
            place.addPlace(NamedPlace(null, LocationUtils.createLocationWithoutAltitude(latitude, longitude, "manual")))
        }
        DeviceLocation.getPreferences(context).edit()
            .putBoolean("location_auto", auto)
            .putBoolean("location_manual", !auto)
            .apply()
        zone.isValidFor(context)
        ClockUtils.setSelectedId(context, 0)
        return true
    }

    /** Asks for a new fix (with the permission and the device location on). */
    private fun refresh(context: Context) {
        if (!autoBox.isChecked || !DeviceLocation.hasPermission(context, false)) return
        isLocating = true
        progress.visibility = View.VISIBLE
        DeviceLocation.register(context, this, 1)
    }

    override fun onPlaceSelected(place: NamedPlace) {
        stopLocating()
        showPlace(place)
    }

    private fun stopLocating() {
        if (!isLocating) return
        isLocating = false
        progress.visibility = View.GONE
        DeviceLocation.unregister(requireContext(), this, 1)
    }

    override fun onStop() {
        stopLocating()
        super.onStop()
    }

    private fun showPlace(place: NamedPlace) {
        placeText.text = place.getDisplayName(context, false)
            ?: place.location?.takeIf { place.hasLocation() }?.let { LocationUtils.formatLocation(resources, it) }
            ?: getString(R.string.location_unknown)
        if (place.hasLocation()) {
            latitudeEdit.setText(place.latitude.toString())
            longitudeEdit.setText(place.longitude.toString())
        }
    }
}
