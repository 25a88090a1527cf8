/*
 * Reports a widget's current size from its AppWidgetManager options, falling back to DEFAULT_SIZE
 * for each side that is unset or when the options cannot be read. The options method is found by
 * reflection once at class load, and getWidgetSize picks width and height bounds by the current
 * screen orientation.
 */
package name.raltelio.common;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fetch the current dimensions for the given widget ID.
 */
public class WidgetSizes {

	public static int DEFAULT_SIZE = 240;
	/**
	 * Stays null where AppWidgetManager lacks getAppWidgetOptions, which makes every call return
	 * DEFAULT_SIZE on both sides.
	 */
	private static Method getAppWidgetOptionsMethod;
	private static final BaseApplication.LoggingConfig logConfig = BaseApplication.loggingConfig;
	
	static { try { getAppWidgetOptionsMethod = AppWidgetManager.class.getMethod("getAppWidgetOptions", Integer.TYPE); } catch (NoSuchMethodException x) {} }
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Point getWidgetSize(final Context context, final AppWidgetManager awm, final int appWidgetId) {
		Configuration config = context.getResources().getConfiguration();
		Point p = new Point(DEFAULT_SIZE, DEFAULT_SIZE);
		if(getAppWidgetOptionsMethod==null) {
			Log.w("WidgetSize", "no AWM options");
			return p;
		}
		try {
			Bundle options = (Bundle) getAppWidgetOptionsMethod.invoke(awm, appWidgetId);
			// Landscape reads maximum width and minimum height; portrait reads minimum width and
			// maximum height.
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				p.x = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
				p.y = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			} else {
				p.x = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
				p.y = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			}
			// unset options are zero
			if (p.x <= 0) {
				p.x = DEFAULT_SIZE;
			}
			if (p.y <= 0) {
				p.y = DEFAULT_SIZE;
			}
			if (logConfig.enabled) Log.v("WidgetSize", "getSize returning " + p);
			return p;
		} catch (InvocationTargetException e) {
			Log.e("WidgetSize", "unexpected " + e);
			return p;
		} catch (IllegalAccessException e) {
			Log.e("WidgetSize", "unexpected " + e);
			return p;
		}
	}
}
