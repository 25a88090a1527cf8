/*
 * Shows a generated world map as the scaled, horizontally tiled background of a view that can be
 * dragged, flung, pinch-zoomed or zoomed with buttons, with markers for the device, sun and moon.
 * onStart calls loadMap, which builds a MapSpecs and passes it to MapGraphics.requestMap; results
 * come back through MapListener, which stores mapImage and calls drawMap. drawMap sets the scale
 * limits, creates the markers once and centres the map. Gestures and zoom buttons then move the
 * map through changeOffsets and setScale, which share mapXOffset, mapYOffset, scaledSize and
 * cachedScale. The static prevCenter carries the view centre and the scale from onStop into the
 * next drawMap.
 */
package com.garvatec.android.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Geo;
import name.raltelio.common.MapUtility;
import name.raltelio.common.SizedRelativeLayout;
import name.raltelio.common.TimeReceiver;
import name.raltelio.common.Utility;
import name.raltelio.common.VersionedWallpaperManager;
import name.raltelio.common.WrapMultitouch;

/**
 * Time ticks and location changes reload the map, size changes redraw it, and touches and zoom
 * buttons move or rescale it; the provider and visibility callbacks do nothing.
 */
public class MapFragment extends Fragment 
implements TimeReceiver.TimeListener, LocationListener, SizedRelativeLayout.SizeChangeListener,
        View.OnTouchListener, ZoomButtonsController.OnZoomListener {
    private static final boolean DOLOG = false;
    private static String TAG;
    /**
     * Zoom-in uses 1.25, the reciprocal of 0.8, so one step out and one step in return to the same
     * scale unless a limit clamped either step.
     */
    private static final float ZOOM_FACTOR = 0.8f;
    /**
     * Latitude and longitude hold the map point at the view centre, and the altitude field holds
     * the scale. Being static, it outlives this fragment instance.
     */
    public static Location prevCenter = null;
    
    private VersionedActionBar.ActionBarActivity activity;
    private SharedPreferences settings;
    private Resources resources;
    private MapSpecs specs;
    
    private TimeReceiver timeReceiver;
    private MapListener mapDrawingListener;
    private MapFlingTask flingTask;
    private View mapView;
    private com.garvatec.android.zoom.ZoomButtonsController zoomButtonsController;
    private SizedRelativeLayout mapContainer;
    private AstroCalc.SunPosition sunPos;
    private Location prevLocation;
    private long prevTime;
    /**
     * drawMap builds this list inside a lock on it; changeOffsets and clearMap iterate it without
     * the lock.
     */
    private List<MapMarker> markers = new ArrayList<MapFragment.MapMarker>();

    private RelativeLayout.LayoutParams mapLayout;
    private ScaledBitmapDrawable mapDrawable;
    
    /**
     * imageWidth is the bitmap width, but imageHeight comes from the map's aspect ratio, not from
     * the bitmap height.
     */
    private float imageWidth, imageHeight;
    private float minScale = 1.0f, maxScale = 1.0f;
    /**
     * Stays 0 until setScale first runs; the wrap loops in changeOffsets check for a positive
     * width before using it.
     */
    private Point scaledSize = new Point(0,0);
    /**
     * vLimit is the farthest mapYOffset may go, and mapMargin is the extra top margin set by
     * setScale.
     */
    private int viewWidth, viewHeight, vLimit, mapMargin, mapXOffset = 0, mapYOffset = 0;
    /**
     * -1 marks that no touch position has been recorded yet; prevCount is the pointer count of the
     * previous touch event.
     */
    private int prevX = -1, prevY = -1, prevCount = 1;
    /**
     * Pixels moved by the last accepted move event; this is also the starting speed of a fling.
     */
    private float velocityX = 0f, velocityY = 0f;
    private int touchSlop = 5;
    private boolean dragging = false;
    private boolean multitouchAvailable = false, multitouching;
    private WrapMultitouch.WrapScaleGestureDetector scaleDetector; 
    
    // refresh interval in milliseconds
    private int updateInterval = 1800000;

    private Bitmap mapImage = null;
    /**
     * Zero means no scale is known, which forces drawMap to recompute the scale limits and the
     * starting scale.
     */
    private float cachedScale = 0;
    
    public MapFragment() {
        TAG = getClass().getSimpleName();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (VersionedActionBar.ActionBarActivity)getActivity();
        settings = BaseApp.getSharedPrefs(activity);
        timeReceiver = new TimeReceiver(activity, this);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    resources = getResources();
        ViewConfiguration vc = ViewConfiguration.get(activity);
        // The smallest movement that counts as a drag; onTouch also uses it as the minimum speed
        // for a fling.
        touchSlop = vc.getScaledTouchSlop();
        // If the check or the detector setup throws, multitouch stays off; onTouch then treats
        // every event as one pointer and never uses scaleDetector.
        try {
            WrapMultitouch.WrapScaleGestureDetector.checkAvailable();
            scaleDetector = new WrapMultitouch.WrapScaleGestureDetector(activity, new ScaleListener());
            multitouchAvailable = true;
        } catch (Throwable t) {
            multitouchAvailable = false;
        }
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The container reports size changes to onSizeChanged and touches to onTouch. Its
        // full-size child mapView carries the map drawable and is shifted by changing its margins.
        mapContainer = new SizedRelativeLayout(activity);
        mapContainer.sizeChangeListener = this;
        mapContainer.setOnTouchListener(this);
        this.mapView = new View(activity);
        mapLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mapContainer.addView(mapView, mapLayout);
        
        // A transparent full-size overlay that hosts the zoom buttons; its listener is onZoom.
        View zoomView = new View(activity);
        mapContainer.addView(zoomView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        zoomButtonsController = new com.garvatec.android.zoom.ZoomButtonsController(zoomView);
        zoomButtonsController.setVisible(false);
        zoomButtonsController.setAutoDismissed(true);
        zoomButtonsController.setZoomSpeed(200);
        zoomButtonsController.setOnZoomListener(this);
        
        return mapContainer;
    }
    
    @Override
    public void onStart() {
		super.onStart();
		// Zero offsets let drawMap recentre on prevCenter, since it only centres when both offsets
		// are zero.
		mapYOffset = mapXOffset = 0;
        // Converts minutes to milliseconds, so 30 gives 1,800,000; a value that is not a number
        // makes parseInt throw.
        updateInterval = 60000 * 
                Integer.parseInt(settings.getString("interval", getString(R.string.pref_interval_default)));
        loadMap();
        timeReceiver.onStart();
    }

    @Override
    public void onStop() {
        timeReceiver.onStop();
        // MapListener checks its released flag, so results from a request still pending are not
        // drawn after this.
        if (mapDrawingListener != null) mapDrawingListener.release(false);
        // The saved device location lets onLocationChanged skip reloads when the position has not
        // changed.
        prevLocation = DeviceLocation.getInstance(activity).getLocation();
        // Records the geographic point at the view centre, with the current scale in the altitude
        // field, for the next drawMap.
        prevCenter = Geo.newLocation(getLat(viewHeight/2), getLon(viewWidth/2), "");
        prevCenter.setAltitude(getScale());
        clearMap();
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        if (zoomButtonsController != null) {
            zoomButtonsController.setVisible(false);
            zoomButtonsController = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onLocationChanged(Location newLocation) {
        // Reloads only when the device location differs from the one saved in the last onStop.
        if (!Geo.isSameLocation(DeviceLocation.getInstance(activity), prevLocation)) 
            loadMap();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    
    /** 
     * Refresh the image if the time is significantly different from what it was.
     */
    @Override
    public void onTimeChanged(String action) {
        // With a 30-minute interval, a displayed time more than 1,800,000 ms before or after the
        // time of the loaded map triggers a reload.
        if (Math.abs(prevTime - TerraTimeApp.getDisplayedTime()) > updateInterval) {
            loadMap();
        }
    }
    
    @Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)	{
		// Only a change in height redraws; a change in width alone is ignored. Resetting
		// cachedScale makes drawMap recompute the limits for the new view size.
		if (h != oldh) {
			this.viewWidth = w; 
			this.viewHeight = h;
	        cachedScale = 0;
			drawMap();
		}
	}
    
    /**
     * Handle dragging, flinging and pinch & zoom gestures.
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	// Any touch shows the zoom buttons and refreshes which of them are enabled.
    	if (zoomButtonsController != null) {
    		updateZoomButtonsEnabled();
    		zoomButtonsController.setVisible(true);
    	}
		// Raw screen coordinates keep the deltas independent of mapView, which moves as the map is
		// dragged.
		final int x = (int)event.getRawX();
		final int y = (int)event.getRawY();
		int count = 1;
		if (multitouchAvailable) {
		    WrapMultitouch.WrapMotionEvent wevent = new WrapMultitouch.WrapMotionEvent(event);
		    count = wevent.getPointerCount();
		    // Also true on the first event after the count drops from two to one, so lifting one
		    // finger of a pinch cannot start a fling.
		    multitouching = (count > 1) || (prevCount > 1);
		    if (count > 1) {
		    		scaleDetector.onTouchEvent(event);
		    		multitouching = true;
		    }
		    // When a finger is added or lifted, the reference point is reset so the jump between
		    // pointers is not taken as a drag.
		    if (count != prevCount) {
		        prevX = x;
		        prevY = y;
		    }
		}
		try {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				prevX = x; 
				prevY = y;
				if (flingTask != null) {
					flingTask.cancel(true);
					flingTask = null; 
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Skips the move if the pointer count just changed or no position has been
				// recorded since the last down.
				if ((count != prevCount) || (prevX <= -1) || (prevY <= -1)) break;
				// For example, prev (100,200) and now (112,205) give a delta of (12,5) with length
				// 13; if the slop is 8, dragging starts and the map shifts by (12,5).
				velocityX = x - prevX; 
				velocityY = y - prevY;
				if (dragging || (Math.hypot(velocityX, velocityY) > touchSlop)) {
					dragging = true;
					changeOffsets(velocityX, velocityY);
					prevX = x; 
					prevY = y;
				    try {
                        // Sleeps 20 ms on the UI thread after each accepted move, which slows how
                        // fast moves are handled.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        break;
                    }
				} else 
				    velocityX = velocityY = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A fling needs an active single-pointer drag whose last step was longer than the
				// slop; it starts at half of that step.
				if (dragging && !multitouching && (Math.hypot(velocityX, velocityY) > touchSlop)) {
					flingTask = new MapFlingTask(activity);
					flingTask.execute(velocityX / 2, velocityY / 2);
				}					
				multitouching = dragging = false;
			}
		} finally { prevCount = count; }
		return true;
	}

    @Override
    public void onZoom(boolean zoomIn) {
        if (zoomIn) zoomBy(1.25f);
        else zoomBy(ZOOM_FACTOR);
    }

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	/**
	 * Receives partial and final map images for the request made by loadMap.
	 */
	private class MapListener extends MapGraphics.MapDrawingListener {
		public MapListener(MapSpecs p) {
		    super(p);
        }

		@Override
		public void onProgress(MapGraphics.MapResults result) {
			super.onProgress(result);
			// After onStop releases this listener, partial results are ignored.
			if (released) return;
		    // The progress fraction is capped at 1; for example, increment 3 of 4 gives 0.75.
		    activity.setProgress(Math.min(1,
		    		(float)result.currentIncrement / getSpecs().totalIncrements));
			if (Utility.isValid(result.image)) {
				mapImage = result.image;
				drawMap();
			}
			if (result.currentMessageID != 0) {
			}
		}
		
		@Override
		public void onCompletion(MapGraphics.MapResults result) {
			// A success before release installs the final image. Otherwise, unless the activity is
			// finishing, a dialog shows the cant_create message and its button finishes the
			// activity.
			if (result.succeeded && !released) {
				mapImage = result.image;
				drawMap();
			} else if (!activity.isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setMessage(R.string.cant_create).setNeutralButton("OK", 
					new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int id) {
		    			activity.finish();
		    		}
		    	});
		    	builder.create().show();
			}
			// Runs in both branches.
			activity.hideProgress();
		}	
	}

    /**
     * Drops the background before recycling the bitmap, so mapView does not draw a recycled image.
     * setImage(null) recycles each marker's bitmap, and the empty list lets drawMap create markers
     * again.
     */
    public void clearMap() {
        mapView.setBackgroundDrawable(null);
        mapImage = Utility.recycle(mapImage);
        for(MapMarker m: markers) {
            mapContainer.removeView(m);
            m.setImage(null);
        }
        markers.clear();
        System.gc();
    }
    
    public void loadMap() {
		// The larger dimension of the wallpaper size is passed as both dimensions in portrait; for
		// example, 720×1280 gives 1280 and 1280, while 1280×720 gives 1280 and 720.
		Point size = VersionedWallpaperManager.getSize(activity);
		
		int flags = 5;
		
		long time = TerraTimeApp.getDisplayedTime();
		
		if (size.x > size.y) {
			specs = new MapSpecs(activity, settings, 0, size.x, size.y, time, flags);
		} else {
			specs = new MapSpecs(activity, settings, 0, size.y, size.y, time, flags);
		}
		// onTimeChanged compares against this time.
		prevTime = getSpecs().getTime();
		specs.imageHeight += 2;
		specs.clearSunPos();
		mapDrawingListener = new MapListener(specs);
		MapGraphics.requestMap(activity, specs, mapDrawingListener);
		// drawMap uses this sun position for the sun marker, the moon rotation and sun centring.
		sunPos = specs.loadSunPos();
	}
    
    public void drawMap() {
    	// Waits until both the view size and a usable image are known. This is called from
    	// onSizeChanged and from both MapListener callbacks.
    	if ((viewHeight == 0) || !Utility.isValid(mapImage)) return;

    	mapView.setBackgroundDrawable(null);
    	
    	mapDrawable = new ScaledBitmapDrawable(resources, mapImage);
    	mapDrawable.setTileModeX(Shader.TileMode.REPEAT);
    	int newWidth = mapImage.getWidth();
    	// Recomputes the limits when the bitmap width changes or cachedScale was reset. For
    	// example, a 1080×1920 view, a 2048-wide image and a ratio of 0.5 give imageHeight 1024,
    	// minScale 0.527 (the whole map fits) and a starting scale of 1.875 (the view is filled).
    	if ((newWidth != imageWidth) || (cachedScale == 0)) {
    	    float ratio = ((float)specs.mapHeight) / specs.mapWidth;
    	    imageWidth = newWidth; 
    	    imageHeight = imageWidth * ratio;
    	    minScale = Math.min(((float)viewWidth / imageWidth), ((float)viewHeight / imageHeight));
    	    maxScale = 1.6f * specs.density;
    	    float scale;
    	    if (prevCenter == null) {
        	    scale = Math.max(((float)viewWidth / imageWidth), ((float)viewHeight / imageHeight));
    	    } else {
    	        // Restores the scale saved in onStop, clamped to the new limits.
    	        scale = (float) prevCenter.getAltitude();
    	        scale = Math.max(minScale, Math.min(maxScale, scale));
    	    }
    	    setScale(scale, viewWidth/2, viewHeight/2);
    	} else {
    	    // Same width: the new drawable takes the cached scale, and scaledSize stays valid.
    	    mapDrawable.scale = cachedScale;
    	}
    	
    	mapView.setBackgroundDrawable(mapDrawable);
    	
    	synchronized(markers) {
    	    // Markers are built only when the list is empty, which is after clearMap; later
    	    // redraws reuse them, and changeOffsets moves them.
    	    if (markers.isEmpty()) {
                final Resources res = resources;
                MapMarker m;
                Geo.NamedLocation devLocation = DeviceLocation.getInstance(activity);
                // drawLocation 'y' always shows the device marker, and 'm' shows it only when the
                // provider is "manual".
                if (devLocation.hasLocation() &&
                        ((specs.drawLocation == 'y') ||
                                ((specs.drawLocation == 'm') && 
                                        devLocation.getProvider().equals("manual"))
                                        )) {
                    m = new MapMarker(devLocation.getLatitude(), devLocation.getLongitude(),
                            BitmapFactory.decodeResource(res, R.drawable.scaled_crosshair));
                    markers.add(m);
                }
                MapMarker sun = null;
                if (settings.getBoolean("sun", res.getBoolean(R.bool.pref_sun_default))) {
                    // sunPos holds radians, which are converted to degrees for the marker.
                    sun = new MapMarker(Math.toDegrees(sunPos.lat), Math.toDegrees(sunPos.lon),
                            BitmapFactory.decodeResource(res, R.drawable.noon_sun));
                    markers.add(sun);
                }
                if (settings.getBoolean("moon", res.getBoolean(R.bool.pref_moon_default))) {
                    AstroCalc.MoonPosition moonPos = new AstroCalc.MoonPosition();
                    moonPos.calculate(specs.getTime());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(specs.getDate());
                    AstroCalc.MoonPhase phase = new AstroCalc.MoonPhase(null, calendar, false);
                    // A square bitmap 17 dp wide, so density 2 gives 34 px; after halving, size is
                    // 17 and serves as both the circle centre and the radius.
                    float size = 17f * specs.density;
                    Bitmap bitmap = Bitmap.createBitmap((int)size, (int)size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
                    paint.setColor(MapGraphics.MOON_COLOR);
                    size /=2;
                    canvas.drawCircle(size, size, size, paint);
                    m = new MapMarker(Math.toDegrees(moonPos.lat), Math.toDegrees(moonPos.lon), null);
                    float rotation;
                    // Without a sun marker, the rotation comes from the moon position and the
                    // phase alone.
                    if (sun == null) rotation = moonPos.rotation(phase.fraction);
                    else {
                        // bring the sun onto the same wrap of the map as the moon
                        if ((m.coords.x - sun.coords.x) > specs.mapWidth / 2)
                            sun.coords.x += specs.mapWidth;
                        else if ((sun.coords.x - m.coords.x) > specs.mapWidth / 2) 
                            sun.coords.x -= specs.mapWidth;
                        // atan2 takes the x difference first, giving the angle of the line from
                        // sun to moon. The two branches differ by 180 degrees, chosen by whether
                        // the phase fraction exceeds 0.5.
                        if (phase.fraction > 0.5)
                            rotation = -(float)Math.toDegrees(Math.atan2(
                                    m.coords.x - sun.coords.x, m.coords.y - sun.coords.y));
                        else
                            rotation = 180f - (float)Math.toDegrees(Math.atan2(
                                    m.coords.x - sun.coords.x, m.coords.y - sun.coords.y));
                    }
                    // Draws the phase over the disc, using the whole-pixel radius.
                    bitmap = phase.draw(bitmap, false, rotation, (float)Math.floor(size));
                    m.setImage(bitmap);
                    markers.add(m);
                }
    	    }
    	}
    	// With no saved centre, the map_center preference picks the sun or the device location.
    	if (prevCenter == null) {
            if ("sun".equals(settings.
                    getString("map_center", resources.getString(R.string.pref_map_center_default))))
                prevCenter = sunPos.getLocation();
            else
                prevCenter = DeviceLocation.getInstance(activity).getLocation();
    	}        
        // Centres only while both offsets are zero, so drawing again after a drag keeps the user's
        // position.
        if ((mapXOffset == 0) && (mapYOffset == 0) && (prevCenter != null)) {
            changeOffsets(centerX(prevCenter.getLongitude()),
                    centerY(prevCenter.getLatitude()));
        }
    }

    /**
     * X wraps into the range -w..w, where w is the scaled width; for example, with w = 2000, an
     * offset of 2300 becomes 300. Y is clamped between 0 and vLimit, whichever sign vLimit has.
     * Zero or NaN moves are ignored.
     */
    private void changeOffsets(float moveX, float moveY) {
	    boolean showMarker = false;
    	if ((moveX != 0) && !Float.isNaN(moveX)) {
    		mapXOffset += moveX;
            while ((scaledSize.x > 0) && (mapXOffset > scaledSize.x))
                mapXOffset -= scaledSize.x;
            while ((scaledSize.x > 0) && (mapXOffset < -scaledSize.x))
                mapXOffset += scaledSize.x;
            showMarker = true;
    	}
        if ((moveY != 0) && !Float.isNaN(moveY)) {
            // A map taller than the view gives a negative vLimit; for example, a 1000 px view and
            // a 1400 px map give offsets from -400 to 0. A shorter map is kept within the view.
            if (vLimit < 0) 
                mapYOffset = Math.round(Math.min(0, Math.max(mapYOffset + moveY, vLimit)));
            else
                mapYOffset = Math.round(Math.max(0, Math.min(mapYOffset + moveY, vLimit)));
            showMarker = true;
        }
        if (showMarker & (scaledSize.x > 0)) {
        	mapLayout.topMargin = mapYOffset + mapMargin;
        	// Shifting left by one scaled width lets the repeating tile cover the area to the
        	// right of the offset.
        	mapLayout.leftMargin = mapXOffset - scaledSize.x;
            mapView.setLayoutParams(mapLayout);
            for (MapMarker m: markers) m.relocate(null);
    	}
    }
    
    /**
     * Screen x of a longitude, wrapped into 0..w so a point always shows on the visible copy of
     * the map.
     */
    private float getX(double longitude) {
        float x = mapXOffset + MapUtility.getX(scaledSize, longitude);
        while (x > scaledSize.x)
            x -= scaledSize.x;
        while (x < 0)
            x += scaledSize.x;
        return x;
    }

    /**
     * Not wrapped; the projection in specs decides the vertical placement.
     */
    private float getY(double latitude) {
        float y = mapYOffset + MapUtility.getY(scaledSize, latitude, specs.projection);
        return y;
    }
    
    /**
     * Inverse of getX and getY: removes the offset, then converts pixels to degrees at the current
     * scaled size.
     */
    private double getLon(int x) {
        return MapUtility.getLon(scaledSize, x - mapXOffset);
    }

    private double getLat(int y) {
        return MapUtility.getLat(scaledSize, y - mapYOffset, specs.projection);
    }
    
    /**
     * The offset change that moves the given longitude to the view centre: half the view minus the
     * point's distance from the map origin.
     */
    private float centerX(double lon) {
        return ((float)viewWidth / 2) - (getX(lon) - mapXOffset);
    }

    private float centerY(double lat) {
        return ((float)viewHeight / 2) - (getY(lat) - mapYOffset);
    }
    
    private void zoomBy(float factor) {
    	zoomBy(factor, viewWidth/2, viewHeight/2);
    }
    
    protected void zoomBy(float factor, float px, float py) {
    	// The scale is clamped to minScale..maxScale, and the point (px,py) stays fixed on screen.
    	float newScale = Math.max(minScale, Math.min(maxScale, getScale() * factor));
    	setScale(newScale, px, py);
    	updateZoomButtonsEnabled();
    }

    private void updateZoomButtonsEnabled() {
    	// Each button is disabled once the scale reaches its limit.
    	zoomButtonsController.setZoomOutEnabled(getScale() > minScale);
    	zoomButtonsController.setZoomInEnabled(getScale() < maxScale);
    	
    }

    public MapSpecs getSpecs() {
        return specs;
    }

    /**
     * An ImageView placed by its margins so its centre is at a latitude and longitude. It adds
     * itself to mapContainer when built. halfWidth 0 means it is not placed, so relocate skips it
     * until an image or the 0.5 default sets halfWidth.
     */
    private class MapMarker extends ImageView {
        private float halfWidth = 0;
        private Location location;
        private Point coords;
        private Bitmap savedImage;
        
        public MapMarker(Double lat, Double lon, Bitmap image) {
            super(activity);
            location = Geo.newLocation(lat, lon, "");
            coords = new Point(0,0);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mapContainer.addView(this, layout);
            if (Utility.isValid(image)) setImage(image);
            else {
                halfWidth = 0.5f;
                relocate(layout);
            }
        }

        /**
         * Recycles the previous bitmap, keeps the new one for the next call, and sets halfWidth to
         * half the image width so the marker is centred on its point.
         */
        public void setImage(Bitmap image) {
            setImageBitmap(image);
            Utility.recycle(savedImage);
            savedImage = image;
            if (Utility.isValid(image)) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)getLayoutParams();
                halfWidth = image.getWidth();
                layout.rightMargin = (int)-halfWidth;
                layout.bottomMargin = (int)-halfWidth;
                halfWidth /= 2;
                relocate(layout);
            }
        }

        public void relocate(RelativeLayout.LayoutParams layout) {
            if (layout == null) layout = (RelativeLayout.LayoutParams)getLayoutParams(); 
            if (halfWidth > 0) {
                coords.x = (int)getX(location.getLongitude());
                // When the map is wider than the view and the marker's right half would cross the
                // wrap edge, it moves one map width left. For example, w = 2000, x = 1990 and half
                // 16 give 2006 > 2000, so x becomes -10.
                if (coords.x + (scaledSize.x > viewWidth ? halfWidth : 0) > scaledSize.x) coords.x -= scaledSize.x;
                coords.y = (int)getY(location.getLatitude());
                layout.leftMargin = (int) (coords.x - halfWidth);
                layout.topMargin = (int) (coords.y - halfWidth);
            }
        }
    }	

	/**
	 * Reads the scale from the drawable when there is one; cachedScale keeps it across drawable
	 * replacements.
	 */
	private float getScale() {
		if (mapDrawable != null) cachedScale = mapDrawable.scale; 
		return cachedScale;
	}
	
	/**
	 * The point under (x,y) is found at the old scale. The new scale then sets scaledSize, vLimit
	 * and mapMargin, and the offsets move so the same point returns under (x,y).
	 */
	private void setScale(float scale, float x, float y) {
		if ((mapDrawable != null) && Utility.isValid(mapImage)) {
			double lon = getLon(Math.round(x));
			double lat = getLat(Math.round(y));
			mapDrawable.scale = scale;
			scaledSize.x = Math.round(imageWidth * mapDrawable.scale);
			scaledSize.y = Math.round(imageHeight * mapDrawable.scale);
			vLimit = viewHeight - scaledSize.y;
			// Half the difference between the aspect-ratio height and the drawn bitmap height,
			// never positive.
			mapMargin = Math.min(0, (int)((scaledSize.y - getScale() * mapImage.getHeight()) / 2));
			changeOffsets(x - getX(lon), y - getY(lat));
		}
	}
	
    /**
     * Passes the pinch factor and focus point to zoomBy.
     */
    private class ScaleListener extends WrapMultitouch.WrapOnScaleGestureListener {

	    @Override
	    public boolean onScale(float scale, float x, float y) {
	    		zoomBy(scale, x, y);
	    		return true;
	    }
    	
    }
    
	/**
	 * The background loop publishes a decaying velocity, and onProgressUpdate applies it on the UI
	 * thread. For example, a start of 40 px decays by 0.8 per 50 ms step, giving 12 updates before
	 * it falls below 3.
	 */
	private class MapFlingTask extends Utility.ParallelTask<Float, Float, Void> {
    	private final float minVelocity = 3f;
    	private final float maxVelocity;
    	private volatile float velocityX = 0f;
    	private volatile float velocityY = 0f;
    	private final static double inertia = 0.8;
    	
		public MapFlingTask(Activity activity) {
            super(activity);
            // The cap is inversely proportional to the scale; scale 2 gives 3000.
            maxVelocity = (3000f / getScale()) * 2;
        }

		@Override
		protected void onProgressUpdate(Float... values) {
			// Rounded to whole pixels before moving.
			changeOffsets(Math.round(values[0]), Math.round(values[1]));
		}

		@Override
		protected Void doInBackground(Float... startVelocity) {
			velocityX = Math.max(-maxVelocity, Math.min(maxVelocity, startVelocity[0]));
			velocityY = Math.max(-maxVelocity, Math.min(maxVelocity, startVelocity[1]));
			// Stops when a new drag starts, when ACTION_DOWN cancels the task, or when the speed
			// drops to 3 or below.
			while (!dragging && !isCancelled() && Math.hypot(velocityX, velocityY) > minVelocity) {
				publishProgress(velocityX, velocityY);
				velocityX = (float)(velocityX * inertia);
				velocityY = (float)(velocityY * inertia);
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					break;
				}
			}
			// This clears the fragment's reference once the fling ends, if it still refers to this task.
			if (MapFragment.this.flingTask == this) MapFragment.this.flingTask = null;
			return null;
		}
    }
}
