/*
 * Saved place whose zone names come from the static database and whose validity check also
 * persists it: isValidFor saves the zone, keeps the returned id and broadcasts a clock change.
 */
package com.garvatec.android.poly

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.garvatec.android.res.StringIds
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.BaseApplication
import name.raltelio.common.geo.NamedPlace

abstract class GeoZone(placeId: Int?, namedPlace: NamedPlace) : SavedPlace(placeId, namedPlace) {

    /** The id the zone is saved under; a null placeId counts as 0, as in isValidFor. */
    val luid: Int
        get() = placeId ?: 0

    override fun formatZone(context: Context, zoneId: String?, timeInMillis: Long, abbrevIncludes: Int): String {
        return StaticDatabase.getInstance(context).getZoneName(zoneId, timeInMillis, abbrevIncludes) ?: ""
    }

    override fun isValidFor(context: Context?): Boolean {
        // A null context or a negative id fails at once; a null id counts as 0 and passes.
        if (context == null || (placeId ?: 0) < 0) return false

        if (timeZone == null) throw AssertionError("GeoZone.isValidFor() called with no timezone")

        return try {
            // The id returned by the save replaces placeId and is sent as clock_luid; any
            // throwable from saving or broadcasting leads to a toast and a false result.
            placeId = UserDatabase.getInstance(context).saveZone(this)
            val changeIntent = Intent("app.terratime.action.CLOCK_CHANGED").
                apply { putExtra("clock_luid", placeId!!) }
            TimeChangeBus.broadcast(context, changeIntent)
            true
        } catch (t: Throwable) {
            Log.e("TerraZone", "save failed for $this", t)
            BaseApplication.makeToast(context, context.resources.getText(StringIds.saveFailed), Toast.LENGTH_SHORT).show()
            false
        }
    }
}
