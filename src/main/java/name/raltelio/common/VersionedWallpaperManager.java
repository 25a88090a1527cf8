/*
 * Gives one wallpaper API across API levels. The static helpers handle special devices (Nook,
 * Amazon) and fall back when the manager fails. getInstance checks ICS before ECLAIR_MR1, because
 * any ICS device also meets the ECLAIR_MR1 test. Each subclass refines the size queries, and
 * getSize turns them into a size whose width is at least its height.
 */
package name.raltelio.common;

import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

public abstract class VersionedWallpaperManager {
	
	private static final boolean DOLOG = false;
	private static final String TAG = "VersionedWallpaperManager";

	public static VersionedWallpaperManager getInstance(Context context) {
		VersionedWallpaperManager result;
		if (BaseApplication.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			result = new ICSWallpaperManager(context);
		}
		else if (BaseApplication.sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
			result = new EclairWallpaperManager(context);
		}
		else {
			result = new CupcakeWallpaperManager(context);
		}
		return result;
	}

	/**
	 * Nook is always reported as supported and Amazon never. Otherwise, support needs both an
	 * activity that resolves the live wallpaper chooser action and a non-null WallpaperManager
	 * from a reflective getInstance call. Any exception from the reflective call gives false.
	 */
	public static boolean supportsLiveWallpaper(Context context) {
		boolean result;
		if (BaseApplication.isNook) {
			result = true;
		}
		else if (BaseApplication.isAmazon) {
			result = false;
		}
		else {
			Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
	        ComponentName cn = intent.resolveActivity(context.getPackageManager());
	        result = cn != null;
	        if (result) {
	        	try {
					Class<?> wpmc = Class.forName("android.app.WallpaperManager");
					Method wpmcMeth = wpmc.getDeclaredMethod("getInstance", new Class[]{Context.class});
					java.lang.Object wpmInstance = wpmcMeth.invoke(null, new Object[] {context});
					result = wpmInstance != null;
	        	} 
	        	catch (Exception ex) {
	        		result = false;
	        	}
	        }
		}
		return result;
	}
	
	public static Intent getChooserIntent() {
		Intent intent = new Intent();
		if (BaseApplication.isNook)
			intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
		else
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		return intent;
	}
	
	/**
	 * If getInstance or getSize throws, it falls back to the context's desired minimum size,
	 * without the width adjustment that getSize applies.
	 */
	public static Point getSize(Context context) {
		Point result;
		try {
			VersionedWallpaperManager wpm = getInstance(context);
			result = wpm.getSize();
		}
		catch(Exception ex) {
			result = new Point(context.getWallpaperDesiredMinimumWidth(), context.getWallpaperDesiredMinimumHeight());
		}
		return result;
	}
	
	protected Context appContext;
	
	public abstract int getDesiredMinimumWidth();
	
	public abstract int getDesiredMinimumHeight();

	/**
	 * A non-positive dimension replaces both values with the larger display side. Then the width
	 * is raised to the height if smaller, for example 0x0 on a 480x800 display gives 800x800,
	 * 480x800 gives 800x800, and 960x800 is unchanged.
	 */
	public Point getSize() {
		Point result = new Point(getDesiredMinimumWidth(), getDesiredMinimumHeight());
		if (result.x <= 0 || result.y <= 0) {
			DisplayMetrics metr = appContext.getResources().getDisplayMetrics();
			result.x = Math.max(metr.widthPixels, metr.heightPixels);
			result.y = Math.max(metr.widthPixels, metr.heightPixels);
		}
		if (result.x < result.y)
			result.x = result.y;
		return result;
	}
	
	/**
	 * Returns "" when no live wallpaper information is available; only the Eclair subclass returns
	 * real names.
	 */
	public String getPackageName() {
		return "";
	}

	public String getServiceName() {
		return "";
	}

	/**
	 * Does nothing here; only the Eclair and later managers forward the command.
	 */
	public void sendWallpaperCommand(IBinder windowToken, java.lang.String action, int x, int y, int z, Bundle extras) {
	};

	private static class CupcakeWallpaperManager extends VersionedWallpaperManager {
		
		private CupcakeWallpaperManager(Context context) {
			appContext = context.getApplicationContext();
		}

		public int getDesiredMinimumWidth() {
			return appContext.getWallpaperDesiredMinimumWidth();
		};
		
		public int getDesiredMinimumHeight() {
			return appContext.getWallpaperDesiredMinimumHeight();
		};
	}

	@TargetApi(7)
	private static class EclairWallpaperManager extends CupcakeWallpaperManager {
		
		protected WallpaperManager myWallpaperManager;
		
		private EclairWallpaperManager(Context context) {
			super(context);
			myWallpaperManager = WallpaperManager.getInstance(context);
		}
		
		public int getDesiredMinimumWidth() {
			return myWallpaperManager.getDesiredMinimumWidth();
		}

		public int getDesiredMinimumHeight() {
			return myWallpaperManager.getDesiredMinimumHeight();
		}

		protected WallpaperInfo info = null;
		
		public String getPackageName() {
			// Info is fetched lazily and, once non-null, kept for this object's lifetime, so later
			// wallpaper changes are not seen by this instance; a null result is fetched again on
			// each call.
			if (info == null && myWallpaperManager != null) {
				info = myWallpaperManager.getWallpaperInfo();
			}
			return info == null ? "" : info.getPackageName();
		}

		public String getServiceName() {
			if (info == null && myWallpaperManager != null) {
				info = myWallpaperManager.getWallpaperInfo();
			}
			return info == null ? "" : info.getServiceName();
		}

		public void sendWallpaperCommand(IBinder windowToken, java.lang.String action, int x, int y, int z, Bundle extras) {
			myWallpaperManager.sendWallpaperCommand(windowToken, action, x, y, z, extras);
		};

	}

	@TargetApi(14)
	private static class ICSWallpaperManager extends EclairWallpaperManager {
		
		private ICSWallpaperManager(Context context) {
			super(context);
		}

		private Canvas sizeTestCanvas = null;
		
		/**
		 * The canvas is created on first use and reused by both dimension queries. It caps the
		 * desired size at the largest bitmap a Canvas reports it can draw.
		 */
		public int getDesiredMinimumWidth() {
			if (sizeTestCanvas == null) {
				sizeTestCanvas = new Canvas();
			}
			return Math.min(super.getDesiredMinimumWidth(), sizeTestCanvas.getMaximumBitmapWidth());
		}

		public int getDesiredMinimumHeight() {
			if (sizeTestCanvas == null) {
				sizeTestCanvas = new Canvas();
			}
			return Math.min(super.getDesiredMinimumHeight(), sizeTestCanvas.getMaximumBitmapHeight());
		}
}
}
