/*
 * Asks the user to confirm deleting one or more clock zones, then deletes those zones and the
 * alarms linked to them. The dialog message and the alarm values (from AlarmUtils.getAlarmDays)
 * are gathered before the dialog is shown. The delete button reuses both: it clears the selection
 * if needed, deletes each zone, deletes the gathered alarms and broadcasts the deleted ids.
 */
package com.garvatec.android.poly

import android.app.Activity
import android.content.Intent
import com.garvatec.android.ClockUtils
import com.garvatec.android.license.R
import dev.raltelio.alarm.AlarmUtils
import name.raltelio.common.ui.TitledDialogBuilder

object GeoZoneUtils {

    @JvmStatic
    fun deleteZones(activity: Activity, hitList: IntArray) {
        val database = UserDatabase.getInstance(activity)
        // Id 0 always gets a fixed label. Other ids are loaded from the database, and the label is
        // null if no zone is found.
        val zoneName: (Int) -> CharSequence? = { i ->
            if (i == 0) activity.getString(R.string.the_local_zone)
            else database.loadZone(activity, i)?.getLabelOrDescription(activity, System.currentTimeMillis())
        }

        val builder = StringBuilder()
        // With one id, a zone that has no alarms is named in the message. If it has alarms, a
        // generic alarm warning replaces the name.
        val list = if (hitList.size == 1) {
            AlarmUtils.getAlarmDays(activity, hitList[0]).also {
                (if (it.isEmpty()) activity.getString(R.string.delete_zone_confo, zoneName(hitList[0])) else activity.getString(R.string.delete_alarm_confo))
                    .let { s -> builder.append(s) }
            }
        } else {
            ArrayList<Int>().also {
                builder.append(activity.getString(R.string.delete_multi_zone_confo))
                builder.append("\n")
                for (i in hitList) {
                    builder.append("\u2022 ") // Bulletpoint
                    builder.append(zoneName(i))
                    builder.append("\n")
                    it.addAll(AlarmUtils.getAlarmDays(activity, i))
                }
                // The alarm warning is added once, and only if any listed zone had alarms.
                if (!it.isEmpty()) {
                    builder.append("\n")
                    builder.append(activity.getString(R.string.delete_multi_alarm_confo))
                }
            }
        }

        val title = activity.getString(
            R.string.delete_zone_title,
            activity.getResources().getQuantityString(R.plurals.clock, hitList.size, hitList.size)
        )

        TitledDialogBuilder(activity).apply {
            setTitleText(title)
            setMessage(builder)
            setPositiveButton(R.string.delete) { _, _ ->
                // Clear the selection if the selected zone is being deleted.
                val selectedId = ClockUtils.getSelectedId() ?: -1
                if (hitList.contains(selectedId)) {
                    ClockUtils.setSelectedId(activity, null)
                }

                // ID 0 stands for the local zone.
                for (i in hitList) {
                    // Id 0 is deleted through LocalZone; every other id goes through the database.
                    if (i == 0) LocalZone.delete(activity) else UserDatabase.getInstance(activity).deleteZone(i)
                }

                // The cast to Number is needed because list holds whichever element type its
                // branch produced.
                for (numberRef in list) {
                    (numberRef as Number).toInt().let { AlarmUtils.deleteAlarm(activity, it) }
                }
                // The broadcast is skipped only when the single deleted id is 0. For example, [0]
                // sends nothing, while [0, 3] or [5] broadcast.
                if (hitList.size > 1 || 0 != hitList[0]) {
                    TimeChangeBus.broadcast(activity, Intent("app.terratime.action.CLOCK_DELETED").putExtra("deleted_ids", hitList))
                }
            }
            setNegativeButton(R.string.cancel, null)
            show()
        }
    }

}
