/*
 * Single-choice dialog listing the zones from the static database, with the given zone
 * preselected. Tapping a row reports that zone to the listener and dismisses the dialog;
 * cancelling reports null. Each row shows the zone name, then the current date, the offset and an
 * optional place label for that zone.
 */
package com.garvatec.android.poly

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvatec.android.ClockTimeFormatter
import com.garvatec.android.res.ResourceIds
import com.garvatec.android.res.StringIds
import com.garvatec.android.res.ViewIds
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.ui.TitledDialogBuilder
import org.joda.time.DateTime

class ZonePickerDialog(val activity: Activity, private val listener: OnZoneSelectedListener) : DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    interface OnZoneSelectedListener {
        fun onZoneSelected(zone: SavedPlace?)
    }

    val zones = (StaticDatabase.getInstance(activity) as StaticDatabase).getZones()

    fun createDialog(timeZoneId: String?): AlertDialog {
        val selMonth = if (timeZoneId != null) {
            // The search runs from the end, so with duplicate ids the last match is preselected;
            // with no match the loop ends at -1, e.g. size 3 checks 2, 1 and 0 and leaves -1.
            var i = zones.size - 1
            while (i >= 0) {
                if (zones[i].timeZone?.id == timeZoneId) break
                i--
            }
            i
        } else
            -1 // -1 == not found, so nothing selected
        val builder = TitledDialogBuilder(activity).also {
            it.setTitleText(activity.getText(StringIds.selectZone))
            it.setIcon(ResourceIds.dialogIcon)
            it.setSingleChoiceItems(ZoneAdapter(), selMonth, this)
            it.setOnCancelListener(this)
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface?) {
        listener.onZoneSelected(null)
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which is the row index, and it matches zones because the adapter is built on the same
        // list.
        val zone = zones[which]
        listener.onZoneSelected(zone)
        dialog?.dismiss()
    }

    private inner class ZoneAdapter internal constructor() : ArrayAdapter<SavedPlace>(activity, ResourceIds.zoneItemLayout, zones) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val timeFormatter = ClockTimeFormatter(context)
        private val resources = context.resources
        private val database = StaticDatabase.getInstance(context) as StaticDatabase

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused; the layout's root is expected to be a LinearLayout.
            val view = (convertView ?: inflater.inflate(ResourceIds.zoneItemLayout, parent, false)) as LinearLayout
            val zone: SavedPlace = zones[position]
            val time = DateTime(zone)
            // The name is resolved for the zone's id at this moment, with abbrevIncludes 1.
            view.findViewById<TextView>(ViewIds.name).text = database.getZoneName(zone.timeZone?.id, time.millis, 1)
            // The description is the date, a space, the offset through zoneOffsetFormat, then " •
            // label" when the place has a label.
            val zoneDescription = StringBuilder(timeFormatter.formatDate(time))
            zoneDescription.append(' ').append(resources.getString(StringIds.zoneOffsetFormat, ClockTimeFormatter.formatZoneOffset(time)))
            zone.namedPlace.label?.let { zoneDescription.append(" \u2022 $it") }
            view.findViewById<TextView>(ViewIds.descr).text = zoneDescription
            return view
        }

    }

}
