package name.raltelio.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public abstract class VersionedDisplay {
	
	static private final String TAG = "VersionedDisplay";
	static private final boolean DOLOG = false;
	
	/**
	 * Froyo and later read rotation from Display.getRotation; older levels derive it from
	 * getOrientation.
	 */
	static public VersionedDisplay getInstance(Context context) {
		VersionedDisplay result = null;
    	if (BaseApplication.sdkVersion >= Build.VERSION_CODES.FROYO)
			result = new FroyoDisplay(context);
    	else
    		result = new CupcakeDisplay(context);
    	return result;
 	}
	
	protected Display myDisplay;

	public int getWidth() {
		return myDisplay.getWidth();
	}
	
	public int getHeight() {
		return myDisplay.getHeight();
	}
	
	public void getMetrics(DisplayMetrics outMetrics) {
		myDisplay.getMetrics(outMetrics);
	}
	
	public int getDiagonal() {
		// Diagonal in pixels, truncated toward zero: 480x800 gives 932.9, returned as 932.
		return (int)Math.hypot(myDisplay.getWidth(), myDisplay.getHeight());
	}

	private static class CupcakeDisplay extends VersionedDisplay {
		
		private CupcakeDisplay(Context context) {
			myDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		
		public int getRotation() {
			return myDisplay.getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Surface.ROTATION_90 : Surface.ROTATION_0;
		};
		
        public int getBitmapDensity(Bitmap bmp) {
			// report the default Canvas density rather than the bitmap's own
			return DisplayMetrics.DENSITY_DEFAULT;            
        }

	}

	private static class FroyoDisplay extends CupcakeDisplay {
		
		private FroyoDisplay(Context context) {
			// Display lookup is shared with the Cupcake constructor; only the overridden methods
			// differ.
			super(context);
		}
		
		public int getRotation() {
			return  myDisplay.getRotation();
		}
		
        public int getBitmapDensity(Bitmap bmp) {
            return 160;
        }
	}
	
	/**
	 * 
	 * @return A Surface.ROTATION_* constant
	 */
	abstract public int getRotation();
	
	/**
	 * 
	 * @return the rotation in degrees: 0, 90, 180, or 270
	 */
	final public int getRotationDegrees() {
		// Any value other than ROTATION_90, 180 or 270 maps to 0, including ROTATION_0 and
		// unrecognised values.
		int result = 0;
		switch (getRotation()) {
		case Surface.ROTATION_90:
			result = 90;
			break;
		case Surface.ROTATION_180:
			result = 180;
			break;
		case Surface.ROTATION_270:
			result = 270;
			break;
		}
		return result;
	}
		
    /**
     * Determine the density to report to the rendering context
     * so that the bitmap gets drawn correctly.
     * @param bmp the bitmap in question
     * @return the density (dpi) of the bitmap, as reported to the canvas
     */
	abstract public int getBitmapDensity(Bitmap bmp);
	
}
