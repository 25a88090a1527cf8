/*
 * Turns a latitude and longitude into one Address. The platform Geocoder is asked first; when it
 * is absent, fails or finds nothing, a geonames nearby-place query is parsed instead. Only the
 * first match from either source is returned, and null stands for a null context or no result.
 */
package name.raltelio.common.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.Defaults;
import name.raltelio.common.JsonFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocoder {

	private static final BaseApplication.LoggingConfig debug = BaseApplication.loggingConfig;
	/**
	 * Geocoder.getFromLocation blocks, so this should not run on the main thread; the lint
	 * suppression covers the locale-free String.format in the debug log.
	 */
	@SuppressLint("DefaultLocale")
	public static Address reverseGeocode(Context c, double latitude,
			double longitude) {

        if (debug.enabled) {
            Log.d("ReverseGeocode", String.format("lookup: %f, %f", latitude,
                    longitude));
        }

        // With a null context no lookup is made, although the debug log above has already run.
        if (c == null) return null;
        List<Address> results = null;
		String url = "";
        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(c);
            try {
                // Only one result is requested, since only the first is ever returned.
                results = geocoder
                        .getFromLocation(latitude, longitude, 1);
            } catch (Exception e) {
                Log.i("ReverseGeocode", "Reverse geocoding failed", e);
                // fall through to JSON reverse geocoding below
            }
        }
        Locale l = Locale.getDefault();

        if ((results == null) || results.isEmpty()) {
            JSONObject response = null;
            try {
                // The search radius is Defaults.freshDistance divided by 500; for example, a value
                // of 10000 gives 20. One row is requested.
                url = "http://api.geonames.org/findNearbyPlaceNameJSON?"
                        + "username=YOUR_GEONAMES_USERNAME&lat=" + latitude + "&lng="
                        + longitude
                        + "&cities=cities1000&radius="
                        + (Defaults.freshDistance
                        / 500)
                        + "&maxRows=" + 1;
                response = (JsonFetcher.fetchJson(url));
            } catch (Exception e) {
                Log.e("ReverseGeocode", "Error fetching geocode data: "
                        + url, e);
            }
            if (response != null) {
                try {
                    results = new ArrayList<Address>();
                    JSONArray geonames = null;
                    int count = 0;
                    try {
                        geonames = response
                                .getJSONArray("geonames");
                        // At most one entry is read. A reply without a geonames array leaves count
                        // at 0 and results empty, so the method ends up returning null.
                        count = Math.min(1, geonames.length());
                    } catch (JSONException e) {
                        if (debug.enabled) {
                            Log.d("ReverseGeocode",
                                    "No results from geonames.org");
                        }
                    }
                    for (int i = 0; i < count; ++i) {
                        // Because response is reassigned to the entry, the parse-error log shows
                        // the entry being read rather than the whole reply.
                        JSONObject geoname = response = geonames
                                .getJSONObject(i);
                        Address address = new Address(l);
                        try {
                            address.setLatitude(geoname
                                    .getDouble("lat"));
                            address.setLongitude(geoname
                                    .getDouble("lng"));
                            address.setLocality(geoname
                                    .getString("name"));
                            address.setCountryCode(geoname
                                    .getString("countryCode"));
                            address.setCountryName(geoname
                                    .getString("countryName"));
                            // Prefer adminCode1, unless it is missing or contains digits
                            if (geoname.has("adminName1")) {
                                if (!geoname.has("adminCode1")) {
                                    address.setAdminArea(geoname.getString("adminName1"));
                                }
                                else {
                                    String str = geoname.getString("adminCode1");
                                    if (str.matches(".*[0-9].*")) {
                                        address.setAdminArea(geoname.getString("adminName1"));
                                    }
                                    else {
                                        address.setAdminArea(geoname.getString("adminCode1"));
                                    }
                                }
                            }
                            else {
                                address.setAdminArea(geoname
                                        .getString("adminCode1"));
                            }
                        } catch (JSONException e) {
                            // An entry that breaks off partway is kept only when its locality was
                            // already read, as in the forward search.
                            if (TextUtils.isEmpty(address
                                    .getLocality())) {
                                continue;
                            }
                        }
                        results.add(address);
                    }
                } catch (Exception e) {
                    Log.e("ReverseGeocode",
                            "Error parsing [" + response
                                    + "] for geocode from " + url, e);
                }
            }
        }
        // An empty list from either source reaches the caller as null.
        if ((results == null) || results.isEmpty()) {
            return null;
        }
        if (debug.enabled) {
            Log.d("ReverseGeocode", "Reverse gecoding succeeded"
                    + results.get(0));
        }
    return(results.get(0));
	}
}
