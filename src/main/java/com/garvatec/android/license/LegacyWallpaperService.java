package com.garvatec.android.license;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.location.Location;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.MapUtility;
import name.raltelio.common.VersionedDisplay;
import name.raltelio.common.VersionedWallpaperManager;

/**
 * Draws the map or globe and sets it as a static wallpaper
 */
public class LegacyWallpaperService extends android.app.Service {
	
    static String TAG;
	
	/**
	 * Overwritten on every start from the intent's "mode" extra.
	 */
	private int mode = MODE_BOOT;
    
	public static final int MODE_BOOT = 0;
	public static final int MODE_ON_DEMAND = 1;
	public static final int MODE_PERIODIC = 2;
	
	private int wallWidth;
	private int wallHeight;
   
	private boolean loadingMsgShown = false;
		
	private String action;
	private boolean done = false;
	public static final boolean DOLOG = false;

    private MapSpecs mapSpecs = null;
    
    private SharedPreferences settings;
    
    private MapActivityListener mapDrawingListener;
    
    private Bitmap paper;
    
    private int type;
    
    public LegacyWallpaperService() {
    	super();
        TAG = "TerraTime." + getClass().getSimpleName();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result;
		// A null intent means a system restart. Rebuild it in boot mode but don't ask to be
		// restarted again.
		if (intent == null) {
			//restarted by the system without an intent
			intent = new Intent();
			mode = MODE_BOOT;
			intent.putExtra("mode", MODE_BOOT);
			result = Service.START_NOT_STICKY;
		} else {
			mode = intent.getIntExtra("mode", MODE_BOOT);
			//boot mode may restart if killed, but don't want to do that for other updates
			result = mode == MODE_BOOT ? START_STICKY : START_NOT_STICKY;
		}
		handleStart(intent, startId);
		return result;
	}
	
	private void handleStart(Intent intent, int startId) {
		// Mode is read here too, so onStart and onStartCommand give the same result.
		mode = intent.getIntExtra("mode", MODE_BOOT);
		type = intent.getIntExtra("type", 0);
  
		action = intent.getAction();
		// Null becomes "" so the equals() calls in drawMap don't throw.
		if (action == null) {
			action = "";
		}
		
		//recalculate in case user is editing HomeScreen
		VersionedWallpaperManager wallMgr = VersionedWallpaperManager.getInstance(this);
		// Read on each start, because the wallpaper size can change between updates.
		Point wallSize = wallMgr.getSize();
		this.wallWidth = (int)wallSize.x;
		this.wallHeight = (int)wallSize.y;
		
		drawMap();
	}

	
	private void drawMap() {
		settings = BaseApp.getSharedPrefs(this);
		// Globe diameter is 95% of the shorter display side, e.g. 480x800 gives 456 px.
		double scale = 0.95;
		int styleFlags = 2;
		if (type == 0) {
			mapSpecs = new MapSpecs(this, settings, 0,
				wallWidth, wallHeight, System.currentTimeMillis(),
				styleFlags);

		} else {
			VersionedDisplay display = VersionedDisplay.getInstance(this);
			int diameter = (int)(scale * Math.min(display.getWidth(), 
					display.getHeight()));
	    	mapSpecs = new GlobeGraphics.GlobeSpecs(this, settings, diameter,
						styleFlags);
		}
		    		
		//draw half an update interval ahead so the image stays current until the next update
		mapSpecs.addMinutes = Integer.parseInt(settings.getString("interval",  getString(R.string.pref_interval_default)))/2;
    	
		mapSpecs.setAppInForeground(action.equals(LegacyWallpaperReceiver.ACTION_UPDATE_ON_DEMAND));
		mapDrawingListener = new MapActivityListener(mapSpecs);
		MapGraphics.requestMap(this, mapSpecs, mapDrawingListener);

		// Periodic runs are not counted in analytics.
		if (TerraTimeApp.analyticsEnabled && (mode == MODE_BOOT || mode == MODE_ON_DEMAND)) {
			if (type == 1)
				FlurryAgent.onEvent("Legacy Wallpaper - Globe");
			else	
				FlurryAgent.onEvent("Legacy Wallpaper - Map");
		}
	}
	
	//Callback for map drawing
	private class MapActivityListener extends MapGraphics.MapDrawingListener {
		MapActivityListener(MapSpecs mapSpecs) {
			super(mapSpecs);
		}
		
	    @Override	
	    public void onProgress(MapGraphics.MapResults result) { 
	    	super.onProgress(result);
	    	// The loading message shows at most once per service instance, and never for periodic
	    	// runs.
	    	if (!loadingMsgShown && mode != MODE_PERIODIC) {
	    		loadingMsgShown = true;
	    		//show a loading message on the wallpaper meanwhile
	    		int msgID;
	    		if (type == 0)
	    			msgID = R.string.loading_map;
				else
					msgID = R.string.loading_globe;
				paper = writeOnWall(getString(msgID)+"...", wallWidth, wallHeight);
	    		// done is still false here, so this task sets the message without stopping the
	    		// service.
	    		new Thread(null, changePaperTask).start();
	    	}
	    }
	    
		@Override
		public void onCompletion(MapGraphics.MapResults result) {
			synchronized (LegacyWallpaperService.this) {
			// Set before the final task starts, so that task calls stopSelf.
			done = true;
			
			if (result.succeeded && result.image != null) {
				// Canvas needs a mutable bitmap, so draw on a mutable copy rather than the result
				// image.
				paper = result.image.copy(result.image.getConfig(), true);
			  	Canvas canvas = new Canvas(paper);
			  	Location center = DeviceLocation.getInstance(LegacyWallpaperService.this).getLocation();
				mapSpecs.applyCrosshair(canvas, center);

			  	if (type == 0) {
			  		mapSpecs.applySun(canvas);
					mapSpecs.applyMoon(canvas);
					if (center != null)
			  			MapUtility.shiftImage(paper, (int)(Math.round((float)mapSpecs.mapWidth/360f*-center.getLongitude())));
			  	} else { 
			  		paper = makeGlobeWallpaper(paper);
			  	}
				new Thread(null, changePaperTask).start();
			} else {		
				//only give user info if app is visible
				if (mode != MODE_PERIODIC) {
					String strId;
					if (type == 0)
						strId = getString(R.string.cant_display_map);
					else
						strId = getString(R.string.cant_display_globe);
					paper = writeOnWall(strId+"\n"+getString(R.string.will_retry),  wallWidth, wallHeight); 
	    			new Thread(null, changePaperTask).start();
				}
				
				// Here we make sure we retry, even though the scheduler would catch it too
				Intent intent = new Intent(LegacyWallpaperReceiver.ACTION_UPDATE_ONE_SHOT);
		    	AlarmManager am = (AlarmManager) getSystemService(android.app.Service.ALARM_SERVICE);
		    	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000, PendingIntent.getBroadcast(LegacyWallpaperService.this, 0, intent, 0));
		    	if (mode == MODE_PERIODIC) stopSelf();
			}
			}
		}
	}
	
    //sets the wallpaper, cropped to the wallpaper width in portrait;
    //stops the service once the final image is set
	private Runnable changePaperTask = new Runnable() {
		public void run() {
			synchronized (LegacyWallpaperService.this) {
			try {
				// Landscape or square uses the image as is. Portrait takes a wallWidth-wide strip
				// from the middle, with the offset computed from the width. E.g. 960x960 with
				// wallWidth 480 gives offset 240. Out-of-bounds crops throw and are logged below.
				if (wallWidth >= wallHeight) { 
					setWallpaper(paper);
				} else {
					int offset = (paper.getWidth()-wallWidth)/2;
					Bitmap subpaper = Bitmap.createBitmap(paper, offset, 0, wallWidth, paper.getHeight(), null, false);  
					setWallpaper(subpaper);
				}
			} catch (Exception e) {
				Log.e(TAG, "Unable to set wallpaper", e);
			}
			System.gc();
			// Only the final image (done) stops the service; the loading message does not.
			if (done) stopSelf();
			}
		}
	};	
	
	/**
	 * Rewrite wallpaper bitmap to include underlying stars image
	 * @param globe normal bitmap
	 * @return modified bitmap
	 */
	private Bitmap makeGlobeWallpaper(Bitmap globe) {
		// Full wallpaper size with a black background. Stars are tiled over it if enabled, then
		// the globe is drawn on top.
		Bitmap result = Bitmap.createBitmap(wallWidth,
		                               wallHeight,
		                               Bitmap.Config.ARGB_8888);
		// Create a canvas to draw onto the new image
		Canvas canvas = new Canvas(result);
		canvas.drawColor(0xff000000); //black background
		  
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
						  
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		boolean showStarfield = settings.getBoolean("globe_stars",  getResources().getBoolean(R.bool.pref_globe_stars_default));
	
		if (showStarfield) {
			InputStream is = (InputStream)getResources().openRawResource(R.raw.stars);
			try {
				Bitmap stars = BitmapFactory.decodeStream(is, null, null);
				is.close();
				BitmapShader starsShader = new BitmapShader(
							stars, 
							Shader.TileMode.REPEAT, 
							Shader.TileMode.REPEAT);
				paint.setShader(starsShader);
				canvas.drawPaint(paint);
				// The shader has already drawn, so the stars bitmap can be freed at once.
				stars.recycle();
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Centred, e.g. a 960x800 wall with a 456 px globe places it at (252, 172).
		canvas.drawBitmap(globe, (wallWidth-globe.getWidth())/2f, (wallHeight-globe.getHeight())/2f, null);
		return result;
	}
	

	/**
	 * Write message on wallpaper for wallpaper mode
	 * @param msg to write
	 * @param wallpaperWidth desired width
	 * @param wallpaperHeight desired height
	 * @return Bitmap for use as wallpaper
	 */
	public static Bitmap writeOnWall(String msg,  int wallpaperWidth, int wallpaperHeight) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		// 12 px per 480 px of height, minimum 12. E.g. height 800 gives about 20 px; line spacing
		// is then 1.2 times that, about 24.
		float textSize = Math.max(12, (wallpaperHeight*12/480f)); //scale text with wallpaper height
		paint.setTextSize(textSize);
		float factor = (float)1.2;
		textSize *= factor;
		String lines[] = msg.split("\n");
		int textWidths[] = new int[lines.length];
		int maxTextWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			textWidths[i] = Math.round(paint.measureText(lines[i]));
			maxTextWidth = Math.max(maxTextWidth, textWidths[i]);
		}

		float startY = -1;
		
		if (wallpaperWidth > 0 && wallpaperHeight > 0) {
			// Centres the block as if it had two extra lines, e.g. (800 - 4*24)/2 = 352 for two
			// lines.
			startY = (wallpaperHeight - ((lines.length+2)*textSize))/2;
		} else {
			//no size given: fit the bitmap to the text
			wallpaperWidth = maxTextWidth;
			wallpaperHeight = (int)FloatMath.ceil(textSize)*(lines.length+1);
			startY = (wallpaperHeight-(lines.length-1)*textSize)/2;
		}
		
		Bitmap mapImage = Bitmap.createBitmap(wallpaperWidth, wallpaperHeight, Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(mapImage);
		canvas.drawColor (Color.TRANSPARENT);

		for (int i = 0; i < lines.length; i++) {
			float textX = (wallpaperWidth-paint.measureText(lines[i]))/2;
			canvas.drawText(lines[i], textX, i*textSize+startY, paint);
		}
			
		return mapImage;
	}
	
}
