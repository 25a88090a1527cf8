/*
 * Static helpers for Android location work: building Location objects, turning addresses and
 * coordinates into display text, labelling compass headings, deciding whether a location provider
 * can be used, and comparing providers and fixes. formatLocation hands off to formatCoordinates.
 * isProviderEnabled first asks isProviderAvailable about the hardware and only then reads user
 * preferences, recursing into network and GPS for the "auto" and "fused" names. isSameProvider
 * lets "auto" match fused, network and GPS, and isBetterLocation relies on it when weighing two
 * fixes. The only shared value is degreeFormat, fixed once from BaseApplication.debuggable.
 */
package name.raltelio.common.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.Defaults;
import name.raltelio.common.FeatureUtils;
import name.raltelio.common.Utils;
import name.raltelio.common.spacetime.Bools;
import name.raltelio.common.spacetime.EventTypes;

/**
 * Location-related static methods.
 */
public class LocationUtils {

    public static interface ProviderListener {
        void onProviderChanged(String provider);
    }

    public static interface PlaceListener {
        void onPlaceSelected(NamedPlace place);
    }

    /**
     * Receives either a resolved Android Address together with a Context, or a plain name to
     * search for.
     */
    public static interface AddressListener {
        void onAddressFound(Context context, android.location.Address address);
        void onAddressSearch(String name);
    }

    /**
     * Only position fields and the provider name are set; time and accuracy are left at the
     * Location defaults.
     */
    public static Location createLocation(double latitude, double longitude, double altitude, String locationProvider) {
        Location location = new Location(locationProvider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        return location;
    }

    /**
     * Altitude is set to 0 rather than left unset, so the result reports having an altitude of
     * zero.
     */
    public static Location createLocationWithoutAltitude(double latitude, double longitude, String locationProvider) {
        return createLocation(latitude, longitude, 0, locationProvider);
    }

    /**
     * @param address
     * @return If appropriate, a human-readable address for this location.
     */
    public static String formatAddress(Address address, boolean briefDescription) {
        // A null address gives null, the same result as an address with no usable parts.
        if (address == null) {
            return null;
        }

        List<String> addressChunks = new ArrayList<>();
        // The locality falls back in turn to sub-admin area, sub-locality, feature name and admin
        // area, and the first non-empty one wins.
        String locality = address.getLocality();
        if (TextUtils.isEmpty(locality)) {
            locality = address.getSubAdminArea();
        }
        if (TextUtils.isEmpty(locality)) {
            locality = address.getSubLocality();
        }
        if (TextUtils.isEmpty(locality)) {
            locality = address.getFeatureName();
        }
        if (TextUtils.isEmpty(locality)) {
            locality = address.getAdminArea();
        }
        if (!TextUtils.isEmpty(locality)) {
            addressChunks.add(locality);
        }
        // In brief mode the admin area is added only when no locality was found. A value that
        // parses as an integer is skipped. So is one equal to the first chunk, which happens when
        // the locality itself fell back to the admin area.
        if (!briefDescription || addressChunks.isEmpty()) {
            String adminArea = address.getAdminArea();
            if (!TextUtils.isEmpty(adminArea) && Utils.parseIntOrDefault(adminArea, -1) < 0 &&
                    (addressChunks.size() == 0 || !adminArea.equals(addressChunks.get(0)))) {
                addressChunks.add(address.getAdminArea());
            }
        }
        // Country comes last. A "US" code is written "USA"; otherwise the name is used, else the
        // code. Example: locality Springfield, admin area Illinois, code US gives "Springfield,
        // Illinois, USA" in full mode and "Springfield" in brief mode.
        if (!briefDescription || addressChunks.isEmpty()) {
            String countryCode = address.getCountryCode();
            if ("US".equals(countryCode)) {
                addressChunks.add("USA");
            }
            else {
                String countryName = address.getCountryName();
                if (!TextUtils.isEmpty(countryName)) {
                    addressChunks.add(countryName);
                }
                else if (!TextUtils.isEmpty(countryCode)) {
                    addressChunks.add(countryCode);
                }
            }
        }
        // Returns null rather than an empty string when nothing usable was found.
        return addressChunks.isEmpty() ? null : TextUtils.join(", ", addressChunks.toArray());
    }

    /**
     * @param resources
     * @param latitude
     * @param longitude
     * @param precision
     * @return Latitude and longitude with compass directions, formatted for users.
     */
    public static String formatCoordinates(Resources resources, double latitude, double longitude, int precision) {
        StringBuilder sb = new StringBuilder();
        if (precision == 0) {
            sb.append(Math.round(Math.abs(latitude)));
        }
        else {
            sb.append(Utils.roundToDecimals(Math.abs(latitude), precision));
        }
        sb.append('°'); // degree symbol
        sb.append('\u00A0'); // non-breaking space
        // With resources, the sign becomes a hemisphere letter. An exact 0 gets no letter, so the
        // text then ends with the non-breaking space.
        if (resources != null) {
            if (latitude < 0) {
                sb.append(resources.getString(EventTypes.compass_s));
            }
            else if (latitude > 0) {
                sb.append(resources.getString(EventTypes.compass_n));
            }
        }
        else if (latitude < 0) {
            // With no resources, a minus sign goes in front of the digits. Position 0 works
            // because the latitude is still the only thing in the builder.
            sb.insert(0, '-');
        }
        sb.append(", ");
        // Saved so the longitude's minus sign lands before its own digits rather than at the start
        // of the whole string.
        int longitudeStart = sb.length();
        if (precision == 0) {
            sb.append(Math.round(Math.abs(longitude)));
        }
        else {
            sb.append(Utils.roundToDecimals(Math.abs(longitude), precision));
        }
        sb.append('°'); // degree symbol
        sb.append('\u00A0'); // non-breaking space
        if (resources != null) {
            if (longitude < 0) {
                sb.append(resources.getString(EventTypes.compass_w));
            }
            else if (longitude > 0) {
                sb.append(resources.getString(EventTypes.compass_e));
            }
        }
        else if (longitude < 0) {
            sb.insert(longitudeStart, '-');
        }
        return sb.toString();
    }

    public static String formatLocation(Resources resources, Location location) {
        // A null location gives an empty string, unlike formatAddress, which returns null.
        if (location == null) {
            return "";
        }
        return formatCoordinates(resources, location.getLatitude(), location.getLongitude(), Defaults.coordinatePrecision);
    }

    /**
     * Debuggable builds show the heading with two decimals, others with one. The leading space
     * separates the label from whatever precedes it.
     */
    public static final String degreeFormat = BaseApplication.debuggable ? " %3.2f° %s" : " %3.1f° %s";

    /**
     * @param context
     * @param radians
     * @return A label for a compass indicator.
     */
    @SuppressLint("DefaultLocale")
    public static CharSequence getCompassLabel(Context context, double radians) {
        // Degrees are split into sixteen 22.5° sectors, and Math.round centres each point, so each
        // covers ±11.25°. Example: 1.2 rad is about 68.75°; 68.75 / 22.5 ≈ 3.06 rounds to 3,
        // giving ENE.
        double degrees = Math.toDegrees(radians);
        long octant = Math.round(degrees / 22.5);
        String headingStr = null;
        switch ((int) octant) {
            // Sector 0, sector 16 (anything from 348.75° up to 360°), negative headings and
            // anything past 360° all fall here and read as north.
            default:
                headingStr = context.getString(EventTypes.compass_n);
                break;
            case 1:
                headingStr = context.getString(EventTypes.compass_nne);
                break;
            case 2:
                headingStr = context.getString(EventTypes.compass_ne);
                break;
            case 3:
                headingStr = context.getString(EventTypes.compass_ene);
                break;
            case 4:
                headingStr = context.getString(EventTypes.compass_e);
                break;
            case 5:
                headingStr = context.getString(EventTypes.compass_ese);
                break;
            case 6:
                headingStr = context.getString(EventTypes.compass_se);
                break;
            case 7:
                headingStr = context.getString(EventTypes.compass_sse);
                break;
            case 8:
                headingStr = context.getString(EventTypes.compass_s);
                break;
            case 9:
                headingStr = context.getString(EventTypes.compass_ssw);
                break;
            case 10:
                headingStr = context.getString(EventTypes.compass_sw);
                break;
            case 11:
                headingStr = context.getString(EventTypes.compass_wsw);
                break;
            case 12:
                headingStr = context.getString(EventTypes.compass_w);
                break;
            case 13:
                headingStr = context.getString(EventTypes.compass_wnw);
                break;
            case 14:
                headingStr = context.getString(EventTypes.compass_nw);
                break;
            case 15:
                headingStr = context.getString(EventTypes.compass_nnw);
                break;
        }
        // The printed number is the exact heading, not the sector centre. For 1.2 rad a non-debug
        // build shows " 68.8° ENE".
        return String.format(degreeFormat, degrees, headingStr);
    }

    public static boolean isProviderAvailable(Context context, String locationProvider) {
        // The order of checks matters: "auto" fails the passive test but matches GPS through
        // isSameProvider, so its availability is the GPS feature check. Names matching nothing,
        // such as "manual" or null, count as available.
        if (isSameProvider(locationProvider, LocationManager.PASSIVE_PROVIDER)) {
            return FeatureUtils.hasFeature(context, LocationManager.PASSIVE_PROVIDER);
        }
        if (isSameProvider(locationProvider, LocationManager.GPS_PROVIDER)) {
            return FeatureUtils.hasFeature(context, PackageManager.FEATURE_LOCATION_GPS);
        }
        if (isSameProvider(locationProvider, LocationManager.NETWORK_PROVIDER)) {
            // The network provider is also treated as absent on an emulator, even if the feature
            // is declared.
            return FeatureUtils.hasFeature(context, PackageManager.FEATURE_LOCATION_NETWORK) && !BaseApplication.isEmulator;
        }
        if (isSameProvider(locationProvider, "fused")) {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        }
        return true;
    }

    /**
     * Determines whether the given provider is available and user-enabled.
     * @param locationProvider
     * @param prefs
     * @param resources
     * @return Whether the provider is available and at least allowed in user preferences.
     */
    public static boolean isProviderEnabled(String locationProvider, SharedPreferences prefs, Resources resources) {
        // Availability is checked first, using the application instance instead of a caller's
        // Context, so a missing feature means disabled whatever the preferences say.
        if (!LocationUtils.isProviderAvailable(BaseApplication.instance, locationProvider)) {
            return false;
        }
        // An explicit "location_auto" preference wins; since contains() is true there, the
        // resource default is never used. Without it, auto counts as enabled when network or GPS
        // is. That recursion ends because those branches do not recurse again.
        if ("auto".equals(locationProvider) || "fused".equals(locationProvider)) {
            return prefs.contains("location_auto")
                ? prefs.getBoolean("location_auto", resources.getBoolean(Bools.location_auto))
                : isProviderEnabled(LocationManager.NETWORK_PROVIDER, prefs, resources) ||
                    isProviderEnabled(LocationManager.GPS_PROVIDER, prefs, resources);
        }
        // GPS and network are enabled by default when their preference has never been stored.
        if (isSameProvider(locationProvider, LocationManager.GPS_PROVIDER)) {
            return prefs.getBoolean("location_fine", true);
        }
        if (isSameProvider(locationProvider, LocationManager.NETWORK_PROVIDER)) {
            return prefs.getBoolean("location_coarse", true);
        }
        // Passive has no preference of its own and depends only on the platform feature.
        if (isSameProvider(locationProvider, LocationManager.PASSIVE_PROVIDER)) {
            return LocationUtils.isProviderAvailable(BaseApplication.instance, LocationManager.PASSIVE_PROVIDER);
        }
        // When the device has GPS or network, manual entry follows the "location_manual"
        // preference. With neither, manual entry is enabled whatever the preferences say.
        if (isSameProvider(locationProvider, "manual")) {
            return isProviderAvailable(BaseApplication.instance, LocationManager.GPS_PROVIDER) ||
                isProviderAvailable(BaseApplication.instance, LocationManager.NETWORK_PROVIDER)
                ? prefs.getBoolean("location_manual", resources.getBoolean(Bools.location_manual))
                : true;
        }
        // Any other provider name, including null, counts as enabled.
        return true;
    }

    /**
     * Determines whether one location provider string is the same as another.
     * Knows that "auto" is a pseudo-provider, not defined in {@link LocationManager}, which can match to
     * other "real" location providers.
     * @param provider1
     * @param provider2
     * @return Whether two provider strings are the same, or equivalent.
     */
    public static boolean isSameProvider(String provider1, String provider2) {
        // Null matches only null, so a null first argument never matches "auto".
        if (provider1 == null) {
            return (provider2 == null);
        }
        // Knows that "auto" is not a normal provider.
        if ("auto".equals(provider1)) {
            return "auto".equals(provider2) ||
                "fused".equals(provider2) ||
                LocationManager.NETWORK_PROVIDER.equals(provider2) ||
                LocationManager.GPS_PROVIDER.equals(provider2);
        }
        if ("auto".equals(provider2)) {
            return "fused".equals(provider1) ||
                LocationManager.NETWORK_PROVIDER.equals(provider1) ||
                LocationManager.GPS_PROVIDER.equals(provider1);
        }
        return provider1.equals(provider2);
    }

    /**
     * Determines whether two locations are roughly the same.
     * @param newLocation
     * @param currentLocation
     * @return Whether two locations represent roughly the same data.
     */
    public static boolean isSameLocation(Location newLocation, Location currentLocation) {
        // Two missing locations count as the same; exactly one missing counts as different.
        if (newLocation == null || currentLocation == null) {
            return (newLocation == null && currentLocation == null);
        }
        // A NaN coordinate never matches, even when compared with itself.
        if (Double.isNaN(newLocation.getLatitude()) || Double.isNaN(newLocation.getLongitude()) ||
            Double.isNaN(currentLocation.getLatitude()) || Double.isNaN(currentLocation.getLongitude())) {
            return false;
        }
        // distanceTo gives metres, so this is true when the fixes are closer than
        // Defaults.freshDistance metres.
        return newLocation.distanceTo(currentLocation) < Defaults.freshDistance;
    }

    /**
     * Determines whether one Location Reading is better than the current Location fix.
     * @param newLocation  The new Location that you want to evaluate
     * @param currentLocation  The current Location fix, to which you want to compare the new one
     * @return Whether or not the new location is better.
     */
    public static boolean isBetterLocation(Location newLocation, Location currentLocation, boolean isCoarse) {
        // A missing new fix never wins, and any new fix beats a missing current one.
        if (newLocation == null) {
            return false;
        }
        if (currentLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older.
        long timeDelta = isCoarse
            ? 120000L
            : 900000L;
        // Times are in milliseconds. The window is 2 minutes for coarse fixes and 15 minutes
        // otherwise. Example: a coarse fix 3 minutes newer gives 180000 > 120000, so it wins
        // whatever its accuracy.
        long timeCompare = newLocation.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeCompare > timeDelta;
        boolean isSignificantlyOlder = timeCompare < -timeDelta;
        boolean isNewer = timeCompare > 0;

        // If the new location is significantly newer than the current one, use it
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
        }
        // If the new location is significantly older, it must be worse.
        else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate.
        int accuracyCompare = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyCompare > 0;
        boolean isMoreAccurate = accuracyCompare < 0;
        // Example: new radius 50 m against current 10 m gives 40. That is less accurate but not
        // significantly so, since the limit is 200.
        boolean isSignificantlyLessAccurate = accuracyCompare > 200;

        // Check if the old and new location are from the same provider.
        boolean isFromSameProvider = LocationUtils.isSameProvider(newLocation.getProvider(), currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy.
        if (isMoreAccurate) {
            return true;
        }
        else if (isNewer && !isLessAccurate) {
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
