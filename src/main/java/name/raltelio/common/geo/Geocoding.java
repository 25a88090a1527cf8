/*
 * Looks up a place name and hands one Address to a set of listeners, with dialogs for slow,
 * failed, empty or ambiguous searches. startGeocode builds a GeocodeTask and runs it with the
 * name. doInBackground tries the platform Geocoder and then three JSON web services in turn,
 * stopping at the first that yields a non-empty list. onPostExecute then either broadcasts at once
 * or opens a dialog. On a FragmentActivity each dialog is a GeocodeDialogFragment that calls back
 * into the task; otherwise it goes through the activity's showDialog. Outcomes reach listeners
 * through broadcastResult: null on cancel or failure, and a blank Address when a result dialog is
 * dismissed without a choice.
 */
package name.raltelio.common.geo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.JsonFetcher;
import name.raltelio.common.Utils;
import name.raltelio.common.spacetime.EventTypes;
import name.raltelio.common.spacetime.ResourceIdsG;
import name.raltelio.common.ui.TitledDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members: the entry point plus the nested adapter, dialog fragment and task
 * classes.
 */
public class Geocoding {

    /**
     * Debug and info logging here is gated on this switch, while fetch and parse errors are logged
     * with Log.e regardless of it.
     */
    private static final BaseApplication.LoggingConfig debug = BaseApplication.loggingConfig;

    /**
     * Starts the search for name n at once, and the returned task lets the caller cancel it. Each
     * element of l goes into the task's listener set, so l must not be null, and a listener listed
     * twice is notified once.
     */
    public static GeocodeTask startGeocode(Activity a, String n, final LocationUtils.AddressListener[] l) {
        GeocodeTask task = new GeocodeTask(a, l);
        task.execute(n);
        return task;
    }

    /**
     * Supplies the rows of the address picker, showing each address as
     * LocationUtils.formatAddress(address, false) instead of its toString text.
     */
    public static class AddressAdapter extends ArrayAdapter<Address> {
        public AddressAdapter(Context context, int resource, List<Address> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses ArrayAdapter's row view and only replaces its text, so the cast below assumes
            // the root of the row layout is a TextView.
            View v = super.getView(position, convertView, parent);
            ((TextView) v).setText(LocationUtils.formatAddress(getItem(position),
                    false));
            return v;
        }

    }

    /**
     * The dialog id lives in the arguments Bundle, but the task is a plain field that is not
     * restored when the fragment is recreated.
     */
    public static class GeocodeDialogFragment extends DialogFragment {
        GeocodeTask task;
        public static GeocodeDialogFragment newInstance(GeocodeTask s,int id) {
            GeocodeDialogFragment f = new GeocodeDialogFragment();
            f.task = s;
            Bundle args = new Bundle();
            args.putInt("id", id);
            f.setArguments(args);
            return f;
        }

        /**
         * Routes a cancel back to the task by dialog id. A failed search reports null, while
         * dismissing the no-results or picker dialog reports a blank Address. For fragment-hosted
         * dialogs this is the path that delivers the outcome, since DialogFragment installs its
         * own cancel listener on its dialog.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            int id = getArguments().getInt("id");
            if (id == GeocodeTask.DIALOG_FAILED) {
                task.onCancelDialog(dialog);
            } else if (id == GeocodeTask.DIALOG_NO_RESULTS) {
                task.onNoResultsDismissed(dialog);
            } else if (id == GeocodeTask.DIALOG_PICK_ADDRESS) {
                task.onPickerDismissed(dialog);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle b) {
            int id = getArguments().getInt("id");
            // Restored without its search (the screen or the process was recreated): close.
            if (task == null) {
                dismiss();
                return super.onCreateDialog(b);
            }
            // The task builds the dialog from state it prepared in onPostExecute, so the same id
            // always gives the dialog for the latest result.
            Dialog d = task.buildDialog(id);
            return d;
        }
    }

    /**
     * Runs one search and owns its dialogs. onPostExecute fills dialogBuilder and adapter, and
     * buildDialog reads them later, so buildDialog returns null for the result dialogs if it is
     * called before a result arrives.
     */
    public static class GeocodeTask extends
    Utils.BackgroundTask<String, String, List<Address>> {

        // Dialog ids
        private static final int DIALOG_PROGRESS = 1909575706;
        /**
         * Each id serves both as a managed-dialog id and as the suffix of the fragment tag, so the
         * ids must stay distinct from one another.
         */
        private static final int DIALOG_FAILED = 1909575707;
        private static final int DIALOG_NO_RESULTS = 1909575708;
        private static final int DIALOG_PICK_ADDRESS = 1909575709;

        /**
         * Caps the count asked of the Geocoder and of each web service, and also the number of
         * entries read from each JSON reply.
         */
        private static int maxResults = 10;

        /**
         * A listener that throws from either callback is removed from the set and gets no further
         * calls.
         */
        public Set<LocationUtils.AddressListener> listeners;
        /**
         * Used for dialogs, for the Geocoder and for the application context passed to listeners;
         * the task holds a strong reference to it.
         */
        public Activity activity2;
        private AddressAdapter adapter;
        /**
         * Replaced in onPostExecute for each result case; buildDialog creates the dialog from
         * whichever builder was set last.
         */
        private AlertDialog.Builder dialogBuilder =
                null;
        /**
         * Receives the delayed message 0 posted by doInBackground and shows the progress dialog if
         * the search is still running when it fires. A Handler built without a Looper binds to the
         * current thread's Looper, so the task must be constructed on a thread that has one.
         */
        private Handler handler = new Handler( msg ->
                this.handleDelayedMessage(msg)  // handleDelayedMessage returns boolean
        );

        /**
         * Copies the listener array into a new HashSet; the array itself is not kept.
         */
        public GeocodeTask(Activity a, final LocationUtils.AddressListener[] l ) {

            super(a);
            if (debug.enabled) {
                Log.d("Geocode", "GeocodeTask constructor");
            }
            activity2 = a;
            listeners = new HashSet<LocationUtils.AddressListener>();
            listeners.addAll(Arrays.asList(l));

        }

        /**
         * Closes the dialog with this id the same way showDialog opened it: by fragment tag on a
         * FragmentActivity, otherwise with removeDialog. A fragment that is not found is ignored.
         */
        private static void dismissDialog(Activity a, int msg) {
            if (a instanceof FragmentActivity) {
                Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("geocode_dialog_" + msg);
                if (f != null) ((DialogFragment)f).dismiss();
            } else {
                a.removeDialog(msg);
            }
        }

        /**
         * Any IllegalArgumentException raised while closing the progress dialog is swallowed; its
         * stack trace is printed only when debug logging is on.
         */
        public static void dismissProgressDialog(Activity a) {
            try {
                dismissDialog(a, DIALOG_PROGRESS);
            } catch(IllegalArgumentException e) {
                if (debug.enabled) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Handles the progress dialog's Cancel button: it stops the search, closes the dialog and
         * reports null, and broadcastResult(null) then calls cancel(true) once more.
         */
        private void onProgressCancel(DialogInterface dialog, int which) {
            cancel(true);
            dialog.cancel();
            broadcastResult(null);
        }
        /**
         * Sends the adapter's address at the tapped position and then closes the picker with
         * dismiss, not cancel, so the cancel path that would send a blank Address is not taken.
         */
        private void onAddressPicked(AlertDialog dialog, AdapterView parent,
                                    View v,
                                    int position, long id) {
            broadcastResult(adapter.getItem(position));
            dialog.dismiss();
        }
        /**
         * Runs once when the 500 ms delay expires. Returning false lets the Handler also call its
         * own handleMessage, which does nothing in a plain Handler.
         */
        private boolean handleDelayedMessage(Message msg) {
            showDialog(DIALOG_PROGRESS);
            return (false);
        }

        private void onCancelDialog(DialogInterface dialog) {
            broadcastResult(null);
        }

        /**
         * Reports a blank Address in the default locale instead of null, so broadcastResult does
         * not cancel the task.
         */
        private void onNoResultsDismissed(DialogInterface dialog) {
            broadcastResult(new Address(Locale.getDefault()));
        }

        /**
         * Sends the same blank Address when the picker is closed without a choice.
         */
        private void onPickerDismissed(DialogInterface dialog) {
            broadcastResult(new Address(Locale.getDefault()));
        }

        /**
         * Maps the search result to an outcome. If the result is null, listeners get null when the
         * task was cancelled, and otherwise an error dialog opens. An empty list shows a
         * no-results notice, one address goes straight to listeners, and several open a picker.
         */
        @Override
        public void onPostExecute( List<Address> results) {
            if (debug.enabled) {
                Log.d("Geocode", "GeocodeTask.onPostExecute, results = " + (results == null ? "null" :
                        results.size()));
            }
            synchronized (this) {
                // doInBackground also returns null for an empty name or an empty listener set, and
                // that case lands in the failed branch here.
                if (results == null) {
                    if (isCancelled()) {
                        if (debug.enabled) {
                            Log.i("Geocode", "GeocodeTask cancelled");
                        }
                        broadcastResult(null);
                    } else {
                        dialogBuilder = new TitledDialogBuilder(activity2);
                        dialogBuilder.setMessage(EventTypes.geocode_failed);
                        // The button calls cancel rather than dismiss, so the cancel listener runs
                        // and reports the outcome; the other two result dialogs work the same way.
                        dialogBuilder.setNegativeButton(EventTypes.continue2, (dialog, which) ->
                        { dialog.cancel(); } );
                        dialogBuilder.setOnCancelListener((dialog) -> {
                                    onCancelDialog(dialog);
                                });
                        // broadcastResult() is called by DialogBuilder's handler
                        showDialog(DIALOG_FAILED);
                    }
                } else if (results.isEmpty()) {
                    dialogBuilder = new TitledDialogBuilder(activity2);
                    dialogBuilder.setMessage(EventTypes.no_results);
                    dialogBuilder.setNegativeButton(EventTypes.continue2, (dialog, which) ->
                            dialog.cancel()
                            );
                    dialogBuilder.setOnCancelListener((dialog) -> {
                                onNoResultsDismissed(dialog);
                            });
                    showDialog(DIALOG_NO_RESULTS);
                } else if (results.size() == 1) {
                    // A single match needs no choice, so no dialog is opened.
                    broadcastResult(results.get(0));
                } else {
                    // Found multiple results
                    adapter = new AddressAdapter(
                            activity2, ResourceIdsG.resId, results);
                    // The adapter wraps the results list itself, and buildDialog later binds its
                    // ListView clicks to onAddressPicked.
                    dialogBuilder = new TitledDialogBuilder(activity2);
                    dialogBuilder.setTitle(EventTypes.pick_address);

                    dialogBuilder.setNegativeButton(EventTypes.cancel, (dialog, which) ->
                            dialog.cancel()
                            );
                    dialogBuilder.setOnCancelListener((dialog) -> {
                                onPickerDismissed(dialog);
                            });
                    // No click listener is set here; item clicks are bound in buildDialog, where
                    // the dialog that must be dismissed is known.
                    dialogBuilder.setAdapter(adapter, null);

                    showDialog(DIALOG_PICK_ADDRESS);
                }
                // doInBackground can return early at its cancel checks with the show-progress
                // message still queued. Removing it here keeps the progress dialog from appearing
                // after the result; any progress dialog already shown is then closed.
                handler.removeMessages(0);
                dismissProgressDialog(activity2);
            }
        }

        /**
         * Tells each listener which name is being searched; doInBackground publishes names[0]
         * once, before any lookup. Removing through the iterator drops a listener that throws
         * without a ConcurrentModificationException.
         */
        @Override
        protected void onProgressUpdate(String... names) {
            Iterator<LocationUtils.AddressListener> i = listeners
                    .iterator();
            while (i.hasNext()) {
                LocationUtils.AddressListener l = i.next();
                try {
                    l.onAddressSearch(names[0]); }
                catch (Exception e) {
                    e.printStackTrace();
                    i.remove();
                }
            }
        }

        /**
         * Does nothing once the activity is finishing, so no result dialog appears and no outcome
         * is broadcast in that case.
         */
        public void showDialog(int id) {
            if (activity2.isFinishing())
                return;

            if (activity2 instanceof FragmentActivity) {
                // Each call adds a new fragment under the tag geocode_dialog_<id>, which is the
                // tag dismissDialog later looks up.
                GeocodeDialogFragment.newInstance(this, id).show(((FragmentActivity) activity2).getSupportFragmentManager(),
                        "geocode_dialog_"+id);
            }
            else {
                activity2.showDialog(id);
            }
        }
        /**
         * Passes address to every listener together with the application context, removing any
         * listener that throws, and then closes the picker if it is open.
         */
        public void broadcastResult(Address address) {
            if (debug.enabled) {
                Log.d("Geocode", "GeocodeTask.broadcastResult: " + (address == null ? "null" :
                        address));
            }
            Iterator<LocationUtils.AddressListener> i = listeners
                    .iterator();
            while (i.hasNext()) {
                LocationUtils.AddressListener l = i.next();
                try {
                    l.onAddressFound(activity2.getApplicationContext(),address); }
                catch (Exception e) {
                    e.printStackTrace();
                    i.remove();
                }
            }
            dismissDialog(activity2, DIALOG_PICK_ADDRESS);
            if (address == null) {
                // A null outcome also cancels the task, which stops a search that is still
                // running.
                this.cancel(true);
            }

        }
        /**
         * Creates the Dialog for an id. The progress dialog is built fresh each time, the result
         * dialogs come from the builder prepared in onPostExecute, and an unknown id gives null.
         */
        public Dialog buildDialog(int id) {
            if (debug.enabled) {
                Log.d("Geocode", "GeocodeTask.buildDialog: " + id);
            }

            switch (id) {

                case DIALOG_PROGRESS:
                    ProgressDialog progressDialog = new ProgressDialog(activity2);
                    progressDialog.setMessage(activity2.getString(EventTypes.geocoding));
                    progressDialog.setIndeterminate(true);
                    // The back key may cancel it but an outside tap may not; its Cancel button
                    // goes through onProgressCancel, which stops the search.
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity2.getString(EventTypes.cancel),
                            (dialog, which) -> { onProgressCancel(dialog, which); });
                    return progressDialog;

                case DIALOG_FAILED:
                case DIALOG_NO_RESULTS:
                    if (dialogBuilder == null) return null;
                    return dialogBuilder.create();

                case DIALOG_PICK_ADDRESS:
                    if (dialogBuilder == null) return null;
                    final AlertDialog dialog = dialogBuilder.create();
                    // Clicks are bound to the ListView of this exact dialog, so onAddressPicked
                    // can dismiss the same instance that was tapped.
                    final ListView listView = dialog.getListView();
                    if ((listView != null) && (adapter != null)) {
                        listView.setOnItemClickListener((parent, view, position, mid) -> {
                            onAddressPicked(dialog, parent, view, position, mid);
                        });
                    }
                    return dialog;

                default:
                    break;
            }
            return (null);
        }
        /**
         * Each source is tried only while the earlier ones left results null or empty: the
         * platform Geocoder, a geonames search, a virtualearth locations query, then a third
         * geoname endpoint. JSON replies become Addresses in the default locale, at most
         * maxResults of them, with duplicates by formatted text dropped. The return is null when
         * the task is cancelled after a source; otherwise it is the last list set, which may be
         * null or empty.
         */
        @Override
        protected List<Address> doInBackground(String... names) {

            // Without a name or a listener no lookup is made.
            if ( (names.length == 0) || TextUtils.isEmpty(names[0])
                    || listeners.isEmpty()) {

                return null;

            }

            if (debug.enabled) {
                Log.d("Geocode", "GeocodeTask.doInBackground, names = " + names[0]);
            }

            publishProgress(names[0]);
            handler.sendEmptyMessageDelayed(0,500); // show the progress dialog if geocoding is slow
            List<Address> results = null;

            // Geocoder.isPresent is false when the device has no geocoding backend. Any exception
            // from the lookup is only logged, and the web sources are tried next.
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(activity2);
                try {
                    results = geocoder.getFromLocationName(names[0],
                            maxResults);
                    // Checked after the blocking call so that a cancelled task stops before the
                    // web sources.
                    if (isCancelled()) {
                        return null;
                    }
                }
                catch (Exception e) {
                    if (debug.enabled) {
                        Log.i("Geocode", "Android geocoder failed: ", e);
                    }
                }
            }

            Locale l = Locale.getDefault();
            // Kept outside the try so the error logs can name the request that failed.
            String url = "";
            if ((results == null) || results.isEmpty()) {
                JSONObject response = null;
                try {
                    url = "http://api.geonames.org/searchJSON?username=YOUR_GEONAMES_USERNAME&q="
                            + URLEncoder.encode(names[0], "utf-8")
                            + "&maxResults="
                            + maxResults
                            + "&featureClass=P&style=MEDIUM";
                    response = JsonFetcher
                            .fetchJson(url);
                }
                catch (Exception e) {
                    Log.e("Geocode", "Error fetching geocode data: "
                            + url);
                    e.printStackTrace();
                }
                if (isCancelled()) {
                    return null;
                }
                if (response != null) {
                    try {
                        // Each JSON source starts a fresh list, replacing an empty one left by the
                        // previous source.
                        results = new ArrayList<Address>();
                        HashSet<String> strings = new HashSet<String>();
                        JSONArray geonames = null;
                        int count = 0;
                        // A reply without a geonames array leaves count at 0, so results stays
                        // empty and the next source is tried.
                        try {
                            geonames = response
                                    .getJSONArray("geonames");
                            count = Math.min(maxResults,
                                    geonames.length());
                        } catch (JSONException e) {
                            // No results; ignore the error
                        }
                        for (int i = 0; i < count; ++i) {
                            // Because response is reassigned to each entry, the parse-error log
                            // below prints the entry last read, not the whole reply.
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
                                // Prefer adminCode1, unless it is missing
                                // or contains digits
                                if (geoname.has("adminName1")) {
                                    if (!geoname.has("adminCode1")) {
                                        address.setAdminArea(geoname
                                                .getString("adminName1"));
                                    }
                                    else {
                                        String str =
                                                geoname.getString("adminCode1");
                                        // For example, a code of CA is kept, while a code of 08
                                        // contains a digit, so the name is used instead.
                                        if (str.matches(".*[0-9].*")) {
                                            address.setAdminArea(geoname
                                                    .getString("adminName1"));
                                        }
                                        else {
                                            address.setAdminArea(geoname
                                                    .getString("adminCode1"));
                                        }
                                    }

                                }
                                else {
                                    // Without adminName1, adminCode1 is read directly; if it is
                                    // also missing, the catch below still keeps the address once
                                    // the locality has been set.
                                    address.setAdminArea(geoname
                                            .getString("adminCode1"));
                                }

                            }
                            catch (JSONException e) {
                                // A field missing partway through keeps the partly filled address
                                // only if the locality was already read. Because lat, lng and name
                                // come first, an entry lacking any of them is skipped.
                                if (TextUtils.isEmpty(address
                                        .getLocality())) {
                                    continue;
                                }
                            }
                            // An address whose formatted text matches an earlier one is dropped,
                            // so results that would read the same in the picker appear once.
                            if (strings.add(LocationUtils
                                    .formatAddress(address, false))) {
                                results.add(address);
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e("Geocode",
                                "Error parsing [" + response
                                        + "] for geocode from " + url);
                        e.printStackTrace();
                    }
                }
            }
            if ((results == null) || results.isEmpty()) {
                JSONObject response = null;
                try {
                    // the key is appended only for the request, so it stays out of the logs
                    url = "http://dev.virtualearth.net/REST/v1/Locations?query="
                            + URLEncoder.encode(names[0], "utf-8")
                            + "&incl=ciso2&"
                            + "maxResults="
                            + maxResults;
                    response = JsonFetcher
                            .fetchJson(url + "&key="
                            + "YOUR_BING_MAPS_KEY");
                }
                catch (Exception e) {
                    Log.e("Geocode", "Error fetching geocode data: "
                            + url);
                    e.printStackTrace();
                }
                if (isCancelled()) {
                    return null;
                }
                if (response != null) {
                    try {
                        // Only the first resource set is read. A reply without one throws before
                        // results is replaced, so the outer catch logs it and results keeps its
                        // previous null or empty value.
                        response = response
                                .getJSONArray("resourceSets")
                                .getJSONObject(0);
                        results = new ArrayList<Address>();
                        HashSet<String> strings = new HashSet<String>();
                        JSONArray resources = null;
                        int count = 0;
                        try {
                            resources = response
                                    .getJSONArray("resources");
                            count = Math.min(maxResults,
                                    resources.length());
                        } catch (JSONException e) {}
                            for (int i = 0; i < count; ++i) {
                                JSONObject resource = response = resources
                                        .getJSONObject(i);
                                Address address = new Address(l);
                                try {
                                    JSONArray coordinates = resource
                                            .getJSONObject("point")
                                            .getJSONArray(
                                                    "coordinates");
                                    // The coordinates array holds latitude at index 0 and
                                    // longitude at index 1.
                                    address.setLatitude(coordinates
                                            .getDouble(0));
                                    address.setLongitude(coordinates
                                            .getDouble(1));
                                    JSONObject addressObject = resource
                                            .getJSONObject("address");
                                    address.setLocality(addressObject
                                            .getString("locality"));
                                    address.setCountryCode(addressObject
                                            .getString("countryRegionIso2"));
                                    address.setCountryName(addressObject
                                            .getString("countryRegion"));
                                    address.setAdminArea(addressObject
                                            .getString("adminDistrict"));
                                    // adminDistrict2 is read last, so an entry lacking it is still
                                    // kept, with every earlier field set.
                                    address.setSubAdminArea(addressObject
                                            .getString("adminDistrict2"));
                                }
                                catch (JSONException e) {
                                    if (TextUtils.isEmpty(address
                                            .getLocality())) {
                                        continue;
                                    }
                                }
                                if (strings.add(LocationUtils
                                        .formatAddress(address,
                                                false))) {
                                    results.add(address);
                                }
                            }

                    }
                    catch (Exception e) {
                        Log.e("Geocode",
                                "Error parsing [" + response
                                        + "] for geocode from " + url);
                        e.printStackTrace();
                    }
                }
            }
            if ((results == null) || results.isEmpty()) {
                JSONObject response = null;
                try {
                    // The locale goes in as Locale.toString, for example en_US.
                    url = "http://geocode.example/app_server/geoname.php" + "?q="
                            + URLEncoder.encode(names[0], "utf-8")
                            + "&locale=" + l.toString() + "&maxRows="
                            + maxResults;
                    response = JsonFetcher
                            .fetchJson(url);
                }
                catch (Exception e) {
                    Log.e("Geocode", "Error fetching geocode data: "
                            + url);
                    e.printStackTrace();
                }
                if (isCancelled()) {
                    return null;
                }
                if (response != null) {
                    try {
                        results = new ArrayList<Address>();
                        HashSet<String> strings = new HashSet<String>();
                        JSONArray resources = null;
                        int count = 0;
                        try {
                            resources = response
                                    .getJSONArray("results");
                            count = Math.min(
                                    maxResults,
                                    resources.length());
                        } catch (JSONException e) {
                        }
                        for (int i = 0; i < count; ++i) {
                            JSONObject resource = response = resources
                                    .getJSONObject(i);
                            Address address = new Address(l);
                            try {
                                address.setLatitude(resource
                                        .getDouble("latitude"));
                                address.setLongitude(resource
                                        .getDouble("longitude"));
                                address.setLocality(resource
                                        .getString("locality"));
                                address.setCountryCode(resource
                                        .getString("countryCode"));
                                address.setCountryName(resource
                                        .getString("countryName"));
                                address.setAdminArea(resource
                                        .getString("adminArea"));
                            }
                            catch (JSONException e) {
                                if (TextUtils.isEmpty(address
                                        .getLocality())) {
                                    continue;
                                }
                            }
                            if (strings.add(LocationUtils
                                    .formatAddress(address, false))) {
                                results.add(address);
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e("Geocode",
                                "Error parsing [" + response
                                        + "] for geocode from " + url);
                        e.printStackTrace();
                    }
                }
            }
            // If results arrive before 500 ms have passed, removing the message here means the
            // progress dialog never shows.
            handler.removeMessages(0);
            return results;

        }

    }
}
