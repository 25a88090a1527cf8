/*
 * Runs the settings screen. onCreate puts a MainSettingsFragment into R.id.content, or keeps the
 * fragment the manager restored there. Preferences that name a fragment go through
 * onPreferenceStartFragment onto the back stack, and the toolbar's up button pops that stack.
 * MainSettingsFragment builds the main list and removes entries the device, installed apps,
 * channel or purchases rule out. It handles taps by key: system settings screens, purchase flows,
 * watch sync toggling, or the data-download dialog. The dialog's checkboxes write the offline and
 * network flags that buildDataSummary and the confirm handler read back. In onStop the activity
 * unregisters the file and widget helpers and refreshes the wallpaper.
 */
package com.garvatec.android;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.garvatec.android.ar.ARFragment;
import com.garvatec.android.license.GlobeLiveWallpaper;
import com.garvatec.android.license.MapLiveWallpaper;
import com.garvatec.android.license.R;
import com.garvatec.android.widget.BaseWidgetProvider;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.FeatureUtils;
import name.raltelio.common.FileOperations;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.Utils;
import name.raltelio.common.billing.GoogleBillingChannel;
import name.raltelio.common.preference.BasePreferenceFragment;

public class MainSettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Shared logging switch: every Log.d in this file runs only when its enabled flag is set.
     */
    public static final BaseApplication.LoggingConfig debugConfig = BaseApplication.loggingConfig;

    /**
     * Installs R.id.toolbar as the action bar when the current layout has one, so call it after
     * setContentView. The up arrow is shown except when BaseApplication.isArcDevice is set.
     */
    public static void setupToolbar(AppCompatActivity activity) {

        Toolbar toolbar = activity.findViewById( R.id.toolbar );
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            if (!BaseApplication.isArcDevice)
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Preference list from R.xml.settings_data. Its checkboxes store the work_offline_* and
     * network_* keys that buildDataSummary, saveDataSettings and showDataDownloadDialog use.
     */
    public static class DataSettingsFragment extends PreferenceFragmentCompat {

        // each category is one choice: ticking a box unticks the others, and the ticked one stays
        private final Preference.OnPreferenceChangeListener singleChoice = ( preference, value ) -> {

            // Returning false cancels an untick, so tapping the box that is already ticked leaves
            // it on.
            if ( !(Boolean) value )
                return false;
            // Only two-state siblings under the same parent are cleared, so a tick in one category
            // never touches the other category.
            PreferenceGroup group = preference.getParent();
            for ( int i = 0; i < group.getPreferenceCount(); i++ ) {
                Preference other = group.getPreference( i );
                if ( other != preference && other instanceof TwoStatePreference )
                    ( (TwoStatePreference) other ).setChecked( false );
            }
            return true;
        };

        @Override
        public void onCreate( Bundle savedInstanceState ) {

            // super.onCreate runs onCreatePreferences, so the screen is already inflated and
            // listeners attached before the removals below.
            super.onCreate( savedInstanceState );

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                getPreferenceScreen().removePreferenceRecursively( "work_offline_dnd" );
            // Without telephony hardware the whole "networks" entry goes; findPreference can
            // return null, hence the check.
            if ( !FeatureUtils.hasFeature( getActivity(), "android.hardware.telephony" ) ) {
                Preference multiSimPref = findPreference( "networks" );
                if ( multiSimPref != null )
                    getPreferenceScreen().removePreference( multiSimPref );
            }

        }

        @Override
        public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {

            setPreferencesFromResource( R.xml.settings_data, rootKey );
            // Every key must exist in settings_data because findPreference's result is used
            // directly. work_offline_dnd is still present here, since onCreate removes it only
            // after this runs.
            for ( String key : new String[] { "work_offline_always", "work_offline_dnd", "work_offline_never",
                    "network_wifi", "network_wifi_home", "network_all" } )
                findPreference( key ).setOnPreferenceChangeListener( singleChoice );
        }

        @Override
        public void onViewCreated( View view, Bundle savedInstanceState ) {

            super.onViewCreated( view, savedInstanceState );
            // Gives the list the dialog background colour from R.color.pref_dialog_background.
            view.setBackgroundColor( getResources().getColor( R.color.pref_dialog_background ) );
        }
    }

    public static class MainSettingsFragment extends BasePreferenceFragment {

        /**
         * Set in onAttach; the activity's onActivityResult also reaches into this field to verify
         * purchases.
         */
        private         PurchaseManager         billing;
        private         MainSettingsActivity    activity;
        private         PrefsWrapper            prefs;
        /**
         * Kept from onCreatePreferences so updateIntervalSummary can rewrite the summary later.
         */
        private         Preference              intervalPreference;
        /**
         * Started in onStart when watch_face_sync is on, stopped in onStop, and also started or
         * stopped by the watch_face_sync toggle.
         */
        private         PrefSyncService.SyncController syncController;

        private final Preference.OnPreferenceChangeListener prefChangeListener = ( preference, o ) -> {

                // The listener gets the value before it is stored, so the summary shows the new
                // choice at once. Returning true lets it save.
                updateIntervalSummary((String)o);

                return true;
            };

        /**
         * Builds the data_downloads summary. The "always" choice returns its title alone. Never
         * and dnd get "<mode> / <network>", with the network falling back to the wifi-home title
         * when neither wifi nor all is set. Example: dnd true and network_all true gives "<dnd
         * title> / <all title>".
         */
        private String   buildDataSummary() {

            String summary;
            if ( prefs.getBoolean( "work_offline_never", false ) )
                summary = getString( R.string.pref_work_offline_never_title ) + " / ";
            else if ( prefs.getBoolean( "work_offline_dnd", false ) )
                summary = getString( R.string.pref_work_offline_dnd_title ) + " / ";
            else
                return getString( R.string.pref_work_offline_always_title );

            if ( prefs.getBoolean( "network_wifi", false ) )
                summary += getString( R.string.pref_network_wifi_title );
            else if ( prefs.getBoolean( "network_all", false ) )
                summary += getString( R.string.pref_network_all_title );
            else
                summary += getString( R.string.pref_network_wifi_home_title );

            return summary;

        }

        /**
         * onAttach runs before onCreate, so every field here is ready when onCreatePreferences and
         * the lifecycle methods use it. The cast means the host must be MainSettingsActivity.
         */
        @Override
        public void onAttach( Context context ) {

            super.onAttach( context );
            activity = (MainSettingsActivity) context;
            billing = PurchaseManager.obtain( context );
            prefs = new PrefsWrapper( context );
            syncController = new PrefSyncService.SyncController( context );
            syncController.filter = new ClockUtils.CombinedPrefFilter();

        }

        /**
         * Stores both choices as six flags: exactly one true per group for type a/d/n and network
         * w/h/a, while any other char leaves its group all false. apply() writes asynchronously.
         * The dialog's cancel path uses it to put back the values read when the dialog opened.
         */
        private void saveDataSettings( final char type, final char network, final DialogInterface dialog ) {

            prefs.edit()
                    .putBoolean("work_offline_always", type == 'a')
                    .putBoolean("work_offline_dnd", type == 'd')
                    .putBoolean("work_offline_never", type == 'n')
                    .putBoolean("network_wifi", network == 'w')
                    .putBoolean("network_wifi_home", network == 'h')
                    .putBoolean("network_all", network == 'a')
                    .apply();

        }

        @Override
        public void onActivityCreated( Bundle savedInstanceState ) {

            super.onActivityCreated( savedInstanceState );

            activity.setTitle( R.string.settings_title );
        }

        @Override
        public void onCreate( Bundle savedInstanceState ) {

            super.onCreate( savedInstanceState );

            if (debugConfig . enabled ) Log.d("MainSettingsActivity", "onCreate" );

            // The fragment instance survives configuration changes instead of being recreated.
            setRetainInstance( true );

        }

        @Override
        public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {

            // Must come before setPreferencesFromResource so the inflated preferences use this
            // storage mode.
            getPreferenceManager().setSharedPreferencesMode( BaseApplication.preferencesMode );

            setPreferencesFromResource( R.xml.settings_main, rootKey );

            // "interval" must exist in settings_main; the result is used without a null check.
            final Preference intervalPref = findPreference( "interval" );
            intervalPref.setOnPreferenceChangeListener( prefChangeListener );
            intervalPreference = intervalPref;

            PreferenceGroup prefScreen = getPreferenceScreen();

            if ( !ARFragment.isArSupported( activity ) ) {
                prefScreen.removePreferenceRecursively( "ar" );
            }
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                prefScreen.removePreferenceRecursively( "system_notif" );
            }
            // getPackageInfo throws when the wearable companion package is not installed, and only
            // then is watch_face_sync removed.
            try {
                activity.getPackageManager().getPackageInfo( "com.google.android.wearable.app", 0 );
            } catch ( PackageManager.NameNotFoundException e ) {
                prefScreen.removePreferenceRecursively( "watch_face_sync" );
            }
            // manage_subs stays only when the package is not the license build, the channel is
            // "google" and billing reports upgrade -4 owned; any failed test removes it.
            if ( activity.getPackageName().equals( "com.garvatec.android.license" ) ||
                    !getString( R.string.channel_name ).equalsIgnoreCase( "google" ) ||
                        !billing.isUpgradeOwned( -4 ) ) {
                prefScreen.removePreferenceRecursively( "manage_subs" );
            }
        }

        @Override
        public boolean onPreferenceTreeClick( final Preference preference ) {

            // A keyless preference goes straight to default handling, since a switch on a null
            // String throws.
            if ( TextUtils.isEmpty( preference.getKey() ) )
                return super.onPreferenceTreeClick( preference );

            // Stays null for keys that act on their own, which then fall through to default
            // handling.
            Intent intent = null;

            switch ( preference.getKey() ) {
                case "system_datetime":
                    intent = new Intent( Settings.ACTION_DATE_SETTINGS );
                    break;

                case "system_notif":
                    // API 26 and up reads the package from EXTRA_APP_PACKAGE. On 21–25 the
                    // app_package and app_uid extras are added as well. Below 21 this entry was
                    // already removed.
                    intent = new Intent( Settings.ACTION_APP_NOTIFICATION_SETTINGS );
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        intent.putExtra( Settings.EXTRA_APP_PACKAGE, activity.getPackageName() );
                    } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                        intent.putExtra( "app_package", activity.getPackageName() )
                                .putExtra( "app_uid", activity.getApplicationInfo().uid )
                                .putExtra( Settings.EXTRA_APP_PACKAGE, activity.getPackageName() );
                    }
                    break;

                case "system_location":
                    intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                    break;

                case "data_downloads":
                    // Owners of upgrade -5 get the dialog. Others on the "google" channel start
                    // the item_code_pro_upgrade purchase with the same id, and any other channel
                    // launches an intent naming the license package.
                    if ( billing.isUpgradeOwned( -5 ) )
                        showDataDownloadDialog();
                    else if ( getString( R.string.channel_name ).equalsIgnoreCase( "google" ) )
                        billing.launchPurchase( requireActivity(), getString( R.string.item_code_pro_upgrade ), -5 );
                    else
                        GoogleBillingChannel.create().launchIntent( requireContext(), "com.garvatec.android.license" );
                    break;

                case "watch_face_sync":
                    final PackageManager pm = activity.getPackageManager();
                    final ComponentName componentName = new ComponentName( activity, PrefSyncService.class );
                    // TwoStatePreference toggles itself before this handler runs, so isChecked is
                    // the new state. Enabling turns the component on before starting the
                    // controller; disabling stops the controller before turning the component off.
                    if ( ( (TwoStatePreference) preference ).isChecked() ) {
                        pm.setComponentEnabledSetting( componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP );
                        syncController.start();
                        syncController.refresh();
                    } else {
                        syncController.stop();
                        pm.setComponentEnabledSetting( componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP );
                    }
                    break;

                case "alarm":
                    // Goes through the activity's back-stack navigation. Returning true stops the
                    // default handler from also opening the fragment.
                    activity.onPreferenceStartFragment( this, findPreference( "alarm" ) );
                    return true;

                case "manage_subs":
                    // Adds the first owned code from item_codes_subscription as the sku parameter;
                    // with none owned the URL has no sku.
                    String subsURL = "https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName();
                    for ( String code: getResources().getStringArray( R.array.item_codes_subscription ) ) {
                        if ( billing.isItemOwned( code ) ) {
                            subsURL += "&sku=" + code;
                            break;
                        }
                    }
                    activity.startActivity( new Intent( Intent.ACTION_VIEW ).setData( Uri.parse( subsURL ) ) );
                    return true;

            }

            // A missing target screen shows a toast with the preference title instead of letting
            // ActivityNotFoundException escape.
            if ( intent != null ) {
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                try {
                    startActivity( intent );
                } catch ( ActivityNotFoundException e ) {
                    BaseApplication.makeToast( activity, getString( R.string.action_na, preference.getTitle() ), Toast.LENGTH_LONG ).show();
                }
                return true;
            } else
                return super.onPreferenceTreeClick( preference );
        }

        /**
         * Runs on every return to the screen, so a purchase completed meanwhile shows up. Owners
         * see the current choice with no widget, the "other" channel loses the entry, and the rest
         * get the upgrade tag and pitch text. After removal findPreference returns null, which the
         * null check covers.
         */
        @Override
        public void onResume() {

            if (debugConfig . enabled ) Log.d("MainSettingsActivity", "onResume" );

            super.onResume();

            Preference dataDownPref = findPreference( "data_downloads" );
            if ( dataDownPref != null ) {
                if ( billing.isUpgradeOwned( -5 ) ) {
                    dataDownPref.setSummary(buildDataSummary());
                    dataDownPref.setWidgetLayoutResource(0);
                } else if ( getString( R.string.channel_name ).equalsIgnoreCase( "other" ) )
                    getPreferenceScreen().removePreferenceRecursively( "data_downloads" );
                else {
                    dataDownPref.setWidgetLayoutResource(R.layout.upgrade_tag);
                    dataDownPref.setSummary( R.string.pitch_live_layers );
                }
            }

        }

        @Override
        public void onStart() {

            super.onStart();

            if (debugConfig . enabled ) Log.d("MainSettingsActivity", "Fragment:onStart" );
            // The watch_face_sync default comes from resources. onStop stops the controller
            // unconditionally, which pairs with this start and with the toggle's start.
            if ( prefs.getBooleanRes("watch_face_sync", R.bool.pref_watch_face_sync_default ) )
                syncController.start();

            updateIntervalSummary( prefs.getString( "interval", getString( R.string.pref_interval_default ) ) );

        }

        @Override
        public void onStop() {

            if (debugConfig . enabled ) Log.d("MainSettingsActivity", "onStop" );
            syncController.stop();
            super.onStop();

        }

        /**
         * Formats the chosen value into R.string.pref_interval_summary; for example "30" fills its
         * placeholder with 30.
         */
        private void    updateIntervalSummary( final String interval ) {

            intervalPreference.setSummary( getString( R.string.pref_interval_summary, interval ) );

        }

        private void    showDataDownloadDialog() {

            // type: 'a'lways, 'd'o-not-disturb or 'n'ever offline; network: 'w'ifi, 'h'ome wifi or 'a'll
            char type = prefs.getBoolean( "work_offline_always", true ) ? 'a' :
                    prefs.getBoolean( "work_offline_dnd", false ) ? 'd' : 'n';
            // With nothing stored yet, type is 'a' and network is 'h'. Cancel restores these
            // captured values, and confirm compares against the captured type.
            char network = prefs.getBoolean( "network_wifi", false ) ? 'w' :
                    prefs.getBoolean( "network_wifi_home", true ) ? 'h' : 'a';

            final View titleView = LayoutInflater.from( activity ).inflate( R.layout.dialog_title, null );
            ( (TextView) titleView.findViewById( R.id.title_text ) ).setText( R.string.pref_data_download_title );

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCustomTitle( titleView );
            builder.setView( R.layout.data_settings_fragment );
            builder.setCancelable( true );
            // dialog.cancel() also fires the cancel listener, so Cancel, Back and an outside tap
            // all restore the opening values.
            builder.setNegativeButton( R.string.cancel, ( dialog, which) -> { dialog.cancel(); }  );
            builder.setPositiveButton( R.string.ok, ( dialog, which ) -> onDataDialogConfirmed(type, dialog, which) );
            // The embedded checkboxes save each tick as it happens, so cancelling must write the
            // opening values back.
            builder.setOnCancelListener( ( dialog) -> saveDataSettings(type, network, dialog) );
            // the layout's <fragment> joins the activity's fragments: it goes with the dialog
            builder.setOnDismissListener( ( dialog ) -> activity.getSupportFragmentManager().beginTransaction()
                    .remove( activity.getSupportFragmentManager().findFragmentById( R.id.data_settings ) ).commit() );

            builder.show();
        }

        /**
         * Clears the TerraFileOps cache. Files with the five prefixes are deleted only when the
         * dialog opened on 'a' and dnd or never is now stored; for example, opening on 'd' never
         * deletes anything. Dismissing afterwards fires the listener that removes the embedded
         * fragment.
         */
        private void onDataDialogConfirmed(char type, DialogInterface dialog, int which) {

            TerraFileOps.Companion.clearCache();
            if ( 'a' == type && ( prefs.getBoolean("work_offline_dnd", false) || prefs.getBoolean("work_offline_never", false) ) ) {
                    FileOperations terraFiles = new TerraFileOps(activity);
                    terraFiles.deleteFiles("map_", "");
                    terraFiles.deleteFiles("globe_", "");
                    terraFiles.deleteFiles("surface_s_", "");
                    terraFiles.deleteFiles("ice_s_", "");
                    terraFiles.deleteFiles("clouds_s_", "");
            }
            findPreference("data_downloads").setSummary(buildDataSummary());
            dialog.dismiss();

        }

    }

    /**
     * Change listener for wallpaper toggles; it acts only when Utils.hasLiveWallpaper is true.
     * Turning on asks the system picker to preselect this package's wallpaper service, and turning
     * off clears the wallpaper. It always returns true, so the toggle's new value is stored even
     * when nothing else happens.
     */
    public class WallpaperPreferenceListener implements Preference.OnPreferenceChangeListener {

        private void startWallpaperPicker( Intent intent ) {

            // Any exception from startActivity, such as no picker being installed, shows a message
            // dialog instead.
            try {
                MainSettingsActivity.this.startActivity( intent );
            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder( MainSettingsActivity.this );
                builder.setMessage( R.string.cant_open_lwp_picker );
                builder.setNegativeButton( R.string.close, null );
                builder.show();
            }
        }

        @Override
        public boolean onPreferenceChange( final Preference pref, final Object o ) {

            if ( debugConfig . enabled ) Log.d("MainSettingsActivity", "wallpaperListener called with: pref = [" + pref + "], newValue = [" + o + "]");

            if ( Utils.hasLiveWallpaper( MainSettingsActivity.this ) ) {
                if ( (Boolean) o ) {
                    // Keys starting with "globe" choose GlobeLiveWallpaper; every other key
                    // chooses MapLiveWallpaper.
                    String livewallpaperClassName = pref.getKey().startsWith( "globe" ) ? GlobeLiveWallpaper.class.getName() : MapLiveWallpaper.class.getName();
                    final Intent intent = new Intent( "android.service.wallpaper.CHANGE_LIVE_WALLPAPER" )
                            .putExtra( "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName( MainSettingsActivity.this.getPackageName(), livewallpaperClassName ) );
                    startWallpaperPicker(intent);
                } else
                    WallpaperHelper.INSTANCE.clearWallpaper( MainSettingsActivity.this, false );
            }

            return true;
        }
    }

    @Override
    public boolean onPreferenceStartFragment( final PreferenceFragmentCompat caller, final Preference preference ) {

        Bundle args = preference.getExtras();
        // Creates the class named by the preference's fragment attribute, hands it the preference
        // extras and makes caller its target. Adding it to the back stack lets Back or the up
        // button return to caller.
        final Fragment frag = getSupportFragmentManager().getFragmentFactory().instantiate( getClassLoader(), preference.getFragment() );
        frag.setArguments( args );
        frag.setTargetFragment( caller, 0 );

        final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        txn.replace( R.id.content, frag );
        txn.addToBackStack( null );
        txn.commit();

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // Results for request code 0 that carry data are verified, but only while
        // MainSettingsFragment occupies R.id.content.
        if (requestCode == 0) {
            if (resultCode != RESULT_CANCELED && intent != null ) {
                final Fragment proFragment = getSupportFragmentManager().findFragmentById(R.id.content);
                if ( proFragment instanceof MainSettingsFragment ) {
                    final MainSettingsFragment settingsFragment = (MainSettingsFragment) proFragment;
                    settingsFragment.billing.verifyPurchase(intent);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        if ( debugConfig . enabled ) Log.d("MainSettingsActivity", "onCreate" );

        setContentView( R.layout.activity_secondary );
        setupToolbar( this );

        // After recreation the manager has already restored the previous fragment into
        // R.id.content. Reusing it keeps whichever screen was showing instead of opening a fresh
        // main screen.
        Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.content );
        if ( fragment == null )
            fragment = new MainSettingsFragment();

        FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        txn.replace( R.id.content, fragment );
        txn.commit();
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {

        // Up pops one sub-screen when the back stack has entries and otherwise finishes the
        // activity.
        if ( item.getItemId() == android.R.id.home ) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0 )
                // Go back in the fragment backstack.
                getSupportFragmentManager().popBackStack();
            else
                finish();
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onStop() {

        if ( debugConfig . enabled ) Log.d("MainSettingsActivity", "onStop" );
        // Unregisters the TerraFileOps and widget-provider hooks for this context, then refreshes
        // the wallpaper before super.onStop.
        TerraFileOps.Companion.unregister(this);
        BaseWidgetProvider.Companion.unregister( this );
        WallpaperHelper.INSTANCE.refreshWallpaper( this );
        super.onStop();

    }

}
