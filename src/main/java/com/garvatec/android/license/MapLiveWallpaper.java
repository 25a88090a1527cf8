/*
 * Runs a live wallpaper that shows a world map from MapRenderer, shifted so a chosen longitude
 * (the sun's or a known location's) sits at a fixed place, with horizontal wrap and a double-tap
 * zoom. Each MapEngine asks MapGraphics for a map in drawMap, and its MapEngineListener stores the
 * result in the service-wide mapBitmap and paints it through showMap and drawTo. Redraws follow
 * surface changes, visibility changes, wallpaper commands and broadcasts, some of them fired by an
 * AlarmManager schedule that exists only while a non-preview engine is visible. On failure a
 * cached file or a message bitmap is shown.
 */
package com.garvatec.android.license;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.TerraFileOps;
import com.garvatec.android.WallpaperHelper;
import com.garvatec.android.map.MapDrawingListener;
import com.garvatec.android.map.MapGraphics;
import com.garvatec.android.map.MapRenderer;
import com.garvatec.android.poly.LocalZone;
import com.google.firebase.analytics.FirebaseAnalytics;

import dev.raltelio.chrono.SavedPlace;

import java.io.File;
import java.io.FilenameFilter;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.AstroCalc;

/**
 * Live wallpaper with an annotated map.
 */
public class MapLiveWallpaper extends WallpaperService
{
	/**
	 * Shared logging switch; nearly every Log call below is gated on its enabled flag.
	 */
	private static final BaseApplication.LoggingConfig debugLog=BaseApplication.loggingConfig;

	/**
	 * Gets the desired size for the wallpaper image on this device.
	 * 
	 * @param context
	 *            The context to use.
	 * @return Desired wallpaper size, or an empty Point if the size can't be determined
	 */
	public static Point getWallpaperSize(Context context)
	{
		WallpaperManager wpm=WallpaperManager.getInstance(context);
		// When no manager is available the caller gets 0x0, which MapRenderer and showMap then use
		// as the wallpaper size.
		if (wpm!=null)
			return new Point(wpm.getDesiredMinimumWidth(),wpm.getDesiredMinimumHeight());
		return new Point(0,0);
	}
	
	/**
	 * Returns true if our wallpaper is currently set.
	 */
	public static boolean isWallpaperActive(Context context)
	{
		WallpaperManager manager=WallpaperManager.getInstance(context);
		if (manager==null)
			return false;
		WallpaperInfo info=manager.getWallpaperInfo();
		if (info==null)
			return false;
		// True only when the active live wallpaper is this class in this package; a static
		// wallpaper has no WallpaperInfo and gives false.
		return new ComponentName(context.getPackageName(),MapLiveWallpaper.class.getName())
				.equals(info.getComponent());
	}
	
	/**
	 * Set in onCreate; MapEngine field initializers read context, prefs and screenSize, so engines
	 * work only after the service's onCreate has run.
	 */
	private Context context;
	private PrefsWrapper prefs;
	private Point screenSize;
	/**
	 * Shared by every engine of this service: drawMap, the listener, the visibility check and
	 * preview startup all replace it.
	 */
	private Bitmap mapBitmap=null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		if (debugLog.enabled)
			Log.d("MapLiveWallpaper","onCreate");
		context=getApplicationContext();
		prefs=new PrefsWrapper(context);
		screenSize=getWallpaperSize(context);
		if (debugLog.enabled)
			Log.v("MapLiveWallpaper","Wallpaper size = "+screenSize);
	}
	
	@Override
	public Engine onCreateEngine()
	{
		if (debugLog.enabled)
			Log.d("MapLiveWallpaper","onCreateEngine");
		return new MapEngine();
	}
	
	@Override
	public void onDestroy()
	{
		if (debugLog.enabled)
			Log.d("MapLiveWallpaper","onDestroy");
		super.onDestroy();
		mapBitmap=null;
	}
	
	/**
	 * Matches cached map files by the "mapm" name prefix, for the preview startup and the fallback
	 * after a failed load.
	 */
	private static class CachedMapFilter implements FilenameFilter
	{
		public boolean accept(File dir,String filename)
		{
			return filename.startsWith("mapm");
		}
	}
	
	class MapEngine extends Engine
	{
		private final MapRenderer mapRenderer=new MapRenderer(context,prefs,
				0,7,screenSize.x,screenSize.y,0);
		private final TerraFileOps terraFileOps=new TerraFileOps(context);
		private final MapEngineListener listener=new MapEngineListener();
		/**
		 * False while hidden; showMap then returns without drawing.
		 */
		private boolean visible;
		private boolean needsRedraw=true;
		/**
		 * While true, partial bitmaps from progress updates are painted as they arrive.
		 */
		private boolean loadingFromNetwork=false;
		private long lastDrawTime=0;
		/**
		 * Last MapRenderer cache code seen; a different code on becoming visible discards the
		 * current bitmap.
		 */
		private int lastZoneHash=0;
		private int offsetX,offsetY;
		private float scale=1.0f;
		private float scrollX=0.5f,scrollY=0.5f;
		/**
		 * Scroll position of the home screen; 0 for launchers listed in lwp_home_left_launchers,
		 * otherwise the middle.
		 */
		private float homeScrollX=0.5f;
		private Point zoomCenter=null;
		private boolean doubleTapEnabled=true;
		/**
		 * Levels are 1 (normal) or about 2 (zoomed); when they differ showMap animates between
		 * them.
		 */
		private float zoomLevel=1.0f,targetZoom=1.0f;
		private WallpaperColors mWallpaperColors;
		private AstroCalc.SunPosition mapCenter=null;
		private int screenWidth=0,screenHeight=0;
		private SavedPlace zoneInfo;
		/**
		 * Set when a finished map arrives and cleared when a new one is requested or a message is
		 * shown; drawTo draws sun and moon only while it is true.
		 */
		boolean redrawPending=false;
		
		private void clearSchedule()
		{
			if (debugLog.enabled)
				Log.d("MapLiveWallpaper","clearSchedule");
			// Preview engines never set the alarm, so there is nothing to cancel.
			if (isPreview())
				return;
			AlarmManager alarms=(AlarmManager)context.getSystemService(ALARM_SERVICE);
			Intent intent=new Intent("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
			// The intent matches the one built in setSchedule (same action, request code 0), which
			// cancel needs in order to find that alarm.
			alarms.cancel(PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_IMMUTABLE));
		}
		
		private void drawMap()
		{
			if (debugLog.enabled)
				Log.d("MapLiveWallpaper","MapEngine.drawMap");
			// A request already in progress is left to finish; the new one is dropped.
			if (listener.loading)
				return;
			lastDrawTime=System.currentTimeMillis();
			// The old bitmap is only dereferenced, not recycled, so offset and surface callbacks
			// stop painting it until the listener stores a new one.
			if (BitmapUtility.isUsable(mapBitmap))
				mapBitmap=null;
			System.gc();
			redrawPending=false;
			mapRenderer.refresh(true);
			mapRenderer.updateTime();
			// The renderer and listener go to MapGraphics; the result comes back through the
			// listener's onProgressUpdated and onCompleted.
			MapGraphics.requestMap(mapRenderer,listener);
		}
		
		/**
		 * Draws <code>sourceImage</code> on the given canvas, shifted by <code>offsetX</code> and <code>offsetY</code>, then by the
		 * longitude of the map center. Also draws sun and moon if needed.
		 * 
		 * @param canvas	Canvas to draw on
		 * @param sourceImage	Map to draw on the canvas
		 * @param origin	original destination coordinates
		 * 
		 */
		private void drawTo(Canvas canvas, Bitmap sourceImage, Point origin)
		{
			if (debugLog.enabled)
				Log.v("MapLiveWallpaper","MapEngine.drawTo, starting origin = "+origin);
			// The origin is moved left by offsetX and by the centre longitude's share of the
			// width: with a scaledWidth of 1000 and a longitude of 90 degrees it moves 250 more
			// pixels.
			canvas.save();
			canvas.drawARGB(255,0,0,0);
			// Preview ignores the horizontal start position from showMap.
			if (isPreview())
				origin.x=0;
			origin.x-=offsetX;
			origin.y-=offsetY;
			if (mapCenter!=null)
				origin.x-=mapRenderer.scaledWidth*Math.toDegrees(mapCenter.lon)/360.0;
			else
			{
				Location location=ClockUtils.findFirstKnownLocation(MapLiveWallpaper.this);
				origin.x-=mapRenderer.outputWidth*location.getLongitude()/360.0;
			}
			canvas.translate(origin.x,origin.y);
			if (debugLog.enabled)
				Log.v("MapLiveWallpaper","MapEngine.drawTo, origin = "+origin);
			canvas.drawBitmap(sourceImage,0,0,null);
			// One extra copy fills a gap at either edge: with outputWidth 1000, origin.x -300 and
			// screenWidth/scale 900, the right edge ends at 700, so a copy is drawn at x 1000
			// relative to the origin, covering 700 to 900 on screen.
			int wrap=0;
			if (origin.x>0)
				wrap=-mapRenderer.outputWidth;
			else if (origin.x+mapRenderer.outputWidth<screenWidth/scale)
				wrap=mapRenderer.outputWidth;
			if (debugLog.enabled)
				Log.v("MapLiveWallpaper","MapEngine.drawTo, wrap = "+wrap);
			if (wrap!=0)
				canvas.drawBitmap(sourceImage,wrap,0,null);
			if (redrawPending)
			{
				// Sun and moon are given the inverse of the canvas scale.
				mapRenderer.drawSun(canvas,1.0f/scale);
				mapRenderer.drawMoon(canvas,1.0f/scale);
			}
			canvas.restore();
		}
		
		/**
		 * Converts scroll fractions into map pixels: scrollX 0.5, screenWidth 1080, zoom 1 and
		 * scale 0.5 give x 1080; scrollY 0.5 gives y 0, and the vertical term is halved.
		 */
		private Point computeOffset()
		{
			return new Point(
					Math.round(scrollX*screenWidth/(zoomLevel*scale)),
					Math.round((0.5f-scrollY)*screenHeight/(zoomLevel*2.0f*scale)));
		}
		
		private void updateLayout()
		{
			// Before onSurfaceChanged the screen size is unknown, so an unscaled layout with the
			// renderer's own vertical offset is used.
			if (screenHeight==0)
			{
				scale=1.0f;
				offsetX=0;
				offsetY=mapRenderer.yOffset;
				return;
			}
			// Scale fits the map's height first: a 2000-pixel screen and a scaledHeight of 1000
			// give 2.
			scale=(float)screenHeight/mapRenderer.scaledHeight;
			if (screenWidth==0)
			{
				// Only offsetX changes here; offsetY keeps its previous value.
				offsetX=screenSize.x/4;
				return;
			}
			// If the height-fitted map is wider than the screen, the overflow is split evenly:
			// outputWidth 1000 at scale 2 on a 1080 screen gives offsetX (2000-1080)/2/2 = 230.
			// Otherwise the map is refitted to the width.
			if (screenWidth<mapRenderer.outputWidth*scale)
			{
				offsetX=Math.round(((mapRenderer.outputWidth*scale)-screenWidth)/scale/2.0f);
				offsetY=Math.round((mapRenderer.outputHeight*scale-screenHeight)/scale/2.0f
						+mapRenderer.yOffset);
			}
			else
			{
				scale=(float)screenWidth/mapRenderer.outputWidth;
				offsetX=0;
				offsetY=Math.round((mapRenderer.outputHeight*scale-screenHeight)/scale/2.0f);
			}
		}
		
		private void refresh(String action)
		{
        	if (debugLog.enabled)
        		Log.d("MapLiveWallpaper","refresh");
			needsRedraw=true;
			// Only the on-demand action shows partial progress; periodic and one-shot refreshes
			// wait for the finished map.
			loadingFromNetwork="com.garvatec.android.action.MAP_UPDATE_ON_DEMAND".equals(action);
			mapRenderer.refresh(true);
			// When centred on the sun, the cached position is cleared so the new map uses the
			// current one.
			if (mapCenter != null) {
				mapRenderer.clearSunPosition();
				mapCenter=mapRenderer.getSunPosition();
			}
			drawMap();
		}
		
		/**
		 * Schedules periodic map updates from the "interval" preference in minutes;
		 * FLAG_CANCEL_CURRENT replaces any earlier pending intent. A non-numeric value makes
		 * parseInt throw.
		 */
		private void setSchedule()
		{
			if (debugLog.enabled)
				Log.d("MapLiveWallpaper","setSchedule");
			if (isPreview())
				return;
			AlarmManager alarms=(AlarmManager)context.getSystemService(ALARM_SERVICE);
			Intent intent=new Intent("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
			PendingIntent pending=PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
			int minutes=Integer.parseInt(prefs.getStringRes("interval",R.string.pref_interval_default));
			long intervalMsecs;
			// 15, 30 and 60 minutes use the platform's inexact intervals; any other value uses an
			// exact repeat of minutes*60000 ms.
			switch(minutes)
			{
			case 15:
				intervalMsecs=AlarmManager.INTERVAL_FIFTEEN_MINUTES;
				break;
			case 30:
				intervalMsecs=AlarmManager.INTERVAL_HALF_HOUR;
				break;
			case 60:
				intervalMsecs=AlarmManager.INTERVAL_HOUR;
				break;
			default:
				intervalMsecs=-1;
			}
			int elapsed=(int)(minutes*60*1000L);
			// The two currentTimeMillis calls cancel out to about lastDrawTime + elapsed: with a
			// 20-minute interval and a draw 5 minutes ago, the first alarm comes 15 minutes from
			// now.
			long startTime=System.currentTimeMillis()+elapsed-(System.currentTimeMillis()-lastDrawTime);
			if (intervalMsecs==-1)
				alarms.setRepeating(AlarmManager.RTC,startTime,elapsed,pending);
			else
				alarms.setInexactRepeating(AlarmManager.RTC,startTime,intervalMsecs,pending);
		}
		
		/**
		 * Paints a bitmap in one of three ways: narrower than the wallpaper, at a steady zoom, or
		 * while animating toward targetZoom.
		 */
		private void showMap(Bitmap mapImage)
		{
			if (debugLog.enabled)
				Log.v("MapLiveWallpaper","MapEngine.showMap, image = "+mapImage);
			if (!BitmapUtility.isUsable(mapImage))
			{
				Log.w("MapLiveWallpaper","MapEngine.showMap called with null mapImage");
				return;
			}
			if (!visible)
				return;
			SurfaceHolder holder=getSurfaceHolder();
			Canvas canvas=null;
			try
			{
				if (mapImage.getWidth()<screenSize.x)
				{
					// Image narrower than the wallpaper
					int originX=(screenSize.x/2-mapImage.getWidth())/2;
					// The image is centred vertically, then drawTo shifts both axes again by the
					// layout offsets and longitude. Horizontally, a 2160 wallpaper and an 800
					// image give originX (1080-800)/2 = 140.
					int originY=(screenSize.y-mapImage.getHeight())/2-offsetY;
					canvas=holder.lockCanvas();
					if (canvas!=null)
						drawTo(canvas,mapImage,new Point(originX,originY));
				}
				else if (targetZoom==zoomLevel)
				{
					canvas=holder.lockCanvas();
					if (canvas!=null)
					{
						canvas.scale(scale,scale,0,0);
						// zoomCenter is set whenever the level reaches 2: by onCreate from saved
						// prefs or by the double tap.
						if (zoomLevel>1.5)
							canvas.scale(zoomLevel,zoomLevel,zoomCenter.x,zoomCenter.y);
						drawTo(canvas,mapImage,computeOffset());
					}
				}
				else
				{
					// Animate the zoom in small steps until it leaves the 1..2 range
					float steps=Math.signum(targetZoom-zoomLevel)*0.05f;
					zoomLevel+=steps;
					canvas=null;
					while (true)
					{
						canvas=holder.lockCanvas();
						if (canvas!=null)
						{
							canvas.scale(scale,scale,0,0);
							canvas.scale(zoomLevel,zoomLevel,zoomCenter.x,zoomCenter.y);
							drawTo(canvas,mapImage,computeOffset());
							holder.unlockCanvasAndPost(canvas);
							// Cleared after posting so the finally block won't unlock the same
							// canvas again.
							canvas=null;
							try
							{
								Thread.sleep(10);
							}
							catch (InterruptedException e)
							{
								// An interrupt ends the animation early; targetZoom still takes
								// the current level.
								break;
							}
						}
						zoomLevel+=steps;
						if (!(1.0f<=zoomLevel&&zoomLevel<=2.0f))
							break;
					}
					targetZoom=zoomLevel;
				}
			}
			finally
			{
				// Unlocks a canvas left locked by an exception in the drawing code.
				if (canvas!=null)
					holder.unlockCanvasAndPost(canvas);
			}
			System.gc();
		}
		
		/**
		 * Despite the name, draws a message bitmap; an OutOfMemoryError leaves the screen as it
		 * was.
		 */
		private void showMapFromCache(String message)
		{
			try
			{
				// A message has no sun or moon drawn over it.
				redrawPending=false;
				showMap(WallpaperHelper.INSTANCE.createMessageBitmap(message,screenSize));
			}
			catch (OutOfMemoryError e)
			{}
		}
		
		private final BroadcastReceiver updateReceiver=new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context ctx,Intent intent)
			{
				String action=intent.getAction();
				if (debugLog.enabled)
					Log.d("MapLiveWallpaper","updateReceiver.onReceive, action="+action);
				if (WallpaperHelper.INSTANCE.isUpdateAction(action))
				{
					// Only the on-demand action sets the renderer flag; broadcasts arriving during
					// a load are ignored.
					mapRenderer.setFlag(
							"com.garvatec.android.action.MAP_UPDATE_ON_DEMAND".equals(action));
					if (!listener.loading)
						refresh(action);
				}
			}
		};
		
		@Override
		public Bundle onCommand(String action,int x,int y,int z,Bundle extras,boolean resultRequested)
		{
			if (debugLog.enabled)
				Log.d("MapLiveWallpaper","onCommand, action="+action);
			if (WallpaperHelper.INSTANCE.isUpdateAction(action))
			{
				// Unlike the receiver, commands always set the flag and call refresh; while
				// loading, drawMap still returns early, but needsRedraw and loadingFromNetwork are
				// updated.
				mapRenderer.setFlag(true);
				refresh(action);
			}
			return null;
		}
		
		@TargetApi(27)
		@Override
		public WallpaperColors onComputeColors()
		{
			// Colors come from the bundled thumbnail, computed once per engine, not from the live
			// map.
			if (mWallpaperColors==null)
				mWallpaperColors=WallpaperColors.fromBitmap(BitmapFactory
						.decodeResource(getResources(),R.drawable.map_lwp_thumbnail));
			return mWallpaperColors;
		}
		
		@Override
		@SuppressLint("MissingPermission")
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			if (debugLog.enabled)
				Log.d("MapLiveWallpaper","MapEngine.onCreate");
			
			Intent home=new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			// Launchers that start on the leftmost screen get homeScrollX 0, which
			// onOffsetsChanged uses as its zero point.
			String launcher=home.resolveActivity(getPackageManager()).getPackageName();
			for (String ll: getResources().getStringArray(R.array.lwp_home_left_launchers))
			{
				if (launcher.equals(ll))
				{
					homeScrollX=0.0f;
					break;
				}
			}
			scrollX=homeScrollX;
			int x=prefs.getInt("zoomX", -1);
			int y=prefs.getInt("zoomY", -1);
			// Restores a zoom saved by the double tap; a saved coordinate of 0 isn't restored.
			if (x>0&&y>0)
			{
				zoomCenter=new Point(x,y);
				targetZoom=zoomLevel=2.0f;
			}
			if (isPreview())
			{
				if (mapBitmap==null)
				{
					String localFile=terraFileOps.findCachedFile(new CachedMapFilter());
					if (TextUtils.isEmpty(localFile))
					{
						// No local copy
						loadingFromNetwork=true;
						needsRedraw=true;
					}
					else
					{
						// Local copy available
						loadingFromNetwork=false;
						needsRedraw=true;
						BitmapFactory.Options opts=new BitmapFactory.Options();
						opts.inPreferredConfig=Bitmap.Config.RGB_565;
						// RGB_565 stores two bytes per pixel instead of four.
						mapBitmap=terraFileOps.loadBitmap(localFile,false,opts);
					}
					// Both preview branches end here with needsRedraw and loadingFromNetwork
					// false.
					needsRedraw=false;
					loadingFromNetwork=false;
				}
				else
				{
					loadingFromNetwork=true;
					needsRedraw=true;
				}
			}
			setTouchEventsEnabled(true);
			IntentFilter filter=new IntentFilter();
			filter.addAction("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND");
			filter.addAction("com.garvatec.android.action.MAP_UPDATE_PERIODIC");
			filter.addAction("com.garvatec.android.action.MAP_UPDATE_ONE_SHOT");
			// On API 33 and later the receiver is registered as not exported, so only this app's
			// broadcasts reach it.
			if (Build.VERSION.SDK_INT>=33)
				context.registerReceiver(updateReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(updateReceiver,filter);
			if (!isPreview())
			{
				try
				{
					// Logged only for the real wallpaper; analytics errors are logged and ignored.
					FirebaseAnalytics.getInstance(MapLiveWallpaper.this).logEvent( "wallpaper_map",null);
				}
				catch (Exception e)
				{
					if (debugLog.enabled)
						Log.w("MapLiveWallpaper","analytics failed: "+e.getMessage());
				}
			}
		}
		
		@Override
		public void onDestroy()
		{
			if (debugLog.enabled)
				Log.d("MapLiveWallpaper","MapEngine.onDestroy");
			super.onDestroy();
			if (needsRedraw)
				listener.release(!isPreview());
			clearSchedule();
			// Pairs with the registration in onCreate.
			context.unregisterReceiver(updateReceiver);
			System.gc();
		}
		
		@Override
		public void onOffsetsChanged(float xOffset,float yOffset,float xOffsetStep,float yOffsetStep,int xPixelOffset,int yPixelOffset)
		{
			if (debugLog.enabled)
				Log.v("MapLiveWallpaper","onOffsetsChanged, xOffset="+xOffset+", yOffset="+yOffset
						+", xOffsetStep="+xOffsetStep+", yOffsetStep="+yOffsetStep);
			// Scroll relative to the home page, in half-page steps: homeScrollX 0.5, xOffset 0.75
			// and step 0.25 give (0.5-0.75)/0.5 = -0.5. A zero step would divide by zero, so the
			// value is then not applied.
			float newValue=(homeScrollX-xOffset)/(2f*xOffsetStep);
			if (xOffsetStep!=0.0f&&newValue!=scrollX)
				scrollX=newValue;
			// A zero vertical offset is ignored, keeping the previous scrollY.
			if (yOffsetStep!=0.0f&&yOffset!=0.0f&&yOffset!=scrollY)
				scrollY=yOffset;
			if (BitmapUtility.isUsable(mapBitmap))
				showMap(mapBitmap);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder,int format,int width,int height)
		{
			if (debugLog.enabled)
				Log.d("MapLiveWallpaper","MapEngine.onSurfaceChanged, screenWidth = "+width+", screenHeight = "+height);
			super.onSurfaceChanged(holder,format,width,height);
			screenWidth=width;
			screenHeight=height;
			// The layout has to follow the new size before anything is drawn, since showMap and
			// drawTo use scale and offsets.
			updateLayout();
			if (BitmapUtility.isUsable(mapBitmap))
				showMap(mapBitmap);
			else
				drawMap();
		}
		
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			if (debugLog.enabled)
				Log.v("MapLiveWallpaper","onTouchEvent, event="+event.describeContents());
			// The detector field is declared last but set when the engine is constructed, so it
			// exists by the first touch.
			gestureDetector.onTouchEvent(event);
			super.onTouchEvent(event);
		}
		
		@Override
		public void onVisibilityChanged(boolean v)
		{
			if (debugLog.enabled)
				Log.d("MapLiveWallpaper","MapEngine.onVisibilityChanged, visibility="+v);
			visible=v;
			if (v)
			{
				Resources res=context.getResources();
				// "sun" centres the map on the sun's position; anything else falls back to a known
				// location in drawTo.
				if ("sun".equals(prefs.getString("map_center",res.getString(R.string.pref_map_center_default))))
					mapCenter=mapRenderer.getSunPosition();
				else
					mapCenter=null;
				zoneInfo=LocalZone.Companion.get(context);
				// Only a coordinate-only place is kept.
				if (zoneInfo!=null&&!zoneInfo.isCoordinateOnly())
					zoneInfo=null;
				mapRenderer.refresh(false);
				int zoneCode=mapRenderer.getCacheCode();
				// A new cache code means the current image is out of date: it is recycled, the
				// layout recomputed, and a new one requested below.
				if (zoneCode!=lastZoneHash)
				{
					mapBitmap=BitmapUtility.recycle(mapBitmap);
					needsRedraw=true;
					mapRenderer.setFlag(isPreview());
					lastZoneHash=zoneCode;
					updateLayout();
				}
				if (BitmapUtility.isUsable(mapBitmap))
					showMap(mapBitmap);
				else
				{
					// With no usable bitmap, progress updates are painted while the new map loads.
					loadingFromNetwork=true;
					drawMap();
				}
				doubleTapEnabled=prefs.getBoolean("doubletap",res.getBoolean(R.bool.pref_doubletap_default));
				// Alarms run only while visible and are cancelled when hidden.
				setSchedule();
			}
			else
				clearSchedule();
		}
		
		/**
		 * Receives map results for its engine; loading is true from the first progress update
		 * until completion or release, and drawMap does nothing while it is true.
		 */
		private class MapEngineListener extends MapDrawingListener
		{
			boolean loading;
			
			@Override
			public void onCompleted()
			{
				if (debugLog.enabled)
					Log.d("MapLiveWallpaper","MapWallpaperListener.onCompletion, result.succeeded = "+getProgress().success);
				if (getProgress().success)
				{
					// Stored before painting so offset and surface callbacks can repaint it.
					mapBitmap=getProgress().bitmap;
					redrawPending=true;
					showMap(getProgress().bitmap);
					loadingFromNetwork=false;
				}
				else
				{
					String message=context.getString(R.string.cant_display_map)+"\n";
					if (isPreview())
						message+=context.getString(R.string.check_network);
					else
					{
						message+=context.getString(R.string.will_retry);
						AlarmManager alarms=(AlarmManager)context.getSystemService(ALARM_SERVICE);
						Intent intent=new Intent("com.garvatec.android.action.MAP_UPDATE_ONE_SHOT");
						PendingIntent pending=PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_IMMUTABLE);
						// Retries once, five minutes later, by elapsed time; updateReceiver
						// receives the broadcast and refreshes.
						alarms.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+5*60*1000L,pending);
					}
					// Error (probably network problem) - load cached copy if there is one
					String localFile=terraFileOps.findCachedFile(new CachedMapFilter());
					if (!TextUtils.isEmpty(localFile))
					{
						// Local copy available, show it
						BitmapFactory.Options opts=new BitmapFactory.Options();
						opts.inPreferredConfig=Bitmap.Config.RGB_565;
						mapBitmap=terraFileOps.loadBitmap(localFile,false,opts);
						redrawPending=true;
						showMap(mapBitmap);
					}
					else
					if (!BitmapUtility.isUsable(mapBitmap))
						// No local copy and nothing shown yet: show the error message
						showMapFromCache(message);
				}
				loading=false;
			}
			
			@Override
			public void onProgressUpdated()
			{
				if (debugLog.enabled)
					Log.d("MapLiveWallpaper","MapWallpaperListener.onProgress: "+loadingFromNetwork);
				loading=true;
				if (loadingFromNetwork)
				{
					try
					{
						if (getProgress().bitmap!=null)
						{
							mapBitmap=getProgress().bitmap;
							showMap(getProgress().bitmap);
						}
					}
					catch (OutOfMemoryError e)
					{
						// Memory error - stop showing progress
						if (debugLog.enabled)
							Log.w("MapLiveWallpaper","Out of memory - discontinuing progress messages");
						// Later progress updates stop painting; the final map still arrives
						// through onCompleted.
						loadingFromNetwork=false;
					}
				}
			}
			
			@Override
			public void release(boolean keep)
			{
				loading=false;
				super.release(keep);
			}
			
			@Override
			public void onIdle()
			{
				// The one-shot action leaves loadingFromNetwork false, so no partial images are
				// shown.
				refresh("com.garvatec.android.action.MAP_UPDATE_ONE_SHOT");
			}
		}
		
		private final GestureDetector gestureDetector=new GestureDetector(
				context,
				new GestureDetector.SimpleOnGestureListener()
				{
					@Override
					public boolean onDoubleTap(MotionEvent e)
					{
						if (debugLog.enabled)
							Log.d("MapLiveWallpaper","onDoubleTap: x="+e.getX()+",  y="+e.getY());
						if (visible&&doubleTapEnabled)
						{
							// Toggles the zoom. Zooming in saves the tap as a map point: tap x
							// 540, scale 0.5 and offset x 1080 give 540/0.5-1080 = 0. Zooming out
							// removes the saved point, so onCreate won't restore it.
							if (zoomLevel<1.5)
							{
								targetZoom=2.0f;
								Point offset=computeOffset();
								zoomCenter=new Point(
										(int)(e.getX()/scale-offset.x),
										(int)(e.getY()/scale-offset.y));
								prefs.edit()
										.putInt("zoomX",zoomCenter.x)
										.putInt("zoomY",zoomCenter.y)
										.apply();
							}
							else
							{
								targetZoom=1.0f;
								prefs.edit()
										.remove("zoomX")
										.remove("zoomY")
										.apply();
							}
							if (BitmapUtility.isUsable(mapBitmap))
								showMap(mapBitmap);
						}
						// Consumes every double tap, even when zoom is off or the wallpaper is
						// hidden.
						return true;
					}
				});
	}
}
