/*
 * Resolves a free-text place name into Android Address objects and hands the outcome to a set of
 * GeoResultListener callbacks. GeocodeTask first publishes the name to the listeners, then tries
 * the platform Geocoder. If that gives nothing, it tries three JSON web services in turn. Each
 * later source is tried only while the results are still null or empty. Once the task finishes,
 * the number of results decides the next step. A single address is broadcast at once, and every
 * other outcome shows a dialog whose choice or cancellation broadcasts the result. Dialogs are
 * hosted in a GeocodeDialogFragment when the activity is a FragmentActivity, or shown by the
 * activity itself otherwise.
 */
package name.raltelio.common.spacetime;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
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

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import name.raltelio.common.AppSettings;
import name.raltelio.common.AppSettings.DebugFlags;
import name.raltelio.common.Utility.BackgroundTask;
import name.raltelio.common.spacetime.Geo.GeoResultListener;
import name.raltelio.common.ui.DialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Geocode {

  private static final DebugFlags debugFlags = AppSettings.debugFlags;

  /**
   * Starts a lookup of locationName and returns the running task so the caller keeps a handle on
   * it.
   */
  public static GeocodeTask geocode(Activity activity, String locationName, GeoResultListener[] listeners) {
    GeocodeTask task = new GeocodeTask(activity, listeners);
    task.execute(locationName);
    return task;
  }

  /**
   * Shows each address as the one-line text from Geo.formatAddress(address, false). The row
   * layout's view must be a TextView, or the cast in getView fails.
   */
  public static class AddressAdapter extends ArrayAdapter<Address> {

    public AddressAdapter(Context context, int textViewResourceId, List<Address> addresses) {
      super(context, textViewResourceId, addresses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      TextView textView = (TextView) view;
      textView.setText(Geo.formatAddress(getItem(position), false));
      return view;
    }
  }

  /**
   * Hosts one of the task's dialogs, chosen by the int id stored in its argument bundle. The task
   * itself is only held in a field, so a recreated fragment has the id but no task.
   */
  public static class GeocodeDialogFragment extends DialogFragment {

    /** The task passed to newInstance; null in a fragment that the system recreated. */
    GeocodeTask task;

    public static GeocodeDialogFragment newInstance(GeocodeTask task, int id) {
      GeocodeDialogFragment fragment = new GeocodeDialogFragment();
      fragment.task = task;
      Bundle args = new Bundle();
      args.putInt("id", id);
      fragment.m(args);
      return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The id is read before the null check because a restored fragment still carries its
      // arguments.
      final int id = m().getInt("id");
      // Restored without its search (the screen or the process was recreated): close.
      if (task == null) {
        n0();
        return super.onCreateDialog(savedInstanceState);
      }
      return task.buildDialog(id);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // Each id is mapped to a result here. Cancelling the progress dialog cancels the task. The
      // error dialog broadcasts null. The no-results dialog and the list dialog both broadcast an
      // empty Address built for the default locale.
      super.onCancel(dialog);
      // The fragment replaces the dialog's own cancel listener, so its work is done here.
      final int id = m().getInt("id");
      if (id == 1909575706) {
        task.cancel(true);
      } else if (id == 1909575707) {
        task.broadcastResult((Address) null);
      } else if (id == 1909575708 || id == 1909575709) {
        task.broadcastResult(new Address(Locale.getDefault()));
      }
    }
  }

  public static class GeocodeTask extends BackgroundTask<String, String, List<Address>> {

    /**
     * Used to build the Geocoder, the dialogs and their fragments. Every dialog id is shown and
     * dismissed against this activity.
     */
    public Activity activity2;
    /**
     * A set, so a listener passed twice is called only once. A listener that throws is removed and
     * gets nothing further.
     */
    public Set<GeoResultListener> listeners;
    /**
     * Set in onPostExecute only when there are several results. buildDialog reads it so that a
     * tapped row can be mapped back to its Address.
     */
    private AddressAdapter resultAdapter;
    // saved as a field so buildDialog() can access it
    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Caps the request size sent to each web service and the number of entries read back from each
     * response.
     */
    private static int maxResults = 10;

    /**
     * The listeners array must not be null, because Arrays.asList would throw on it.
     */
    public GeocodeTask(Activity activity, GeoResultListener[] listeners) {
      super(activity);
      if (debugFlags.enabled) {
        Log.d("Geocode", "GeocodeTask constructor");
      }
      activity2 = activity;
      this.listeners = new HashSet<GeoResultListener>();
      this.listeners.addAll(Arrays.asList(listeners));
    }

    @Override
    protected void onProgressUpdate(String... addresses) {
      for (Iterator<GeoResultListener> it = this.listeners.iterator(); it.hasNext(); ) {
        GeoResultListener listener = it.next();
        try {
          listener.onResult(addresses[0]);
        } catch (Exception e) {
          e.printStackTrace();
          it.remove();
        }
      }
    }

    /**
     * An IllegalArgumentException from dismissing is swallowed, and its trace is printed only when
     * debug flags are on.
     */
    public static void dismissProgressDialog(Activity activity) {
      try {
        dismissDialog(activity, 1909575706);
      } catch (IllegalArgumentException e) {
        if (AppSettings.debugFlags.enabled) {
          e.printStackTrace();
        }
      }
    }

    @Override
    protected List<Address> doInBackground(String... names) {
      Geocoder g = new Geocoder(activity2);
      List<Address> results = null;
      // With no arguments, names becomes a one-element array holding null. TextUtils.isEmpty(null)
      // is then true, so the method skips every lookup and returns null.
      if (names.length == 0) {
        names = new String[1];
      }
      if (debugFlags.enabled) {
        Log.d("Geocode", "GeocodeTask.doInBackground, names = " + names[0]);
      }
      // The name goes out before any lookup starts, so listeners see it even if the search later
      // fails or is cancelled.
      publishProgress(names[0]);
      if (!TextUtils.isEmpty(names[0])) {
        // The platform Geocoder is skipped when running in the emulator or when the noGeocoder or
        // offline settings are set. The web services below are not gated by these flags.
        if (!AppSettings.emulator && !AppSettings.noGeocoder && !AppSettings.offline) {
          try {
            results = g.getFromLocationName(names[0], maxResults);
            // Cancellation is checked once the blocking call returns. A null return here is what
            // onPostExecute treats as a cancelled or failed search.
            if (isCancelled()) {
              return null;
            }
          } catch (Exception e) {
            // swallow and try the web services below
            if (debugFlags.enabled) {
              Log.i("Geocode", "No geocoder on the emulator, remember");
            }
          }
        }
        Locale locale = Locale.getDefault();
        String urlString = "";
        HttpURLConnection conn = null;
        // response text, shared by the web services below
        StringBuilder sb = null;
        JSONArray placeNames = null;
        // Add geonames results as a second option.
        if (results == null || results.isEmpty()) {
          try {
            urlString = "https://api.geonames.org/searchJSON?username=GEONAMES_USERNAME&q="
                + URLEncoder.encode(names[0], "utf-8")
                + "&maxResults=" + maxResults + "&featureClass=P&style=MEDIUM";
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // Both timeouts are 10 s, and each web request sets them.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Nothing is read from the stream until after the cancellation check, so a cancelled
            // task returns before downloading the body.
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            if (isCancelled()) {
              return null;
            }
            byte[] buffer = new byte[1024];
            int read;
            sb = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // read returns -1 only at end of stream, and a read of 0 bytes writes nothing. The
            // bytes are decoded as UTF-8 only after the whole body is in, so a multi-byte
            // character split across two 1024-byte chunks still decodes correctly.
            while (true) {
              read = bis.read(buffer);
              if (read > 0) {
                bytes.write(buffer, 0, read);
              }
              if (read == -1) {
                break;
              }
            }
            sb.append(bytes.toString("utf-8"));
            bis.close();
          } catch (Exception e) {
            Log.e("Geocode", "Error fetching geocode data: " + urlString);
            e.printStackTrace();
          } finally {
            if (conn != null) {
              conn.disconnect();
            }
          }
          // sb stays null when the request failed before it was created. TextUtils.isEmpty(null)
          // is true, so parsing is then skipped and results keep their earlier value.
          if (!TextUtils.isEmpty(sb)) {
            try {
              JSONObject jo = (JSONObject) new JSONTokener(sb.toString()).nextValue();
              // Once the body parses as JSON, results becomes a list, even an empty one. So the
              // search returns null only when no source ever produced a list.
              results = new ArrayList<Address>();
              int n = 0;
              Set<String> uniqueAddressStrings = new HashSet<String>();
              try {
                // A response without a "geonames" array leaves n at 0, which yields an empty
                // result list.
                placeNames = jo.getJSONArray("geonames");
                n = Math.min(maxResults, placeNames.length());
              } catch (JSONException e) {
                // no results, n stays 0
              }
              for (int ii = 0; ii < n; ii++) {
                JSONObject placeName = placeNames.getJSONObject(ii);
                Address a = new Address(locale);
                // The fields are set in order, and the first missing key throws out of the block.
                // An entry whose lat, lng and name were read is kept with whatever else was set.
                // An entry missing any of those three has no locality and is skipped.
                try {
                  a.setLatitude(placeName.getDouble("lat"));
                  a.setLongitude(placeName.getDouble("lng"));
                  a.setLocality(placeName.getString("name"));
                  a.setCountryCode(placeName.getString("countryCode"));
                  a.setCountryName(placeName.getString("countryName"));
                  if (placeName.has("adminName1")) {
                    // A code without digits is preferred as the admin area. For example, an
                    // adminCode1 of "CA" is used as is, but "05" falls back to adminName1.
                    if ((!placeName.has("adminCode1")) || placeName.getString("adminCode1").matches(".*[0-9].*")) {
                      a.setAdminArea(placeName.getString("adminName1"));
                    } else {
                      a.setAdminArea(placeName.getString("adminCode1"));
                    }
                  } else {
                    // With no adminName1, the code is used. If the code is missing too, the
                    // JSONException above keeps the entry, since its locality is already set.
                    a.setAdminArea(placeName.getString("adminCode1"));
                  }
                } catch (JSONException e) {
                  if (TextUtils.isEmpty(a.getLocality())) {
                    continue;
                  }
                }
                // Duplicates are judged by their formatted text. The first entry with a given text
                // is kept, and the order of the response is preserved.
                String uniqueString = Geo.formatAddress(a, false);
                if (uniqueAddressStrings.add(uniqueString)) {
                  results.add(a);
                }
              }
            } catch (Exception e) {
              // This catches bodies that are not a JSON object, for example a ClassCastException
              // from the cast. results may already hold entries added before the failure.
              Log.e("Geocode", "Error parsing [" + sb + "] for geocode from " + urlString);
              e.printStackTrace();
            }
          }
        }
        // The second fallback, tried only when the first service produced no usable entries.
        if (results == null || results.isEmpty()) {
          try {
            urlString = "https://dev.virtualearth.net/REST/v1/Locations?query="
                + URLEncoder.encode(names[0], "utf-8")
                + "&incl=ciso2&maxResults=" + maxResults;
            // the key goes only into the request, so it stays out of the logs
            conn = (HttpURLConnection) new URL(urlString + "&key=BING_MAPS_KEY").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream is = conn.getInputStream();
            if (isCancelled()) {
              return null;
            }
            byte[] buffer = new byte[1024];
            int read;
            sb = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (true) {
              read = is.read(buffer);
              if (read > 0) {
                bytes.write(buffer, 0, read);
              }
              if (read == -1) {
                break;
              }
            }
            sb.append(bytes.toString("utf-8"));
            is.close();
          } catch (Exception e) {
            Log.e("Geocode", "Error fetching geocode data: " + urlString);
            e.printStackTrace();
          } finally {
            if (conn != null) {
              conn.disconnect();
            }
          }
          if (!TextUtils.isEmpty(sb)) {
            try {
              JSONObject jo = (JSONObject) new JSONTokener(sb.toString()).nextValue();
              // Only the first resource set is read.
              JSONObject jo1 = jo.getJSONArray("resourceSets").getJSONObject(0);
              results = new ArrayList<Address>();
              int n = 0;
              Set<String> uniqueAddressStrings = new HashSet<String>();
              try {
                placeNames = jo1.getJSONArray("resources");
                n = Math.min(maxResults, placeNames.length());
              } catch (JSONException e) {
                // no results, n stays 0
              }
              for (int ii = 0; ii < n; ii++) {
                JSONObject placeName = placeNames.getJSONObject(ii);
                Address a = new Address(locale);
                try {
                  // The coordinates array is read as [latitude, longitude]. The locality is set
                  // before the country and district fields, so an entry survives a missing country
                  // or district but not a missing locality.
                  JSONArray coords = placeName.getJSONObject("point").getJSONArray("coordinates");
                  a.setLatitude(coords.getDouble(0));
                  a.setLongitude(coords.getDouble(1));
                  JSONObject addressPart = placeName.getJSONObject("address");
                  a.setLocality(addressPart.getString("locality"));
                  a.setCountryCode(addressPart.getString("countryRegionIso2"));
                  a.setCountryName(addressPart.getString("countryRegion"));
                  a.setAdminArea(addressPart.getString("adminDistrict"));
                  a.setSubAdminArea(addressPart.getString("adminDistrict2"));
                } catch (JSONException e) {
                  if (TextUtils.isEmpty(a.getLocality())) {
                    continue;
                  }
                }
                String uniqueString = Geo.formatAddress(a, false);
                if (uniqueAddressStrings.add(uniqueString)) {
                  results.add(a);
                }
              }
            } catch (Exception e) {
              Log.e("Geocode", "Error parsing [" + sb + "] for geocode from " + urlString);
              e.printStackTrace();
            }
          }
        }
        // The last fallback. It also sends the default locale's string form and the same row cap.
        if (results == null || results.isEmpty()) {
          try {
            urlString = "https://geo.example/app_server/geoname.php?q="
                + URLEncoder.encode(names[0], "utf-8")
                + "&locale=" + locale.toString() + "&maxRows=" + maxResults;
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream is = conn.getInputStream();
            if (isCancelled()) {
              return null;
            }
            byte[] buffer = new byte[1024];
            int read;
            sb = new StringBuilder();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (true) {
              read = is.read(buffer);
              if (read > 0) {
                bytes.write(buffer, 0, read);
              }
              if (read == -1) {
                break;
              }
            }
            sb.append(bytes.toString("utf-8"));
            is.close();
          } catch (Exception e) {
            Log.e("Geocode", "Error fetching geocode data: " + urlString);
            e.printStackTrace();
          } finally {
            if (conn != null) {
              conn.disconnect();
            }
          }
          if (!TextUtils.isEmpty(sb)) {
            try {
              JSONObject jo = (JSONObject) new JSONTokener(sb.toString()).nextValue();
              results = new ArrayList<Address>();
              int n = 0;
              Set<String> uniqueAddressStrings = new HashSet<String>();
              try {
                placeNames = jo.getJSONArray("results");
                n = Math.min(maxResults, placeNames.length());
              } catch (JSONException e) {
                // no results, n stays 0
              }
              for (int ii = 0; ii < n; ii++) {
                JSONObject placeName = placeNames.getJSONObject(ii);
                // Entries follow the same rules as above: lat, longitude and locality are
                // required, later fields are optional, and duplicates by formatted text are
                // dropped.
                Address a = new Address(locale);
                try {
                  a.setLatitude(placeName.getDouble("latitude"));
                  a.setLongitude(placeName.getDouble("longitude"));
                  a.setLocality(placeName.getString("locality"));
                  a.setCountryCode(placeName.getString("countryCode"));
                  a.setCountryName(placeName.getString("countryName"));
                  a.setAdminArea(placeName.getString("adminArea"));
                } catch (JSONException e) {
                  if (TextUtils.isEmpty(a.getLocality())) {
                    continue;
                  }
                }
                String uniqueString = Geo.formatAddress(a, false);
                if (uniqueAddressStrings.add(uniqueString)) {
                  results.add(a);
                }
              }
            } catch (Exception e) {
              Log.e("Geocode", "Error parsing [" + sb + "] for geocode from " + urlString);
              e.printStackTrace();
            }
          }
        }
      }
      // null means no name was given, the task was cancelled, or no source returned a list. An
      // empty list means some source answered with no places.
      return results;
    }

    /**
     * Nothing is shown for a finishing activity. The fragment tag "geocode_dialog_" plus the id is
     * the same tag dismissDialog looks up.
     */
    public void showDialog(int id) {
      if (activity2.isFinishing()) {
        return;
      }
      if (activity2 instanceof FragmentActivity) {
        GeocodeDialogFragment.newInstance(GeocodeTask.this, id).a(((FragmentActivity) activity2).i(), "geocode_dialog_" + id);
      } else {
        activity2.showDialog(id);
      }
    }

    @Override
    public void onPostExecute(List<Address> results) {
      if (debugFlags.enabled) {
        Log.d("Geocode", "GeocodeTask.onPostExecute, results = " + ((results == null) ? "null" : results.size()));
      }
      // In every branch that shows a dialog, dialogBuilder is assigned before showDialog is
      // called, because buildDialog reads it.
      synchronized (this) {
        // A cancelled task broadcasts null without a dialog. A task that failed without being
        // cancelled shows the can't-geocode dialog instead.
        if (results == null) {
          if (isCancelled()) {
            if (debugFlags.enabled) {
              Log.i("Geocode", "GeocodeTask cancelled");
            }
            broadcastResult((Address) null);
          } else {
            dialogBuilder = new DialogBuilder(activity2);
            dialogBuilder.a(R.string.cant_geocode);
            dialogBuilder.a(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The button cancels instead of dismissing, so the cancel listener runs and the
                // listeners still receive a result.
                dialog.cancel();
              }
            });
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                broadcastResult((Address) null);
              }
            });
            showDialog(1909575707);
          }
        } else if (results.isEmpty()) {
          dialogBuilder = new DialogBuilder(activity2);
          dialogBuilder.a(R.string.geocode_fail);
          dialogBuilder.a(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });
          dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              broadcastResult(new Address(Locale.getDefault()));
            }
          });
          showDialog(1909575708);
        } else if (results.size() == 1) {
          // A single match skips the dialog and goes straight to the listeners.
          broadcastResult(results.get(0));
        } else {
          resultAdapter = new AddressAdapter(activity2, R.layout.simple_dropdown_item_1line, results);
          dialogBuilder = new DialogBuilder(activity2);
          dialogBuilder.b(R.string.geocode_multiple);
          dialogBuilder.a(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });
          dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              broadcastResult(new Address(Locale.getDefault()));
            }
          });
          // There is no click listener here. buildDialog attaches one to the list view once the
          // dialog exists.
          dialogBuilder.setAdapter(resultAdapter, null);
          showDialog(1909575709);
        }
        // The progress dialog is closed last, whichever branch ran.
        dismissProgressDialog(activity2);
      }
    }

    // Dialog ids: 1909575706 progress, 1909575707 geocoding error,
    // 1909575708 no results, 1909575709 list of results.
    public Dialog buildDialog(int id) {
      // Id 1909575707 and id 1909575708 return null until onPostExecute has set the builder.
      if (debugFlags.enabled) {
        Log.d("Geocode", "GeocodeTask.buildDialog: " + id);
      }
      Dialog dialog = null;
      switch (id) {
        case 1909575706:
        {
          ProgressDialog pd = new ProgressDialog(activity2);
          pd.setMessage(activity2.getString(R.string.geocoding));
          pd.setIndeterminate(true);
          // The dialog can be cancelled with back but not by touching outside it. Cancelling it
          // cancels the task.
          pd.setCancelable(true);
          pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              GeocodeTask.this.cancel(true);
            }
          });
          pd.setCanceledOnTouchOutside(false);
          dialog = pd;
        }
        break;
        case 1909575707:
        case 1909575708:
          if (dialogBuilder == null) {
            return null;
          }
          dialog = dialogBuilder.a();
          break;
        case 1909575709:
          if (dialogBuilder == null) {
            return null;
          }
          // Picking a row broadcasts that Address and then dismisses the dialog. Dismissing,
          // unlike cancelling, does not fire the cancel path that would also send an empty
          // Address.
          final AlertDialog listDialog = dialogBuilder.a();
          ListView lv = listDialog.getListView();
          if (lv != null && resultAdapter != null) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int which, long rowId) {
                broadcastResult(resultAdapter.getItem(which));
                listDialog.dismiss();
              }
            });
          }
          dialog = listDialog;
          break;
      }
      return dialog;
    }

    /**
     * When no fragment has that tag, nothing happens in the FragmentActivity case.
     */
    private static void dismissDialog(Activity activity, int id) {
      if (activity instanceof FragmentActivity) {
        Fragment fragment = ((FragmentActivity) activity).i().a("geocode_dialog_" + id);
        if (fragment != null) {
          ((DialogFragment) fragment).n0();
        }
      } else {
        activity.removeDialog(id);
      }
    }

    /**
     * A null location means cancelled or failed, and an empty Address means no choice was made.
     * Listeners that throw are removed as in onProgressUpdate.
     */
    public void broadcastResult(Address location) {
      if (debugFlags.enabled) {
        Log.d("Geocode", "GeocodeTask.broadcastResult: " + ((location == null) ? "null" : location));
      }
      for (Iterator<GeoResultListener> it = this.listeners.iterator(); it.hasNext(); ) {
        GeoResultListener listener = it.next();
        try {
          listener.onResult(location);
        } catch (Exception e) {
          e.printStackTrace();
          it.remove();
        }
      }
      // The list dialog is closed after every broadcast, whichever path produced the result.
      dismissDialog(activity2, 1909575709);
    }
  }

}
