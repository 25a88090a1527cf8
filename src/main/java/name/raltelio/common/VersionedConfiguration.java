/*
 * Copies the device configuration's orientation, touchscreen and screenLayout into plain public
 * ints, choosing a subclass from BaseApplication.sdkVersion in getInstance. The values are read
 * once in the constructor, so after a configuration change callers need a new getInstance call.
 */
package name.raltelio.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public abstract class VersionedConfiguration {
	
	static public VersionedConfiguration getInstance(Context context) {
		VersionedConfiguration result = null;
    	if (BaseApplication.sdkVersion >= Build.VERSION_CODES.DONUT)
			result = new DonutConfiguration(context);
    	else
    		result = new CupcakeConfiguration(context);
    	return result;
 	}
	
	protected Configuration myConfiguration;

	public int orientation;
	public int touchscreen;
	public int screenLayout;

	private static class CupcakeConfiguration extends VersionedConfiguration {
				
		private CupcakeConfiguration(Context context) {
			myConfiguration = context.getResources().getConfiguration();
			this.orientation = myConfiguration.orientation;
			this.screenLayout = Configuration.SCREENLAYOUT_LONG_NO | Configuration.SCREENLAYOUT_SIZE_NORMAL; // for Cupcake, assume a normal, not long, screen
			this.touchscreen = myConfiguration.touchscreen;
		}
	}

	private static class DonutConfiguration extends CupcakeConfiguration {
				
		private DonutConfiguration(Context context) {
			super(context);
			// The superclass constructor runs first and sets a fixed layout, so on DONUT and later
			// this line replaces it with the real screenLayout.
			this.screenLayout = myConfiguration.screenLayout;
		}
	}

}
