/*
 * Shows the back camera's live preview on this SurfaceView, opening the camera when the surface is
 * created, sizing and rotating the preview when the surface changes, and releasing it when the
 * surface is destroyed. The three surface callbacks share the camera field: surfaceCreated sets
 * it, surfaceChanged configures it only when it is non-null and the hosting Activity holds the
 * overlay view, and surfaceDestroyed clears it.
 */
package com.garvatec.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.garvatec.android.license.R;

import java.util.List;

import name.raltelio.common.AppSettings;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final AppSettings.DebugFlags debug = AppSettings.DEFAULT_FLAGS;
	
	private Camera camera;
	private Display display;

	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public CameraPreview(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraPreview(Context context) {
		this(context, null);
	}
	
	/**
	 * Picks, among sizes whose width/height ratio is within 0.05 of the view's, the one whose
	 * height is closest to viewHeight. For a 1920x1080 view (ratio 1.778), 1280x720 qualifies but
	 * 640x480 (1.333) is skipped. If no size qualifies, the second loop picks the closest height
	 * regardless of ratio.
	 */
	private Size findBestPreviewSize(List<Size> choices, int viewWidth, int viewHeight) {
		final double ASPECT_RATIO_TOLERANCE = 0.05;
		double viewAspectRatio = (double) viewWidth / viewHeight;
		Size result = null;
		double targetHeight = Double.MAX_VALUE;
		
		if (choices == null) return null;

		for (Size size : choices) {
			double aspectRatio = (double) size.width / size.height;
			if (Math.abs(aspectRatio - viewAspectRatio) > ASPECT_RATIO_TOLERANCE) continue;
			// The strict comparison means that, on a tie, the size listed first wins.
			if (Math.abs(size.height - viewHeight) < targetHeight) {
				result = size;
				targetHeight = Math.abs(size.height - viewHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement.
		if (result == null) {
			targetHeight = Double.MAX_VALUE;
			for (Size size : choices) {
				if (Math.abs(size.height - viewHeight) < targetHeight) {
					result = size;
					targetHeight = Math.abs(size.height - viewHeight);
				}
			}
		}
		return (result);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (debug.enabled) Log.i("CameraPreview", "surfaceChanged");
		Context context = getContext();
		int rotation = 0;
		OverlayView overlay = null;
		
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			display = activity.getWindowManager().getDefaultDisplay();
			overlay = activity.findViewById(R.id.camera_overlay);
		}
		
		if (camera != null && overlay != null) {
		    Parameters parameters = camera.getParameters();
		    List<Size>selectedPreviewSizes = parameters.getSupportedPreviewSizes();
		    Size selectedPreviewSize = null;
		    
		    // For rotations 0 and 180 the surface dimensions are passed swapped, so a portrait
		    // surface is compared against landscape-shaped preview sizes.
		    switch(display.getRotation()) {
	        case Surface.ROTATION_0:
	        	rotation = 0;
				selectedPreviewSize = findBestPreviewSize(selectedPreviewSizes, height, width);
				break;
	        case Surface.ROTATION_90:
	        	rotation = 90;
				selectedPreviewSize = findBestPreviewSize(selectedPreviewSizes, width, height);
	            break;
	        case Surface.ROTATION_180:
	        	rotation = 180;
				selectedPreviewSize = findBestPreviewSize(selectedPreviewSizes, height, width);
	            break;
	        case Surface.ROTATION_270:
	        	rotation = 270;
				selectedPreviewSize = findBestPreviewSize(selectedPreviewSizes, width, height);
	            break;
		        }
			parameters.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);

			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(0, camInfo);
			// The preview turns by the sensor angle minus the screen rotation. Adding 360 keeps
			// the result non-negative before the modulo: with a sensor at 90 and rotation 270, (90
			// - 270 + 360) % 360 = 180.
			camera.setDisplayOrientation((camInfo.orientation - rotation + 360) % 360);
			
			try {
				// A running preview must be stopped before its size can be changed.
				camera.stopPreview();
				camera.setParameters(parameters);
		        camera.startPreview();
		        // The overlay receives the parameters only after the preview restarts with them,
		        // so it never gets a set the camera rejected.
		        overlay.cameraParameters = parameters;
			} catch (RuntimeException e) {
				// The camera may be in an unusable state; leave the preview off
				Log.e("CameraPreview", "Unable to start camera preview", e);
			} 
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (debug.enabled) Log.i("CameraPreview", "surfaceCreated");
		// Any camera left over from an earlier surface is released first, so this view never holds
		// two handles.
		if (camera != null) {
			camera.release();
			camera = null;
		}
		PackageManager pm = getContext().getPackageManager();
		// Without a camera, the field stays null, and the other callbacks then do nothing.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) return;
		try {
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		} catch (RuntimeException e) {
			// Camera.open throws a RuntimeException when the camera is unavailable or held by
			// another client.
			Toast.makeText(getContext(), "Unable to connect to camera", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (Throwable t) {
			// If binding to the surface fails, the camera is released and the field is cleared, so
			// later callbacks skip it.
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (debug.enabled) Log.i("CameraPreview", "surfaceDestroyed");
		if (camera != null) {
			// The preview is stopped before the camera is released. Clearing the field lets the
			// next surfaceCreated open the camera again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

}
