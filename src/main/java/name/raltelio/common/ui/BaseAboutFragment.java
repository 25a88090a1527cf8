/*
 * Builds the shared about screen from the about_fragment preference XML and fills it with version,
 * device and contact details. onCreatePreferences inflates the XML, computes versionString and
 * removes items that do not apply: by locale, by device, by missing asset or resource, or because
 * their key is in hiddenKeys. onStart then rebuilds the supportInfo text from versionString and
 * device data, and fills the matching item summaries. onPreferenceTreeClick maps item keys to
 * intents or actions. Sending a log goes through a password dialog, whose success is saved in
 * prefs and changes the send-log title on later resumes. Subclasses must fill hiddenKeys before
 * onCreatePreferences runs.
 */
package name.raltelio.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.util.Log;
import android.util.TimeUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BuildConfigReader;
import name.raltelio.common.LogSenderTask;

/**
 * Standard about screen providing troubleshooting data and settings
 * common to all apps.
 */
public abstract class BaseAboutFragment extends PreferenceFragmentCompat {
	private static String LOG_TAG = "BaseAboutFragment";
	/**
	 * This holds a reference to the application-wide logging config, so the logging checkbox
	 * changes the enabled flag for every reader of that object, not just this fragment.
	 */
	private static final BaseApplication.LoggingConfig logSettings = BaseApplication.loggingConfig;

	protected String packageName;
	protected PackageInfo packageInfo;
	/**
	 * Rebuilt on every onStart, then attached both to the support email and to the log sender.
	 */
	protected StringBuilder supportInfo;
	/**
	 * Both stay null on ARC devices or when the XML lacks the key; onPreferenceTreeClick compares
	 * clicked items to them by identity.
	 */
	protected Preference sendLogPref;
	protected CheckBoxPreference loggingPref;
	protected String appNameLowercase;
	/**
	 * Keys listed here are removed from the screen in onCreatePreferences, and onStart leaves
	 * their line out of supportInfo.
	 */
	protected List<String> hiddenKeys = new ArrayList<>();

	/**
	 * Set only when the showOpenSourceLicenses flag is true and the licenses activity class can be
	 * loaded.
	 */
	private Class ossActivityClass;

	/**
	 * Stays null if the package lookup fails, and onStart then appends it as the text "null".
	 */
	protected String versionString = null;

	protected SharedPreferences prefs;

	private void sendLog() {
		// Hands the current supportInfo and the package name to LogSenderTask.
		new LogSenderTask(getActivity()).execute(supportInfo, packageName);
	}

	// package protected
	static String getAppVersionLabel(Context context) {
		// Joins the label and the package's versionName with one space; if the package lookup
		// fails, only the label is returned.
		PackageManager packageManager = context.getPackageManager();
		String aboutString;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			aboutString = String.format("%s %s", context.getString(R.string.app_version_label), packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			aboutString = context.getString(R.string.app_version_label);
			e.printStackTrace();
		}
		return aboutString;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (logSettings.enabled) Log.d(LOG_TAG, "Fragment.onCreate");
		getPreferenceManager().setSharedPreferencesMode(BaseApplication.preferencesMode);

		// prefs holds the sendlog_password_entered flag that showPasswordDialog and onResume read.
		packageName = getActivity().getPackageName();
		prefs = BaseApplication.getPreferences(getActivity().getApplicationContext());

		// We should not instantiate BaseAboutFragment directly, only child classes.
		if (BaseApplication.debuggable && getClass().getSimpleName().equals("BaseAboutFragment"))
			throw new AssertionError("Instantiating BaseAboutFragment directly. Did you forget to create an about_fragment.xml?");
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The steps below call findPreference on build_id and changelog without null checks, so
		// the XML must define those keys.
		setPreferencesFromResource(R.xml.about_fragment, rootKey);
		final Activity activity = getActivity();
		Resources resources = getResources();

		// If the layout has an action bar, clicking it finishes the activity.
		View appbar = activity.findViewById(R.id.action_bar);
		// The action bar is optional in the layout; when present, tapping it closes the activity,
		// and a title view with R.id.title is expected beside it.
		if (appbar != null) {
			appbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			TextView title = (TextView) activity.findViewById(R.id.title);
			title.setText(R.string.about);
		}
		View separator = activity.findViewById(R.id.shadowline);
		if (separator != null) separator.setVisibility(View.GONE);

		boolean isEnglish = isEnglishLocale();

		appNameLowercase = getString(R.string.app_name).toLowerCase();
		PackageManager packageManager = activity.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
			// Joins versionCode, the lowercased app name and the build type with slashes. For
			// example, code 42, name "Clock" and type "release" give "42/clock/release", with "
			// DEBUG" appended in debuggable builds.
			versionString = packageInfo.versionCode + "/" + appNameLowercase + "/" + BuildConfigReader.BUILD_TYPE;

			if (BaseApplication.debuggable) versionString += " DEBUG";
			findPreference("build_id").setSummary(versionString);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final Preference changelogPref = findPreference("changelog");
		changelogPref.setTitle(getVersionString(activity));
		String[] changelog = resources.getStringArray(R.array.changelog);
		// With no built-in changelog, the item links to the help URL. If that URL has no '#', the
		// first word of versionName is added as an anchor, so versionName "1.4 beta" adds "#1.4".
		if (changelog.length == 0) {
			String url = getString(R.string.help_url);
			if (!url.isEmpty() && !url.contains("#")) url += "#" + packageInfo.versionName.split(" ")[0]; // include version number
			// The link is kept only for English locales with a non-empty URL; otherwise the whole
			// changelog item is removed.
			if (isEnglish && !TextUtils.isEmpty(url)) {
				changelogPref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				getPreferenceScreen().removePreference(changelogPref);
			}
		} else {
			// native change log defined in XML
			changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final AlertDialog dialog = buildChangelogDialog(activity).create();
					dialog.show();
					return false;
				}
			});
		}
		// Remove Permissions item on Nook and BlackBerry, for non-English locales, or if there's no asset.
		try {
			// Throwing reuses the catch block as the removal path, so Nook, BlackBerry, a
			// non-English locale or a missing asset all remove the item; the stream is opened only
			// to test that the asset exists.
			if (BaseApplication.isNook || BaseApplication.isBlackBerry || !isEnglish) throw new Exception();
			InputStream open = resources.getAssets().open("permissions.html");
			open.close();
		} catch (Exception e) {
			getPreferenceScreen().removePreference(findPreference("permissions"));
		}

		// Remove Copyrights item for non-English locales or if no asset.
		try {
			// Same existence test as for permissions, but only the locale and the asset decide
			// here.
			if (!isEnglish) throw new Exception();
			InputStream open = resources.getAssets().open("copyrights.html");
			open.close();
		} catch (Exception e) {
			// If the asset doesn't exist, delete the Copyrights link from the About dialog.
			getPreferenceScreen().removePreference(findPreference("copyrights"));
		}

		// Remove Facebook if empty
		PreferenceCategory contact = (PreferenceCategory) findPreference("contact");
		// The facebook item sits inside the contact category, so it is removed from that group
		// rather than from the screen.
		if (TextUtils.isEmpty(getString(R.string.facebook))) {
			Preference facebook = findPreference("facebook");
			if (facebook != null) {
				contact.removePreference(facebook);
			}
		}

		// Remove items individually hidden.
		PreferenceGroup screen = getPreferenceScreen();
		// Removal is recursive, so hidden keys are found inside nested categories too.
		for (String key : hiddenKeys) {
			screen.removePreferenceRecursively(key);
		}

		// Remove Open Source Licenses if not configured
		try {
			// A false flag throws on purpose so it shares the removal path with the case where the
			// licenses library is absent and Class.forName fails.
			if (!resources.getBoolean(R.bool.showOpenSourceLicenses)) throw new ClassNotFoundException();
			ossActivityClass = Class.forName("com.google.android.gms.oss.licenses.OssLicensesMenuActivity");
		} catch (ClassNotFoundException e) {
			getPreferenceScreen().removePreference(findPreference("oss_licenses"));
		}
	}

	/**
	 * Returns null when the changelog array is empty, so callers must check the result. Each entry
	 * becomes a bulleted line, and the dialog has a close button plus, for English locales with a
	 * help URL, a button that opens it.
	 */
	public static AlertDialog.Builder buildChangelogDialog(final Activity activity) {
		final String changelogUrl;  // URL of the online change log
		String[] changelog = activity.getResources().getStringArray(R.array.changelog);

		if (changelog.length > 0) {
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
			int start = 0;
			int indentPixels = activity.getResources().getDimensionPixelOffset(R.dimen.bullet_indent);
			for (CharSequence item : changelog) {
				spannableStringBuilder
						.append(item).append('\n');
				// Each entry with its newline gets its own BulletSpan from start to end. For
				// entries "A" and "BC", the spans cover [0,2) and [2,5).
				int end = spannableStringBuilder.length();
				spannableStringBuilder.setSpan(new BulletSpan(indentPixels), start, end, 0);
				start = end;
			}

			final TitledDialogBuilder builder = new TitledDialogBuilder(activity);
			builder.setTitleText(BaseAboutFragment.getVersionString(activity));
			builder.setMessage(spannableStringBuilder);
			// A null listener means this button only closes the dialog.
			builder.setNegativeButton(R.string.about, null);
			changelogUrl = activity.getString(R.string.help_url);
			if (isEnglishLocale() && !TextUtils.isEmpty(changelogUrl)) {
				builder.setNeutralButton(activity.getString(R.string.update_changelog),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(changelogUrl)));
							}
						});
			}
			return builder;
		} else {
			return null;
		}
	}

	/**
	 * Package name of the current home screen app.
	 */
	public static String getLauncherPackage(Context context) {
		// Resolves the activity that handles the HOME intent and returns its package.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.resolveActivity(context.getPackageManager()).getPackageName();
	}

	private static boolean isEnglishLocale() {
		// Detect device English locale
		boolean isEnglish;
		// Before API 24, only the default locale's language is checked; from API 24 on, any locale
		// in the user's list with language "en" counts.
		if (BaseApplication.sdkVersion < 24) {
			isEnglish = Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());
		} else {
			LocaleList locales = LocaleList.getDefault();
			isEnglish = false;
			// System-wide locale can be multiple, so we need to test all of them.
			for (int i = 0; i < locales.size(); i++) {
				if ("en".equals(locales.get(i).getLanguage())) {
					isEnglish = true;
					break;
				}
			}
		}
		return isEnglish;
	}

	/**
	 * Generate a String containing app version.
	 */
	@SuppressLint("StringFormatInvalid")
	public static String getVersionString(Context context) {
		// A non-empty version resource takes priority. Otherwise the first word of versionName is
		// used, so "3.1 beta" becomes "3.1"; if the lookup fails, version stays as the resource
		// value.
		String version = context.getString(R.string.version);
		if (version.isEmpty()) {
			// read version name from application package
			try {
				String fullVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				// keep only the first word of the version name
				String[] parts = fullVersion.split(" ");
				version = parts[0];
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getString(R.string.app_version_message, version);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		if (logSettings.enabled) Log.d(LOG_TAG, "Fragment.onPreferenceTreeClick");
		final Activity activity = getActivity();
		Intent intent = null;
		// Link keys only build an intent here; the shared block at the end starts it.
		if ("website".equals(preference.getKey())) {
			String
					base = getString(R.string.website);
			// The scheme is chosen by the ".app" suffix, then utm_source (the package name) and
			// utm_campaign=about are added as the query.
			if (base.endsWith(".app")) {
				// .app domains are reached over https
				base = "https://" + base;
			} else {
				base = "http://" + base;
			}
			String
					url = base + "?utm_source=" + getActivity().getPackageName() + "&utm_campaign=about";
			intent = new Intent(Intent.ACTION_VIEW)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setData(Uri.parse(url));
		} else if ("privacy_policy".equals(preference.getKey())) {
			String
					url = "http://company.example/privacy_policy.html";
			intent = new Intent(Intent.ACTION_VIEW)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setData(Uri.parse(url));
		} else if ("email".equals(preference.getKey())) {
			// The email carries the supportInfo text built in the last onStart, with the app name
			// plus " query" as subject.
			intent = LogSenderTask.EmailIntents.createEmailIntent(
					activity,
					getString(R.string.support_email_address),
					getString(R.string.appname) + " query",
					supportInfo
			);
		} else if ("permissions".equals(preference.getKey())) {
			intent = new Intent(activity, HtmlActivity.class)
					.putExtra("url", "file:///android_asset/permissions.html");
		} else if ("copyrights".equals(preference.getKey())) {
			intent = new Intent(activity, HtmlActivity.class)
					.putExtra("url", "file:///android_asset/copyrights.html");
		} else if ("oss_licenses".equals(preference.getKey()) && ossActivityClass != null) {
			intent = new Intent(activity, ossActivityClass);
		} else if (preference == loggingPref) {
			// Copies the checkbox's checked state into the shared logging config.
			logSettings.enabled = loggingPref.isChecked();
		} else if (preference == sendLogPref) {
			showPasswordDialog();
		}
		// Returns true only when an intent was tried; logging and send-log clicks return false, so
		// default preference handling still runs for them.
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app can handle the intent, so a toast with the item title is shown instead.
				BaseApplication.makeToast(activity, getString(R.string.msgCantOpen, preference.getTitle()), Toast.LENGTH_LONG).show();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume because a correct password in showPasswordDialog sets the flag
		// while this screen is showing.
		if (sendLogPref != null) sendLogPref.setTitle(prefs.getBoolean("sendlog_password_entered", false) ? R.string.send_log : R.string.send_bug_report);
	}

	@Override
	public void onStart() {
		super.onStart();
		BaseApplication.LoggingConfig settings = BaseAboutFragment.logSettings;
		if (settings.enabled) Log.d(LOG_TAG, "Fragment.onStart");

		// Starts the support block with a separator, a heading and versionString as set in
		// onCreatePreferences, e.g. "App version:\t\t42/clock/release".
		supportInfo = new StringBuilder("\n\n________________________\n")
				.append("SUPPORT INFORMATION\n")
				.append("App version:\t\t").append(versionString).append('\n');
		// Each detail below follows one pattern: skipped entirely if its key is hidden, otherwise
		// appended to supportInfo and shown as the item's summary if the item exists.
		if (!hiddenKeys.contains("os_version")) {
			String releaseNumber = Build.VERSION.RELEASE + " (SDK " + BaseApplication.sdkVersion + ")";
			supportInfo.append("OS version:\t\t").append(releaseNumber).append('\n');
			Preference prefOsVersion = findPreference("os_version");
			if (prefOsVersion != null)
				prefOsVersion.setSummary(releaseNumber);
		}
		if (!hiddenKeys.contains("device_name")) {
			supportInfo.append("Device:\t\t\t\t").append(Build.MODEL).append('\n');
			Preference prefDeviceName = findPreference("device_name");
			if (prefDeviceName != null)
				prefDeviceName.setSummary(Build.MODEL);
		}

		// The launcher lookup runs even when launcher_pkg is hidden.
		String launcherPackage = getLauncherPackage(getActivity());
		if (!hiddenKeys.contains("launcher_pkg")) {
			supportInfo.append("Launcher:\t\t\t").append(launcherPackage).append('\n');
			Preference prefLauncherPkg = findPreference("launcher_pkg");
			if (prefLauncherPkg != null)
				prefLauncherPkg.setSummary(launcherPackage);
		}

		if (!hiddenKeys.contains("heap")) {
			// maxMemory is in bytes and is integer-divided twice, so 268435456 becomes "256MB".
			String heap = Runtime.getRuntime().maxMemory() / 1024 / 1024 + "MB";
			supportInfo.append("VM heap:\t\t\t").append(heap).append('\n');
			Preference prefHeap = findPreference("heap");
			if (prefHeap != null)
				prefHeap.setSummary(heap);
		}

		if (!hiddenKeys.contains("system_tz_version")) {
			String systemTzVersion = TimeUtils.getTimeZoneDatabaseVersion();
			supportInfo.append("tz version:\t\t").append(systemTzVersion).append('\n');
			Preference prefSystemTzVersion = findPreference("system_tz_version");
			if (prefSystemTzVersion != null) prefSystemTzVersion.setSummary(systemTzVersion);
		}

		if (!hiddenKeys.contains("system_tz")) {
			String systemTZ = TimeZone.getDefault().getID();
			supportInfo.append("OS zone:\t\t\t").append(systemTZ).append('\n');
			Preference prefSystemTZ = findPreference("system_tz");
			if (prefSystemTZ != null) prefSystemTZ.setSummary(systemTZ);
		}
		if (!hiddenKeys.contains("cpu")) {
			supportInfo.append("CPU:\t\t\t\t").append(Build.CPU_ABI).append('\n');
			Preference prefCpu = findPreference("cpu");
			if (prefCpu != null) prefCpu.setSummary(Build.CPU_ABI);
		}
		// The package name is shown on screen but is not added to supportInfo.
		if (!hiddenKeys.contains("package_name")) {
			Preference prefPackage = findPreference("package_name");
			if (prefPackage != null)
				prefPackage.setSummary(getActivity().getPackageName());
		}
		// On ARC devices, sendLogPref and loggingPref stay null, so the logging and send-log
		// branches in onPreferenceTreeClick never match.
		if (!BaseApplication.isArcDevice) {
			sendLogPref = findPreference("send_log");
			loggingPref = (CheckBoxPreference) findPreference("enable_logging");
			if (loggingPref != null) loggingPref.setChecked(settings.enabled);
		}
	}


	/**
	 * Show password dialog and then send log if correct input.
	 */
	protected void showPasswordDialog() {
		final Activity activity = getActivity();
		// Debuggable builds, and users who have already entered the password, send straight away
		// without the dialog.
		if (BaseApplication.debuggable || prefs.getBoolean("sendlog_password_entered", false)) {
			sendLog();
		} else {
			final View dialogView = LayoutInflater.from(activity).inflate(R.layout.password_dialog, null);

			TitledDialogBuilder builder = new TitledDialogBuilder(activity);
			builder.setView(dialogView);
			builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText editPassword = (EditText) dialogView.findViewById(R.id.password);
					String enteredPassword = editPassword.getText().toString();
					String storedPassword = getString(R.string.support_password);
					// Spaces are stripped from the input before comparing, so "ab cd" matches a
					// stored "abcd".
					if (enteredPassword.replace(" ", "").equals(storedPassword)) {
						sendLog();
						dialog.dismiss();
						// The flag is saved only after a correct entry, so later sends skip the
						// dialog and onResume shows the send_log title.
						prefs.edit().putBoolean("sendlog_password_entered", true).apply();
					} else {
						Toast toast = BaseApplication.makeToastFromResource(activity, R.string.bad_password, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 30);
						toast.show();
					}
					// Focus returns to the field after a wrong entry so the user can retype.
					editPassword.requestFocus();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

}
