package name.raltelio.common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * Base class responsible for maintaining the application's instance and configuring OS-specific flags, logging configuration, and global storage preferences.
 */
public class BaseApplication extends Application {

	/** We're an emulator if our product name string starts with or ends with "sdk" or ends with "x86". */
	public static final boolean isEmulator = Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.endsWith("sdk") || Build.PRODUCT.endsWith("x86");

	/** NOOK devices have model name strings starting with "NOOK", "BNRV" or "BNTV". */
	public static final boolean isNook = Build.MODEL.startsWith("NOOK") || Build.MODEL.startsWith("BNRV") || Build.MODEL.startsWith("BNTV");
	/** NOOK devices on API 14 or later. */
	public static final boolean isNookHoneycombPlus = isNook && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/** Amazon devices have Build.MANUFACTURER set to "Amazon". */
	public static final boolean isAmazon = Build.MANUFACTURER.equals("Amazon");
	/** Amazon devices on API 14 or later. */
	public static final boolean isAmazonHoneycombPlus = isAmazon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/**
	 * Amazon devices on API 17 (JELLY_BEAN_MR1) or later.
	 */
	public static final boolean isAmazonIcsPlus = isAmazon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

	/** BlackBerry devices have Build.PRODUCT constants beginning with "BlackBerry". */
	public static final boolean isBlackBerry = Build.PRODUCT.startsWith("BlackBerry");
	/** Google Glass devices have Build.PRODUCT constants beginning with "glass". */
	public static final boolean isGlass = Build.PRODUCT.startsWith("glass");

	/**
	 * Set in onCreate if the device is an Android ARC device.
	 */
    public static boolean isArcDevice = false;

	/**
	 * Set in onCreate. They are false or zero until then, and versionCode and previousVersion also
	 * stay unset if the package lookup fails.
	 */
	public static boolean debuggable;
	public static int versionCode;
	public static int previousVersion;
	public static long firstRunTime;

	/**
	 * Set to this application at the start of onCreate and null before that.
	 */
	public static Context instance;

	public static class LoggingConfig {
        public boolean enabled;
    }

	/** The build's debug flag, as BuildConfigReader reads it. */
	public static final boolean DEBUG = BuildConfigReader.DEBUG;

	/** Logging switch shared across the library. */
	public static final LoggingConfig loggingConfig = new LoggingConfig();

	@Deprecated
	public static final int sdkVersion = Build.VERSION.SDK_INT;

	/** Prior to Nougat, the way to allow other applications to load your application's preferences was to make them world-readable. */
	@SuppressLint("WorldReadableFiles")
	public static int preferencesMode = (sdkVersion>=Build.VERSION_CODES.N) ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE;

	/**
	 * Created in onCreate and null before then.
	 */
	protected PrefsWrapper preferences;

	/**
	 * @param context A non-null context from which to read the application's class name.
	 * @return The application context cast to the application's class; on a missing class, the application context cast to BaseApplication.
	 */
	public static BaseApplication getInstance(Context context) {

		BaseApplication instance;
		try {
			final String className = context.getApplicationInfo().className;
			Context appContext = context.getApplicationContext();
			// Class.cast throws ClassCastException when the application context isn't an instance
			// of the manifest's application class.
			instance = (BaseApplication) Class.forName(className).cast(appContext);
		}
		catch (ClassNotFoundException e) {
			// This cast still throws if the application context isn't a BaseApplication.
			instance = (BaseApplication) context.getApplicationContext();
		}
		return instance;
	}

	
	public static SharedPreferences getPreferences(Context c) {
		String name = getPreferencesName(c);
		return c.getSharedPreferences(name, preferencesMode);
	}
	/**
	 * The package name followed by "_preferences", the same file name Android uses for default
	 * preferences.
	 */
	public static String getPreferencesName(Context c) {return c.getPackageName() + "_preferences";}

	private boolean isDebuggable() {
		ApplicationInfo info = getApplicationInfo();
		return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0);
	}
	
	/** Runs on a background thread from onCreate. */
	private void prepareStorage() {
		new FileOperations(this, null).writeFile(LogSenderTask.EmailIntents.getLogPath(this), "");
	}

	public static Toast makeToastFromResource(Context context, int resourceId, int duration) {
		return BaseApplication.makeToast(context, context.getResources().getText(resourceId), duration);
	}

	public static Toast makeToast(Context context, CharSequence text, int duration) {
		// Goes through the application object so that a subclass override of makeToastInstance
		// applies to every caller.
		BaseApplication baseApp = BaseApplication.getInstance(context);
		return baseApp.makeToastInstance(text, duration);
	}

	/**
	 * Subclasses override this to change how every toast in the app is built.
	 */
	protected Toast makeToastInstance(CharSequence text, int duration) {
		return Toast.makeText(this, text, duration);
	}
	
	public String[] getLocaleEntries() {
		return getResources().getStringArray(ResourceIds.localeArrayId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must be set before the logging flag is read below, because it is that flag's default.
		BaseApplication.debuggable = isDebuggable();

		final PackageManager packageManager = getPackageManager();

		isArcDevice = packageManager.hasSystemFeature("org.chromium.arc.device_management");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			final int uiModeFlags = getResources().getConfiguration().uiMode & 6;
		}

		preferences = new PrefsWrapper(BaseApplication.this);

		// Locks this application while the logging flag, version and first-run values are read and
		// staged.
		synchronized (BaseApplication.this) {

			// Load the static logging configuration value.
			loggingConfig.enabled = preferences.getBoolean("enable_logging", BaseApplication.debuggable);
			if (loggingConfig.enabled)
				Log.d("BaseApp", "onCreate");

			SharedPreferences.Editor editor = preferences.edit();
			try {
				versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
				// Zero means no version has been stored yet, which is treated as a first run.
				previousVersion = preferences.getInt( "previous_app_version", 0);

				// A same or lower stored version calls neither hook.
				if (previousVersion == 0) {
					onFirstRun();
				} else if (previousVersion < versionCode) {
					onVersionUpgrade(previousVersion, versionCode);
				}
				// Staged after the hooks, so they still see the old stored value. Nothing is
				// written until apply below.
				editor.putInt("previous_app_version", versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				// On failure no version is stored, so the next launch runs the same check again.
				e.printStackTrace();
			}

			firstRunTime = preferences.getLong("first_run", 0);
			// On the app's first run, no time has been stored yet.
			if (firstRunTime == 0) {
				// Stores the time and keeps it in firstRunTime, so later launches read back this
				// same value.
				editor.putLong("first_run", firstRunTime = System.currentTimeMillis());
			}
			// apply writes asynchronously and commits the version and first-run edits together.
			editor.apply();
		}
		
		// Runs after the preference work, and its file I/O doesn't block onCreate.
		new Thread(this::prepareStorage).start();
	}
	

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Override to take first-run actions before setting first run time.
	 */
	protected void onFirstRun() {}
	/**
	 * Called only when the stored version is non-zero and lower than the current versionCode.
	 */
	protected void onVersionUpgrade(int previous, int current) {}
}
