/*
 * Extends the platform Notification so callers can set a full-screen intent on any API level, with
 * getInstance picking the subclass by BaseApplication.sdkVersion. The constructor is private, so
 * only the nested classes can subclass this one.
 */
package name.raltelio.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;

public abstract class VersionedNotification extends Notification {
	
	static private final String TAG = "VersionedNotification";
	static private final boolean DOLOG = false;

	static public VersionedNotification getInstance(int icon, CharSequence tickerText, long when) {
		VersionedNotification result = null;
    	if (BaseApplication.sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
			result = new GingerbreadNotification(icon, tickerText, when);
    	else
    		result = new CupcakeNotification(icon, tickerText, when);
    	return result;
 	}
	
	private VersionedNotification(int icon, CharSequence tickerText, long when) {
		super(icon, tickerText, when);
	}

	public abstract void setFullScreenIntent(PendingIntent intent) ;

	private static class GingerbreadNotification extends CupcakeNotification {
		
		public GingerbreadNotification(int icon, CharSequence tickerText, long when) {
			super(icon, tickerText, when);
		}
		
		/**
		 * Writes the inherited public Notification field directly.
		 */
		public void setFullScreenIntent(PendingIntent intent) {
			fullScreenIntent = intent;
		}
	}

	private static class CupcakeNotification extends VersionedNotification {
		
		public CupcakeNotification(int icon, CharSequence tickerText, long when) {
			super(icon, tickerText, when);
		}
		
		/**
		 * Below GINGERBREAD the intent is dropped, so callers can call this without checking the
		 * API level themselves.
		 */
		public void setFullScreenIntent(PendingIntent intent) {
			// do nothing!
		}
	}
}
