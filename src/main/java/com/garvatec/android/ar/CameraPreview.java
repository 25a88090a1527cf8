/*
 * A SurfaceView that shows the back camera through the legacy android.hardware.Camera API. It
 * chooses a supported preview size close to the display, sizes itself to cover the screen at that
 * size's aspect, and sets the camera's display orientation from the current screen rotation. The
 * constructor registers the surface callbacks and opens the camera. surfaceCreated reopens the
 * camera if needed and attaches the surface. surfaceChanged starts the preview and copies
 * parameters, size and rotation into the Activity's camera_overlay OverlayView, and
 * surfaceDestroyed stops and releases the camera. Sizing and orientation are computed only when
 * the context is an Activity.
 */
package com.garvatec.android.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garvatec.android.license.R;

import java.util.List;

import name.raltelio.common.BaseApplication;

/** A basic Camera preview class */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final BaseApplication.LoggingConfig DEBUG_FLAGS = BaseApplication.loggingConfig;

	/**
	 * Null when opening failed, after setPreviewDisplay failed, or after the surface was
	 * destroyed; every surface callback checks it before use.
	 */
	private Camera camera;
    /**
     * Measured size computed in initCamera; 0 means it is not yet known, and onMeasure then defers
     * to the superclass.
     */
    int previewWidth = 0, previewHeight = 0;
    /**
     * Degrees handed to the overlay as its heading.
     */
    private int displayRotation = 0;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (DEBUG_FLAGS.enabled)
	        Log.d("CameraPreview", "ctor");
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Opening here lets the measured size be known before the first layout pass.
        initCamera();
    }

    /** Attempt to pick the best preview size, taking both the dimensions and
     * aspect ratio of the given display into account.
      * @param sizes The valid sizes of the camera
     * @param displayWidth Width of the preview display, in pixels
     * @param displayHeight Height of the preview display, in pixels
     * @return preview size to use, will not be null if sizes is not empty
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
            int displayWidth, int displayHeight) {
        final double ASPECT_TOLERANCE = 0.05;
        // Target ratio example: 1920x1080 gives 1.78, so a 1280x720 size (1.78) passes the 0.05
        // tolerance while 640x480 (1.33) is skipped.
        double targetRatio = (double) displayWidth / displayHeight;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find a size that matches both aspect ratio and size.
        double minFittingDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // Among sizes with a matching aspect, the height closest to displayHeight wins; the
            // strict < keeps the first of equal candidates.
            if (Math.abs(size.height - displayHeight) < minFittingDiff) {
                optimalSize = size;
                minFittingDiff = Math.abs(size.height - displayHeight);
            }
        }

        // Cannot find a size that matches both aspect ratio and size, choose one that best matches the size.
        if (optimalSize == null) {
            // This fallback ignores aspect and compares heights only, using its own minDiff.
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - displayHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - displayHeight);
                }
            }
        }
        return optimalSize;
    }

	void initCamera() {
    	Context context = getContext();
        try {
        	// Camera.open throws RuntimeException when the camera cannot be connected, for example
        	// when access is denied or it is in use.
        	camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        	if (DEBUG_FLAGS.enabled)
	        	Log.d("CameraPreview", "initCamera");
        } catch (RuntimeException ex) {
			// The toast appears only when permission is held; without permission the failure stays
			// silent. In both cases camera remains null.
			if (ContextCompat.checkSelfPermission(context,
					android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				// Already have permission, something else wrong
				BaseApplication.makeToastFromResource(getContext(),
						R.string.cant_connect_to_camera, Toast.LENGTH_LONG).
						show();
				Log.e("CameraPreview", "Unable to connect to camera", ex);
			}
        	return;
        }
    	if (context instanceof Activity) {
	        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        // getRealSize gives the full display size in the current rotation.
	        display.getRealSize(size);
	        Camera.Parameters params = camera.getParameters();
	        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
	
	        int rotation = display.getRotation();
	        // The display rotation in degrees
	        int orientation;
	        Camera.Size optimalSize;
	        // For ROTATION_0 and ROTATION_180 the display's y is passed as the width, so the
	        // target is swapped; 270 and the default case, which covers ROTATION_90, pass x and y
	        // as they are. orientation is the screen rotation in degrees.
	        switch (rotation) {
	        case Surface.ROTATION_0:
	            optimalSize = getOptimalPreviewSize(sizes, size.y, size.x);
	        	displayRotation = 90;
	            orientation = 0;
	            break;
	        case Surface.ROTATION_180:
	            optimalSize = getOptimalPreviewSize(sizes, size.y, size.x);
	        	displayRotation = 270;
	            orientation = 180;
	            break;
	        case Surface.ROTATION_270:
	            optimalSize = getOptimalPreviewSize(sizes, size.x, size.y);
	        	displayRotation = 180;
	            orientation = 270;
	            break;
	        default:
	            optimalSize = getOptimalPreviewSize(sizes, size.x, size.y);
	        	displayRotation = 0;
	            orientation = 90;
	            break;
	        }
	
	        params.setPreviewSize(optimalSize.width, optimalSize.height);
	
	        // Computed only while still zero, so later calls to initCamera keep the first size.
	        if (previewWidth == 0 || previewHeight == 0) {
	        	// Scale camera to fit screen
	        	float displayAspect = (float) size.x / (float) size.y;
	        	float cameraAspect = (float) optimalSize.width / (float) optimalSize.height;
	        	// Display and camera aspects on the same side of 1 share an orientation
        		if (Math.signum(1 - displayAspect) == Math.signum(1 - cameraAspect)) {
	                if (displayAspect < cameraAspect) {
	                    previewHeight = size.y;
	                    previewWidth = (int) (previewHeight * cameraAspect);
	                } else {
	                    previewWidth = size.x;
	                    previewHeight = (int) (previewWidth / cameraAspect);
	                }
        		} else if (displayAspect < cameraAspect) {
	                previewHeight = size.y;
	                previewWidth = (int) (previewHeight / cameraAspect);
	            } else {
	                previewWidth = size.x;
	                previewHeight = (int) (previewWidth * cameraAspect);
	            }
	        }
	
	        Camera.CameraInfo info =
	                new Camera.CameraInfo();
	        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
	        // Adding 360 keeps the value non-negative before %: sensor 90 with orientation 0 gives
	        // 90, and with orientation 270 gives (90 - 270 + 360) % 360 = 180.
	        int result = (info.orientation - orientation + 360) % 360;
	        camera.setDisplayOrientation(result);
	
	        camera.setParameters(params);
    	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Once computed, the preview size replaces the parent's measure specs and may extend past
    	// the parent.
    	if (previewWidth > 0 && previewHeight > 0) {
    		if (DEBUG_FLAGS.enabled)
	    		Log.v("CameraPreview", "onMeasure: " + previewWidth + " x " + previewHeight);
	        setMeasuredDimension(previewWidth, previewHeight);
    	} else {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

    	OverlayView overlayView;
    	if (getContext() instanceof Activity) {
    		overlayView = (OverlayView) ((Activity) getContext()).findViewById(R.id.camera_overlay);
    	} else {
    		overlayView = null;
    	}
    	if (DEBUG_FLAGS.enabled)
    		Log.d("CameraPreview", "surfaceChanged, camera = " + camera + ", overlayView = " + overlayView);

    	// The preview starts only when both the camera and the overlay exist; by this callback the
    	// surface has its size.
    	if (camera != null && overlayView != null) {
	    	try {
		        camera.startPreview();
		        overlayView.cameraParameters = camera.getParameters();
		        overlayView.viewWidth = previewWidth;
		        overlayView.viewHeight = previewHeight;
		        overlayView.heading = displayRotation;
	    	} catch (RuntimeException ex) {
	    		Log.w("CameraPreview", "Unable to connect to camera", ex);
	    	}
    	}
    }

    @Override
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    public void surfaceCreated(SurfaceHolder holder) {
    	if (DEBUG_FLAGS.enabled)
    		Log.d("CameraPreview", "surfaceCreated, camera = " + camera);
    	// After surfaceDestroyed released the camera, a new surface reopens it here.
    	if (camera == null) {
	        initCamera();
    	}
		PackageManager pm = getContext().getPackageManager();
		// FEATURE_CAMERA refers to a back-facing camera; without it the surface is never attached.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
        	return;
    	
    	if (camera != null) {
    		try { 
    			camera.setPreviewDisplay(holder); 
    		} catch (Throwable ex) {
    			Log.e("CameraPreview", "setPreviewDisplay failed", ex);
    			// Releasing and clearing the camera here makes surfaceChanged skip startPreview
    			// for this surface.
    			camera.release(); 
    			camera = null; 
    		} 
    	}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	if (DEBUG_FLAGS.enabled)
    		Log.d("CameraPreview", "surfaceDestroyed");
        if (camera != null) {
            // The preview is stopped before release, and clearing the field lets the next
            // surfaceCreated open the camera again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
		
}
