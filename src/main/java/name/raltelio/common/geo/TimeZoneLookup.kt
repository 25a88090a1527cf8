/*
 * Resolves a timezone ID for a location. It first asks the GeoNames timezone service for its
 * timezoneId. When that yields nothing, it asks a second zone server for its tz field. Fetch and
 * parse failures are logged and lead to the next step rather than throwing. Null comes back when
 * neither source gives a zone.
 */
package name.raltelio.common.geo

import android.location.Location
import android.text.TextUtils
import android.util.Log
import name.raltelio.common.BaseApplication
import name.raltelio.common.JsonFetcher
import org.json.JSONObject

/**
 * Timezone lookup by location, from GeoNames with a fallback zone server.
 */
object TimeZoneLookup {
    private const val TAG = "GeoLookup"

    private val LOG = BaseApplication.loggingConfig

    /**
     * Find local timezone for the specified location.
     *
     * @param location latitude/longitude
     * @return timezone ID, or null if none was found
     */
    @JvmStatic
    fun lookupTimeZone(location: Location): String? {
        // Coordinates are appended in Double.toString form, such as 51.5 and -0.12.
        val urlSpec = "http://api.geonames.org/timezoneJSON?username=YOUR_GEONAMES_USERNAME&lat=" + location.latitude + "&lng=" + location.longitude
        var zone: String?
        var json: JSONObject?
        try {
            json = JsonFetcher.fetch(urlSpec)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching geocode data: $urlSpec")
            e.printStackTrace()
            json = null
        }
        if (json != null) {
            try {
                // getString throws for a missing key; the exception is caught and zone is left
                // null.
                zone = json.getString("timezoneId")
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing [$json] for timezone from $urlSpec", e)
                zone = null
            }
        } else {
            zone = null
        }

        // True for null or empty, so any GeoNames failure falls through to the second server.
        if (TextUtils.isEmpty(zone)) {
            val urlBuilder = StringBuilder("http://zone-server.example/app_server/get_zone.php?lat=")
            urlBuilder.append(location.latitude)
            urlBuilder.append("&lon=")
            urlBuilder.append(location.longitude)

            if (LOG.enabled) {
                Log.d(TAG, "ZoneLookupTask, urlSpec = $urlBuilder")
            }

            var zoneJson: JSONObject?
            try {
                zoneJson = JsonFetcher.fetch(urlBuilder)
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching timezone: $urlBuilder")
                zoneJson = null
            }
            if (zoneJson != null) {
                try {
                    if (!zoneJson.has("error")) {
                        return zoneJson.getString("tz")
                    }
                    // An error response is logged and the method falls through to return zone,
                    // which is null or empty at this point.
                    Log.w(TAG, "Timezone server error (" + zoneJson.getString("error") + ") from " + urlBuilder.toString())
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing [$zoneJson] for timezone from $urlBuilder", e)
                    // Unlike the error case, a parse failure returns null directly.
                    return null
                }
            }
        }
        return zone
    }
}
