package com.garvatec.android.license;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.RotatedImageView;
import name.raltelio.common.SharedPreferencesCompat;
import name.raltelio.common.SizedRelativeLayout;
import name.raltelio.common.Utility;
import name.raltelio.common.VersionedDisplay;
import name.raltelio.common.WrapPackageManager;

/**
 * A square clock view that can rotate its face, hands and sun pointer to follow the orientation
 * sensor in compass mode.
 */
public class GarvaTec extends RelativeLayout implements SensorEventListener
{
	/**
	 * Static, and overwritten by each constructor with the runtime class's simple name.
	 */
	private static String TAG;
	private static final boolean DOLOG = false;
	
	private Activity activity;

	public ClockSpecs specs = null;
	public ClockGraphics graphics = null;

	private RotatedImageView faceView;
	private RotatedImageView handsView;
	private RotatedImageView sunPointerView;
	private ImageView compassRimView;
	public TextView loadingView;

	public SizedRelativeLayout.SizeChangeListener sizeChangeListener = null;

	private SharedPreferences settings; // the preferences for this app

	/** The clock face bitmap. */
	private Bitmap face = null;
	/** The sun pointer bitmap. */
	private Bitmap sun = null;
	/** The clock hands bitmap. */
	private Bitmap hands = null;

	/** Eases the clock given in msg.obj back to a zero heading. */
	public static Handler rotateClockHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final GarvaTec theClock = (GarvaTec) msg.obj;
			// Each pass moves the heading 10% toward 0 and reschedules itself 20 ms later. When
			// this test fails, the heading snaps to exactly 0 and the chain ends.
			if (Math.abs(theClock.smoothedValue + 360f) % 360f > 0.1) {
	  			theClock.applyCompassValue(0f);
	  			Message nextMessage = Message.obtain();
	  			nextMessage.obj = theClock;
	  			sendMessageDelayed(nextMessage, 20);
			}
			else {
				theClock.setHeading(0f);
			}
		}
	};

	// sensor-related data
	private static final float SMOOTHING_FACTOR = 0.1f;
	/**
	 * Each reading is blended as 0.9 * old + 0.1 * new. For example, old 0 and reading 90 give 9.
	 */
	private static final float INVERSE_FACTOR   = 1 - SMOOTHING_FACTOR;
	private static final int SENSOR_DELAY       = SensorManager.SENSOR_DELAY_FASTEST;
	
	/** The value for the smoothed rotation of the clock. */
	private float smoothedValue = 0.0f;

	/** Configuration orientation, recorded on resume. */
	public int orientation;

	/** Whether the compass value is in process. */
	private boolean compassWorking = false;
	
	private SensorManager sensorManager = null;
	private Sensor magSensor = null;

	/** current screen rotation (0, 90, 180, 270) */
	public int screenRotation = 0;
	/** diameter of this layout */
	private int diameter = 0;

	public GarvaTec(final Context context) {
		super(context);
		TAG = getClass().getSimpleName();
		init(context);
	}

	public GarvaTec(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		TAG = getClass().getSimpleName();
		init(context);
	}

	public GarvaTec(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		TAG = getClass().getSimpleName();
		init(context);
	}

	private void init(final Context context)
	{
		// The context must be an Activity; any other context throws ClassCastException here.
		activity = (Activity) getContext();
		final LayoutInflater inflater = activity.getLayoutInflater();
		inflater.inflate(R.layout.daylight_clock, this, true);
		faceView = (RotatedImageView) findViewById(R.id.clock_face);
		handsView = (RotatedImageView) findViewById(R.id.clock_hands);
		sunPointerView = (RotatedImageView) findViewById(R.id.sun_pointer);
		compassRimView = (ImageView) findViewById(R.id.compass_rim);
		loadingView = (TextView) findViewById(R.id.clock_loading);

		settings = TerraTimeApp.getSharedPrefs(activity);

		// get the sensor manager if there is a compass
		if (WrapPackageManager.hasSystemFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS)) {
			// Stays null without a compass feature, so every sensor call below checks for null
			// first.
			sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		}

		// create a new specs with default size
		specs = new ClockSpecs(activity, 0);
		specs.setCalendar(TerraTimeApp.getDisplayedDate());
	}

	/**
	 * Respond to a resizing of the component.
	 */
	@Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// update layout parameters
		if (w < h) {
			diameter = w;
			this.getLayoutParams().height = w;
		}
		else {
			diameter = h;
			this.getLayoutParams().width = h;
		}

		// if the size really has changed, rebuild face.
		if (diameter != specs.size) {
			// recreate the clock specs
			specs = new ClockSpecs(activity, diameter);
			specs.setCalendar(TerraTimeApp.getDisplayedDate());
			setRotateCenter(faceView);
			setRotateCenter(handsView);
			setRotateCenter(sunPointerView);
			// recreate the graphics
			graphics = new ClockGraphics(activity, specs);
			// Without a location, only the rim is shown and no hands are drawn.
			if (specs.hasLocation()) {
				applyCompassMode();
			}
			else {
				clearFace();
				clearHands();
			}
			
			// notify the listener
			if (sizeChangeListener != null) {
				sizeChangeListener.onSizeChanged(w, h, oldw, oldh);
			}
		}
	}

	/**
	 * Sets the rotate center of the view to the clock center.
	 * @param viewToCenter 
	 */
	public void setRotateCenter(final RotatedImageView viewToCenter) {
		viewToCenter.cX = specs.cX;
		viewToCenter.cY = specs.cY;
	}

	/**
	 * Events for Android life cycle
	 */
	public void onResume() {
		orientation = activity.getResources().getConfiguration().orientation;
		// Size 0 means no layout has happened yet. onSizeChanged will build everything once a size
		// is known.
		if (specs.size > 0) {
			if (specs.hasLocation()) {
				specs.loadSettings(activity);
				specs.setCalendar(TerraTimeApp.getDisplayedDate());
				applyCompassMode();
			}
			else {
				clearFace();
				clearHands();
			}
		}
	}

	public void onPause() {
		// The orientation lock and sensor listener are set only in compass mode, so only then are
		// they undone.
		if (getCompassMode()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (sensorManager != null) sensorManager.unregisterListener(this);
		}
	}

	public void onDestroy() {
		// Each view drops its bitmap before that bitmap is recycled, so no view is left drawing a
		// recycled bitmap.
		faceView.setImageBitmap(null);
		face = Utility.recycle(face);
		handsView.setImageBitmap(null);
		hands = Utility.recycle(hands);
		sunPointerView.setImageBitmap(null);
		sun = Utility.recycle(sun);
		compassRimView.setImageBitmap(null);
	}

	/**
	 * Removes the hands from the view and recycles the bitmap.
	 */
	public void clearHands() {
		handsView.setImageBitmap(null);
		hands = Utility.recycle(hands);
	}

	/**
	 * Create an AsyncTask to update the hands.
	 * Schedules onProgressUpdate to show the result.
	 */
	public void updateHands() {
		// Create a new UpdateHandsTask and execute it.
		// This will invoke its doInBackground method.
		// onProgressUpdate will be called in GUI thread with the bitmaps.
		if (specs != null) new UpdateHandsTask(activity).execute();
	}

	/**
	 * Removes the clock image from the view and recycles the bitmap.
	 */
	public void clearFace() {
		loadingView.setText(null);
		compassRimView.setImageBitmap(null);
		sunPointerView.setImageBitmap(null);
		sun = Utility.recycle(sun);
		faceView.setImageResource(R.drawable.rim_343);
		face = Utility.recycle(face);
		invalidate();
	}

	/**
	 * Create an AsyncTask to generate a ClockFace.
	 * Schedules onPostExecute to save the bitmap.
	 */
	public void updateFace() {
		// A face can be drawn only when specs, location and calendar all exist; otherwise only the
		// rim is shown.
		if (specs != null && specs.getLocation() != null && specs.getCalendar() != null) {
			// Create a new UpdateFaceTask and execute it.
			// This will invoke its doInBackground method.
			// onPostExecute will be called in GUI thread when done.
			// Using an inner class allows access to graphics data elements.
			new UpdateFaceTask(activity).execute();
		}
		else {
			clearFace();
		}

		if (getCompassMode()) {
			// Stops any easing-back chain so it cannot fight the live compass heading.
			rotateClockHandler.removeMessages(0);
			setHeading(smoothedValue);
		    compassRimView.setImageResource(R.drawable.rim_343);
		    compassRimView.setVisibility(View.VISIBLE);
	    	compassWorking = false;
		    updateHands();
		}
		else {
			// Starts the rotateClockHandler chain, which eases the heading back to 0. what = 0
			// matches the removeMessages(0) call above.
			Message nextMessage = Message.obtain(rotateClockHandler);
			nextMessage.obj = this;
			nextMessage.what = 0;
			nextMessage.sendToTarget();
		    compassRimView.setImageBitmap(null);
		    compassRimView.setVisibility(View.INVISIBLE);
		}

		faceView.invalidate();
	}

	/**
	 * Inner class that updates the ClockFace
	 * in a worker thread, thereby yielding
	 * a more responsive UI.
	 */
	private class UpdateFaceTask extends Utility.ParallelTask<Void, Void, Bitmap>
	{
		public UpdateFaceTask(final Activity arg0) {
			super(arg0);
		}

		@Override
		protected Bitmap doInBackground(final Void...params)
		{
			// graphics is null until the first real size. A null result clears the face in
			// onPostExecute.
			return graphics == null ? null : graphics.drawFace();
		}

		@Override
		protected void onPreExecute() {
			if (getCompassMode()) compassWorking = true;
		}

		@Override
		protected void onPostExecute(final Bitmap newFace)
		{
			// Results are dropped while the activity is finishing. The old face is recycled only
			// after the view holds the new one.
			if (activity == null || !activity.isFinishing())
			{
				if (newFace == null) {
					clearFace();
				}
				else {
					faceView.setImageBitmap(newFace);
				}
				faceView.invalidate();
				Utility.recycle(face);
				face = newFace;
			}
		}
	}

	/**
	 * Draws the hands, or the moon and sun pointers in compass mode,
	 * in a worker thread.
	 */
	private class UpdateHandsTask extends Utility.ParallelTask<Void, Bitmap, Void>
	{
		public UpdateHandsTask(final Activity arg0) {
			super(arg0);
		}

		@Override
		protected Void doInBackground(final Void...params)
		{
			System.gc();
			if (graphics != null) {
				if (getCompassMode()) {
					// Compass mode draws two full-size ARGB_8888 bitmaps. The moon is published
					// first, so it lands in handsView and the sun in sunPointerView.
					Bitmap sun  = Bitmap.createBitmap(specs.size, specs.size, Bitmap.Config.ARGB_8888);
					Canvas sunCanvas  = new Canvas(sun);
					graphics.drawPointer(sunCanvas, 0);
					Bitmap moon = Bitmap.createBitmap(specs.size, specs.size, Bitmap.Config.ARGB_8888);
					Canvas moonCanvas = new Canvas(moon);
					graphics.drawPointer(moonCanvas, 1);
					publishProgress(moon, sun);
				}
				else {
					// on running out of memory, retry at a smaller scale
					int scale = 1;
					Bitmap newHands = null;
					// Tries scale 1, then 2. Once scale reaches 4 the loop stops with no bitmap.
					// For example, size 600 tries 600x600 and then 300x300.
					while (newHands == null && scale < 4) {
						try {
							newHands = Bitmap.createBitmap(specs.size / scale, specs.size / scale, Bitmap.Config.ARGB_4444);
						}
						catch (OutOfMemoryError e) {
							scale *= 2;
							Log.w(TAG, "OOM in UpdateHandsTask; dropping back to scale of " + scale);
						}
					}
					if (newHands != null) {
						final Canvas bitmapCanvas = new Canvas(newHands);
						// Shrinking the canvas lets drawHands use full-size coordinates on a
						// reduced bitmap. The density is set to 160 divided by scale, so scale 2
						// gives 80.
						bitmapCanvas.scale(1f / scale, 1f / scale);
						graphics.drawHands(bitmapCanvas);
						Utility.setDensity(newHands, DisplayMetrics.DENSITY_DEFAULT / scale);
						publishProgress(newHands);
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final Bitmap... bitmaps) {
			if (activity == null || !activity.isFinishing()) {
				// One bitmap means the hands. A second bitmap goes to the sun pointer. Each old
				// bitmap is recycled only after its view holds the replacement.
				if (bitmaps.length > 0) {
					handsView.setImageBitmap(bitmaps[0]);
					Utility.recycle(hands);
					hands = bitmaps[0];
					if (bitmaps.length > 1) {
						sunPointerView.setImageBitmap(bitmaps[1]);
						Utility.recycle(sun);
						sun = bitmaps[1];
					}
					handsView.setVisibility(VISIBLE);
				}
				invalidate();
			}
		}
	}


	/**
	 * Register to listen for compass sensor events.
	 */
	private void registerCompassListener() {
		if (sensorManager != null) {
			// Uses the first TYPE_ORIENTATION sensor. If there is none, no listener is registered
			// and the heading never changes.
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			if (!sensors.isEmpty()) {
				magSensor = sensors.get(0);
				sensorManager.registerListener(this, magSensor, SENSOR_DELAY);
			}
		}
	}

	/**
	 * Returns the compass mode setting.
	 * 
	 * @return compass mode flag
	 */
	public boolean getCompassMode() {
		// specs is set in init, so the stored preference is read only when specs is null.
		return specs != null ? specs.getCompassMode() : settings.getBoolean("compass_mode", false);
	}

	/**
	 * Sets the compass mode setting.
	 *
	 * @param newState the new compass mode state
	 */
	public void setCompassMode(final boolean newState) {
		// Undoes the 180-degree start offset that applyCompassMode applies in this same case, so
		// easing back ends upright.
		if (getCompassMode() && !newState &&
				specs.getLocation() != null &&
				Utility.xor(specs.noonOnTop, specs.getLocation().getLatitude() < 0) &&
				WrapPackageManager.hasSystemFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS)) {
			smoothedValue -= 180;
		}
		// The preference is saved before specs changes, so a later loadSettings keeps the new
		// mode.
		SharedPreferencesCompat.apply(settings.edit().putBoolean("compass_mode", newState));
		specs.setCompassMode(newState);
		specs.setCalendar(TerraTimeApp.getDisplayedDate());
		applyCompassMode();
	}

	/**
	 * Applies the compass mode setting, updating the clock face.
	 */
	public void applyCompassMode() {
		clearHands();
		if (!getCompassMode()) {
		    faceView.setImageResource(R.drawable.rim_343);
		    sunPointerView.setVisibility(View.INVISIBLE);
		    handsView.degrees = 0;
		    handsView.setAlpha(0xFF);
		    updateHands();
			if (sensorManager != null) sensorManager.unregisterListener(this);
			if (activity != null) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			FlurryAgent.onEvent("Clock Mode");
		}
		else {
		    faceView.setImageBitmap(null);
		    sunPointerView.setVisibility(View.VISIBLE);
		    handsView.setAlpha(0xE0);
		    registerCompassListener();
		    lockCompassOrientation();
		    if (specs.getLocation() != null) {
		    	// The southern hemisphere XOR noon-on-top, with a real compass, starts the heading
		    	// at 180 so the face begins turned over.
		    	if (Utility.xor(specs.getLocation().getLatitude() < 0, specs.noonOnTop)
		    			&& WrapPackageManager.hasSystemFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS)) {
					smoothedValue = 180.0f;
				}
		    	else {
		    		smoothedValue = 0;
		    	}
		    }
			FlurryAgent.onEvent("Compass Mode");
		}
		updateFace();
	}
	
	/**
	 * Records the screen rotation and locks the screen
	 * to its current orientation for compass mode.
	 */
	private void lockCompassOrientation() {
	    VersionedDisplay d = VersionedDisplay.getInstance(getContext());

	    // Only above platform version 3 is the rotation read; otherwise the previous value is
	    // kept, which starts at 0.
	    if (BaseApp.PLATFORM_VERSION > 3) {
	        screenRotation = d.getRotationDegrees();
	    }

	    if (activity != null) {
	    	if (d.getWidth() > d.getHeight()) {
	    		// the display is currently landscape.
	    		if (BaseApp.PLATFORM_VERSION >= 8 && d.getRotation() > Surface.ROTATION_90) {
	    			// reverse landscape is supported from platform version 8
	    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    		}
	    		else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
	    	}
	    	else {
	    		// the display is currently portrait.
				if (BaseApp.PLATFORM_VERSION >= 8 && d.getRotation() != Surface.ROTATION_0 && d.getRotation() != Surface.ROTATION_270 ) {
					// reverse portrait is supported from platform version 8
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				else {
			    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
	    	}
	    }
	}

	/**
	 * Rotates the face and sun pointer by the negated heading.
	 * The clock hands are only rotated if compass mode is set.
	 * 
	 * @param degrees the heading, in degrees
	 */
	public void setHeading(final float degrees) {
  		// Negated so the face turns against the device heading and stays aligned with north.
  		faceView.degrees = sunPointerView.degrees = -degrees;
		faceView.invalidate();
  		sunPointerView.invalidate();
  		if (getCompassMode()) {
  	  		handsView.degrees = -degrees;
  	  		handsView.invalidate();
  	  	}
	}

	/**
	 * Adjusts the displayed heading upon change
	 * of the compass value.
	 */
    @Override
    public void onSensorChanged(SensorEvent event) {
		// Adds screenRotation so the heading is measured from the locked screen's top, not the
		// device's natural top.
		applyCompassValue(event.values[0] + screenRotation); // heading adjusted for screen rotation
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Adjust the displayed heading upon deviation
     * from the compass value.
     * 
     * @param newCompassValue
     *            the new compass value, in degrees
     */
    void applyCompassValue(float newCompassValue) {
    	// Readings that arrive while this flag is set are dropped, not queued.
    	if (!compassWorking) {
        	compassWorking = true;
        	
        	// Brings the reading within 180 of the smoothed value so the face turns the short way.
        	// For example, smoothed 350 and reading 10 give 370, so the new value is 352.
        	// smoothedValue itself is never wrapped into 0 to 360.
        	if (newCompassValue > (int) smoothedValue + 180) {
        		newCompassValue -= 360;
        	}
        	else if (newCompassValue < (int) smoothedValue - 180) {
        		newCompassValue += 360;
        	}
            smoothedValue = INVERSE_FACTOR * smoothedValue + SMOOTHING_FACTOR * newCompassValue;
            setHeading(smoothedValue);
            compassWorking = false;
    	}
    }

	/**
	 * Update the clock's location label and background bitmap,
	 * and update compass mode status.
	 */
	public void refresh() {
		// clear the face and show the loading text
		clearFace();
		// Set after clearFace, because clearFace blanks this text.
		loadingView.setText(R.string.loading_ellipses);
		// reload the clock specs
		specs.loadSettings(activity);
		specs.setCalendar(TerraTimeApp.getDisplayedDate());
		applyCompassMode();
	}
}
