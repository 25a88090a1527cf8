/*
 * Works out, from preferences and the constructor's flags, which map layers are on, how large the
 * map image is, and where the sun and moon fall on screen for the current instant, then draws the
 * sun and a phase-shaded moon onto a canvas. The constructor stores its arguments, then runs
 * initResources and refresh. refresh rebuilds the layer bitmask and, when needed, the sizes; both
 * feed the cache key and the CacheFilter. updateTime moves the instant and drops the cached sun
 * and moon positions so the next draw recomputes them. drawMoon calls getSunPosition first because
 * the moon's shading angle is taken from the sun's screen point.
 */
package com.garvatec.android.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.TerraFileOps;
import com.garvatec.android.res.DrawableIds;
import com.garvatec.android.res.StringIds;

import java.io.File;
import java.io.FilenameFilter;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.FileOperations;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.Utils;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.spacetime.MapUtility;

import org.joda.time.Instant;

public class MapRenderer implements Cloneable {
	public Context context;
	public PrefsWrapper prefs;
	public TerraFileOps fileOps;
	protected Resources resources;
	public Bitmap.Config bitmapConfig;
	protected DisplayMetrics metrics;
	protected long maxMemory;
	public float density;
	private int bodyRadius;
	/**
	 * outputWidth/outputHeight size the final image; scaledWidth/scaledHeight size the drawn map,
	 * which can be smaller; yOffset shifts body positions vertically.
	 */
	public int outputWidth = 0, scaledWidth = 0, outputHeight = 0, scaledHeight = 0, yOffset = 0, mapType;
	final int flags;
	public int intervalMinutes, cacheLimit = 10, options, layers = 0, selectedIndex = -1;
	/** Alpha of the night shadow, 1 to 255; 0 or less means 208. */
	public int lastKey;
	/**
	 * Per-install offset in milliseconds, from 0 up to one hour, kept in the "jitter" preference
	 * and subtracted by getJitteredTime; a stored 0 counts as unset.
	 */
	private int jitter;
	public CacheFilter cacheFilter;
	public long updatedAt = 0;
	private Instant instant;
	private String packageName, prefix;
	private boolean wallpaper;
	private final int baseWidth, baseHeight;
	private final Point moonScreenPoint = new Point(), sunScreenPoint = new Point();
	/**
	 * 'm' selects Mercator sizing and Mercator latitude placement; any other value places latitude
	 * linearly.
	 */
	protected char projection = 0;
	private float pixelsPerDegree;
	private Bitmap sunBitmap, moonBitmap;
	private AstroCalc.MoonPosition moonPosition;
	private AstroCalc.SunPosition sunPosition = null;
	private long moonPhaseTime = 0;
	
	static {
		BaseApplication.LoggingConfig logging = BaseApplication.loggingConfig;
	}
	
	/**
	 * The context is reduced to the application context, and a null prefs gets a fresh
	 * PrefsWrapper. Bits of flags choose which layer groups refresh reads.
	 */
	public MapRenderer(Context context, PrefsWrapper prefs, int mapType, int flags, int w, int h, int options) {
		this.context = context.getApplicationContext();
		if (prefs == null) this.prefs = new PrefsWrapper(this.context);
		else this.prefs = prefs;
		this.mapType = mapType;
		this.flags = flags;
		baseWidth = w;
		baseHeight = h;
		this.options = options;
		initResources();
		refresh(false);		
	}

	/** A flat map with the globe's layers (the "globe_" preferences), size pixels wide */
	public MapRenderer(Context context, PrefsWrapper prefs, int size, int options) {
		// Fixed mapType 1 and flags 7, which sets flag bits 1, 2 and 4.
		this(context, prefs, 1, 7, size, size, options);
	}

	private void loadInterval() {
		// The preference is stored as a string, so a non-numeric value makes parseInt throw
		// NumberFormatException.
		intervalMinutes = Integer.parseInt(prefs.getStringRes("interval",
				StringIds.interval_default));		
	}
	
	/**
	 * Prefixes the key; a stored value wins, otherwise the bool resource "pref_<prefixed
	 * key>_default" is used, or false when none exists. Example: mapType 1 and "sea" read
	 * "globe_sea", with default "pref_globe_sea_default".
	 */
	private boolean readBoolPref(String key) {
		key = prefix + key;
		if (prefs.contains(key)) return prefs.getBoolean(key, false);
		int id = resources.getIdentifier("pref_" + key + "_default",
				"bool", packageName);
		if (id == 0) return false;
		return prefs.getBoolean(key,resources.getBoolean(id));
	}
	private void initResources() {
		fileOps = new TerraFileOps(context);
		packageName = context.getPackageName();
		resources = context.getResources();
		metrics = resources.getDisplayMetrics();
		density = metrics.density;
		bodyRadius = (int)(density * 9);
		if (isRealTime()) instant = new Instant(ClockUtils.getCurrentDateTime(context));
		else instant = new Instant();
		maxMemory = Runtime.getRuntime().maxMemory();
		// More than 32 MiB of heap allows 4-byte ARGB_8888 pixels; otherwise the 2-byte RGB_565
		// format is used.
		if(maxMemory > 32*1024*1024) bitmapConfig = Bitmap.Config.ARGB_8888;
		else bitmapConfig = Bitmap.Config.RGB_565;
		if (prefs == null) prefs = new PrefsWrapper(context);
		// prefix must be set before any readBoolPref call, because every preference key is built
		// from it.
		if (mapType == 0) prefix = "";
		else prefix = "globe_";
		loadInterval();			
		jitter = prefs.getInt("jitter", 0);
		if (jitter == 0) {
			jitter = (int)(3.6e+6*Math.random());
			prefs.edit().putInt("jitter",jitter).apply();
		}
	}
	
	boolean isOptionTwo() {
		return (options & 2) > 0;
	}
	/**
	 * Set or redetect the map pieces
	 * @param force recompute the map size even if it is already set
	 * @return Whether the map key has changed
	 */
	public boolean refresh(boolean force) {
		String key;
		// The key is captured before layers and sizes change, so the return value can compare the
		// old key with the new one.
		key = getFullCacheKey().toString();
		// Set map options
		if (mapType == 0) prefix = "";
		else prefix = "globe_";
		loadInterval();
		// Each group selected in flags ORs its bits in, so a bit set by two groups is harmless.
		layers = 0;
		if ((flags & 1) > 0) {
			if (readBoolPref("day")) layers |= 64;
			layers |= 1;
			if (!readBoolPref("sea")) layers |= 2;
			// With mapType 2 on a large-memory device, this group skips the shadow and
			// sunrise/sunset bits.
			if (!(mapType == 2 && ClockUtils.isLargeMemoryDevice(context))) {
				if (readBoolPref("shadow")) layers |= 16;
				// Bit 256 needs bits 16 and 64 to be set already, so it must follow them.
				if (hasLayer(16) && hasLayer(64) && readBoolPref("sun_riset")) layers |= 256;
			}
		} 
		if ((flags & 8) > 0) {
			if (readBoolPref("day")) layers |= 64;
			layers |= 1;
			if (!readBoolPref("sea")) layers |= 2;
			// Bit 16 is set only by the flags-1 and flags-2 groups; here only the flags-1 group,
			// which runs earlier, can have supplied it.
			if (hasLayer(16) && hasLayer(64) && readBoolPref("sun_riset")) layers |= 256;				
		} 
		if ((flags & 2) > 0) { 
			if (readBoolPref("day")) layers |= 64;
			if (readBoolPref("citylights")) layers |= 32;
			if (readBoolPref("shadow")) layers |= 16;
		}
		if ((flags & 4) > 0) { 
			if (readBoolPref("day")) layers |= 64;
			if (readBoolPref("sun_riset")) layers |= 256;
			if (!readBoolPref("sea")) layers |= 2;
			if (readBoolPref("clouds")) layers |= 8;
			if (readBoolPref("ice")) layers |= 4;
		}
		if ((mapType == 2) && ((flags & 7) > 0)) {
			if (readBoolPref("atmo")) layers |= 128;
		}
		// Labels are only read when markers are on.
		if (readBoolPref("markers")) {
			layers |= 0x200;
			if (readBoolPref("labels")) layers |= 1024;
		}
		wallpaper = readBoolPref("wallpaper");
		// A projection change zeroes scaledWidth, which forces the size block below to run even
		// without force.
		updateProjection();
		// Set map size
		if (force || scaledWidth == 0) {
			if (projection != 'm') {
				// The map is 2:1, starting from the larger of the requested width and the device's
				// maximum image size.
				scaledWidth = Math.max(baseWidth,ClockUtils.getMaxImageSize(context));
				scaledHeight = scaledWidth/2;
				// Counts one channel, plus one if bit 4 or 16 is set and one if bit 8 or 32 is
				// set, to estimate memory at 4 bytes per pixel per channel.
				int channels = 1;
				if ((layers & 0x14) > 0) channels++;
				if ((layers & 0x28) > 0) channels++;				
				// Halves the width while it exceeds twice the base width or the estimate reaches
				// maxMemory. Example: base 500 and start 2048 give 2048, then 1024, then 512,
				// where the loop stops. With base 0 only memory limits the width.
				while ((baseWidth > 0 && scaledWidth > 2*baseWidth)
						|| (scaledWidth*scaledHeight*channels*4 >= maxMemory)) {
					if (scaledWidth > baseWidth && scaledWidth/2 < baseWidth)
						// Snap to the base width when halving would undershoot it
						scaledWidth = baseWidth; 
					else scaledWidth /= 2;	
					scaledHeight = scaledWidth/2;
				}
				outputWidth = scaledWidth;
				outputHeight = scaledHeight;					
			} else { //mercator
				final DisplayMetrics displays = metrics;
				// The Mercator width is capped at twice the smaller screen side and at
				// sqrt(maxMemory)/5. Example: a 256 MiB heap gives 16384/5 = 3276, so a 1080x1920
				// screen limits it to 2160.
				int canvasMax = Math.min(displays.widthPixels,
						displays.heightPixels)*2;
				scaledWidth = Math.min(canvasMax
						,(int) (Math.sqrt(maxMemory)/5));
				// A non-positive base width counts as square. Portrait bases cap the map at the
				// base height and keep it square. Landscape bases cap it at the base width, derive
				// its height from the ratio and output exactly the base size.
				float aspectRatio = baseWidth <= 0 ? 1
						: (float)baseWidth/baseHeight;		
				if (aspectRatio < 1) { 
					if (baseHeight > 0) {
						scaledWidth = Math.min(baseHeight, scaledWidth);
						scaledHeight = Math.min(baseHeight,scaledWidth);
					} else scaledHeight = scaledWidth;
					outputWidth = scaledWidth;
					outputHeight = Math.max(scaledHeight, baseHeight);						
				} else if (baseWidth > 0) {
					scaledWidth = Math.min(baseWidth, scaledWidth);
					scaledHeight = Math.min(baseHeight,
							Math.round(scaledWidth/aspectRatio));
					outputWidth = baseWidth;
					outputHeight = baseHeight;					
				} else {
					outputWidth = scaledWidth;
					scaledHeight = outputHeight = Math.round(scaledWidth/aspectRatio);						
				}	
			}
			// The same pixels-per-degree value is used for latitude, keeping degrees square.
			pixelsPerDegree = scaledWidth/360f;
			// Uses getAspectRatio (scaledWidth/outputWidth); the rounded gap is halved by integer
			// division and clamped at 0.
			yOffset = Math.max(0,Math.round(outputHeight-scaledHeight/getAspectRatio())/2);
			// For mapType 0 the output gets one extra pixel row, and the bodies move up one pixel.
			if (mapType == 0) {
				outputHeight += 1;
				yOffset -= 1;
			}
		}
		// CacheFilter copies the key, time and interval when it is built, so it must be rebuilt
		// after they change.
		cacheFilter = new CacheFilter(this);
		// True when layers, sizes, projection, the overlay option or the interval-floored time
		// changed the key.
		return !getFullCacheKey().toString().equals(key);
	}
	public AstroCalc.SunPosition getSunPosition() {
		if (sunPosition == null) {
			sunPosition = new AstroCalc.SunPosition(getTimeMillis(), null);
			// Longitude in radians maps 0 to the centre and ±π to the edges. Example: width 1000
			// and lon π/2 give x = 750.
			sunScreenPoint.x = (int) (outputWidth*(0.5+sunPosition.lon/(2*Math.PI)));
			// North latitudes move up from the vertical centre; the position stays cached until
			// sunPosition is cleared.
			if (projection == 'm') sunScreenPoint.y = outputHeight/2 - (int)(MapUtility.mercatorY(Math.toDegrees(sunPosition.lat))*pixelsPerDegree); 					
			else sunScreenPoint.y = outputHeight/2 - (int)(Math.toDegrees(sunPosition.lat)*pixelsPerDegree);
			sunScreenPoint.y += yOffset;
		} 
		return sunPosition;
	}
	/**
	 * @return true if cache keys use the overlay suffix
	 */
	public boolean isOptionSixteen() {
		return (options & 0x10) > 0;
	}
	
	/**
	 * Bit 1 is the real-time option that isRealTime reads; asynchronous fetching is switched with
	 * it.
	 */
	public void setFlag(boolean flag) {
		if (flag) options |= 1;
		else options &= ~1;
		fileOps.setAsyncFetch(flag);
	}
	public void updateTime() {
		long now; 
		if (isRealTime()) now = ClockUtils.getOverrideTimeMillis();
		else now = System.currentTimeMillis();
		// A jump of more than a day discards the moon bitmap, so the phase is redrawn.
		if (Math.abs(now - getTimeMillis()) > 24 * 60 * 60 *1000)
				moonBitmap = null;
		instant = new Instant(now);
		cacheFilter = new CacheFilter(this);
		sunPosition = null; // force re-calculation
		moonPosition = null;
	}
	
	boolean isOptionFour() {
		return (options & 4) > 0;
	}
	
	public void drawMoon(Canvas c, float scale) {
		if (readBoolPref("moon")) {
			getSunPosition();
			if (moonPosition == null) {
				moonPosition = new AstroCalc.MoonPosition(getTimeMillis(), null);
				moonScreenPoint.x = (int) (outputWidth*(0.5+moonPosition.lon/(2*Math.PI)));
				if (projection == 'm') moonScreenPoint.y = outputHeight/2 - (int)(MapUtility.mercatorY(Math.toDegrees(moonPosition.lat))*pixelsPerDegree);
				else moonScreenPoint.y = outputHeight/2 - (int)(Math.toDegrees(moonPosition.lat)*pixelsPerDegree);
				moonScreenPoint.y += yOffset;
			}
			// The phase image is rebuilt when there is none or when it was made for a time more
			// than 4 hours away.
			if (moonBitmap == null || 
					Math.abs(moonPhaseTime - getTimeMillis())
					> 4 * 60 * 60 * 1000) {
				MoonPhase phase = new MoonPhase(getTimeMillis());
				// A disc 2*bodyRadius wide (18 dp) in the placeholder colour, which the phase then
				// shades.
				Bitmap bitmap = Bitmap.createBitmap(bodyRadius*2, bodyRadius*2,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(MapGraphics.placeholderColor);
				canvas.drawCircle(bodyRadius, bodyRadius, bodyRadius, paint);
				// Shift the sun across the date line so it lies within half a map width of the moon
				int sunX = sunScreenPoint.x;
				// Example: width 1000, moon at 900 and sun at 100: the 800 gap exceeds 500, so the
				// sun is taken at 1100.
				if (moonScreenPoint.x - sunX > outputWidth/2) sunX += outputWidth;
				else if (sunX - moonScreenPoint.x > outputWidth/2) sunX -= outputWidth;
				// The shadow angle comes from atan2 of the moon-to-sun offsets; past half phase it
				// is negated, otherwise it is 180 minus it.
				Bitmap b2 = phase.shadowBitmap(bitmap, false, 
						phase.phase > .5 ? -(float)Math.toDegrees(Math.atan2(moonScreenPoint.x - sunX,moonScreenPoint.y - sunScreenPoint.y)) 
						: 180 - (float)Math.toDegrees(Math.atan2(moonScreenPoint.x - sunX,moonScreenPoint.y - sunScreenPoint.y))
						,bodyRadius);
				moonBitmap = b2;
				moonPhaseTime = phase.time;
			}
			// Multiple bodies for scrollable map
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);	
			c.save();
			// Scaling about the body's centre keeps its position fixed while its size changes.
			c.scale(scale,scale, moonScreenPoint.x, moonScreenPoint.y);
			float y = moonScreenPoint.y - bodyRadius;
			// Draws copies one map width left and right; the offset is divided by scale because
			// the canvas is scaled. Example: scale 2 and width 1000 give 500 units, which is 1000
			// screen pixels.
			for (int i=-1; i<2; i++) {
				float x = moonScreenPoint.x - bodyRadius + i*(outputWidth/scale);
				c.drawBitmap(moonBitmap, x,y, paint);
			}					
			c.restore();
		}
	}
	
	public void drawSun(Canvas c, float scale) {
		if (readBoolPref("sun")) {
			getSunPosition();
			// The sun bitmap is decoded once and reused.
			if (sunBitmap == null) {
				sunBitmap = BitmapFactory.decodeResource(resources,
						DrawableIds.sun, new FileOperations.DecodeOptions());
			}
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			float w = sunBitmap.getWidth()/2f, h = sunBitmap.getHeight()/2f;
			c.save();
			c.scale(scale,scale,sunScreenPoint.x,sunScreenPoint.y);
			float y = sunScreenPoint.y - h;
			for (int i=-1; i<2; i++) {
				float x = sunScreenPoint.x - w + i*(outputWidth/scale);
				c.drawBitmap(sunBitmap, x,y, paint);
			}					
			c.restore();
		}
	}

	public String getMapKey(String suffix) {
		// The "map" key uses the output size; other suffixes use the scaled size.
		if (suffix.equals("map"))
			return MapUtility.buildKey(suffix,projection,outputWidth,outputHeight);
		else return MapUtility.buildKey(suffix,projection,scaledWidth,scaledHeight);
	}
	
	public void deleteCache() {
		fileOps.writeText(getCacheKey(), "");
	}
	
	public void saveCache(String key, CharSequence xmlStr) {
		// Writes only for "map_" keys or when the image cache's isOwned check passes, and in
		// real-time mode only while the time is current. Keys without an underscore are expanded
		// through getMapKey.
		if ((key.startsWith("map_") || TerraFileOps.getImageCache().isOwned(-5))
			&& (!isRealTime() || ClockUtils.isTimeCurrent())) {
			if (!key.contains("_")) key = getMapKey(key);
			fileOps.writeText(key, xmlStr.toString());
		}
	}

	public void clearSunPosition() {
		sunPosition = null;
	}
	
	public String getCacheKey() {
		// Example: layers 0x243 without option 16 gives "<map key>L243_fc_"; getFullCacheKey then
		// appends the minute number that CacheFilter parses.
		return getMapKey("map") + 'L'
				+ String.format("%x",layers) + (isOptionSixteen() ?
						"_ol_" : "_fc_");
	}
	
	public StringBuilder getFullCacheKey() {
		return new StringBuilder(getCacheKey()).append(getOffsetMinutes());
	}
	
	long getJitteredTime() {
		return instant.getMillis() - jitter;
	}
	
	public MapGraphics createSnapshot() {
		return new MapGraphics(this);
	}
	
	public float getAspectRatio() {
		return (float)scaledWidth/outputWidth;
	}

	public int getCacheCode() {
		// interval + 256 (0 for Mercator) + layers*512, negated when wallpaper is off. Example:
		// 15, 'e', layers 3 give 15+256+1536 = 1807, or -1807.
		int code = intervalMinutes +(projection == 'm' ? 0 : 256) 
			+ layers*512;
		if (!wallpaper) code *= -1;
		return code;
	}
	public long getTimeMillis() {
		if (instant == null) return System.currentTimeMillis();
		else return instant.getMillis();
	}

	public long getOffsetMinutes() {
		// Floors the time through Utils.floorToSeconds to steps of intervalMinutes*60 seconds;
		// dividing by 60000 yields minutes.
		return Utils
			.floorToSeconds(getTimeMillis(), intervalMinutes*60)/60000;
	}
	
	@Override
	public String toString() {
		return getFullCacheKey().toString();
	}
	
	/**
	 * Accepts names that start with the current cache key and whose last "_" part, after a
	 * 4-character extension is cut off, is within intervalMinutes of now. Example: now 28500010,
	 * interval 15 and name part 28500000 differ by 10, so the file is accepted. A non-numeric part
	 * gives false.
	 */
	public static class CacheFilter implements FilenameFilter {
		private final String prefix;
		private final long timeMinutes, toleranceMinutes;
		
		public CacheFilter(MapRenderer options) {
			prefix = options.getCacheKey();
			timeMinutes = options.getTimeMillis()/(long)60e3;
			toleranceMinutes = options.intervalMinutes;
		}
		@Override
		public boolean accept(File dir, String name) {
			if (!name.startsWith(prefix)) return false;
			String[] parts = name.substring(0, name.length() - 4).split("_");
			boolean result = false;
			try {
				int key = Integer.parseInt(parts[parts.length-1]);
				result = Math.abs(timeMinutes - key) < toleranceMinutes;  
			} catch (Exception e) {
				// ignore
			}
				
			return result;
		}

	}

	protected void updateProjection() {
		char c;
		// Only mapType 0 reads the projection preference, using its first character; other types
		// use 'e'.
		if (mapType == 0) c = prefs.getStringRes("map_projection",
				StringIds.map_projection_default).charAt(0);
		else c = 'e';
		if (projection != c) {
			projection = c;
			scaledWidth = scaledHeight = 0;
		}
	}
	boolean isRealTime() {
		return (options & 1) > 0;
	}
	
	public boolean hasLayer(int flag) {
		// True if any bit of flag is set in layers.
		return (flag & layers) > 0;
	}
}
