/*
 * Renders a globe as a disc in spherical projection on one square bitmap, layer by layer.
 * GlobeSpecs holds the settings and builds the cache keys. draw reads them and turns the canvas to
 * the chosen orientation, then paints the surface, then a day/night shadow or city lights, then
 * clouds, in that order. Each layer starts as an equirectangular bitmap that loadSpherical
 * reprojects around the centre location and caches under a name holding the centre rounded to 5
 * degrees. Decoding and reprojection retry at lower resolution after OutOfMemoryError, so a layer
 * can come back smaller than the disc and is then scaled up when drawn.
 */
package com.garvatec.android.globe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.TerraFileOps;
import com.garvatec.android.map.MapDrawingListener;
import com.garvatec.android.map.MapGraphics;
import com.garvatec.android.map.MapRenderer;
import com.garvatec.android.res.BoolIds;
import com.garvatec.android.res.StringIds;

import java.util.Locale;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.FileOperations;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.Utils;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.graphics.ShadowGraphics;
import name.raltelio.common.spacetime.MapUtility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GlobeGraphics extends MapGraphics {
	private static final BaseApplication.LoggingConfig logSettings = BaseApplication.loggingConfig;
	/**
	 * When false, loadSpherical skips its cache lookup and always reprojects; shadow caching does
	 * not read this flag.
	 */
	public static final boolean useCache = true;
	private GlobeSpecs specs;
	/**
	 * Taken from the "interval" preference; loadShadow multiplies it by 60 and rounds the shadow
	 * time to that many seconds, so one cached shadow serves a whole interval.
	 */
	private int updateInterval;

	/**
	 * The disc is drawSize = size-2 pixels, centred in a size×size output; draw translates by the
	 * 1-pixel margin on each side.
	 */
	public static class GlobeSpecs extends MapRenderer {
		/**
		 * Set by refresh: +1 or -1 for north or south up, doubled to ±2 for the ecliptic
		 * orientations. draw turns 180° when it is negative and applies the ecliptic tilt when its
		 * magnitude exceeds 1.
		 */
		private int orientationSign;
		private int drawSize;
		/**
		 * True only when isLargeMemoryDevice holds and the widget_day_gradient preference is on;
		 * draw then shades with the LIGHT_SIDE gradient.
		 */
		public boolean dayGradient;

		public GlobeSpecs(Context context, PrefsWrapper prefs, int size, int flags) {
			super(context, prefs, 1, 7, size, size, flags);
			if (logSettings.enabled) Log.d("GlobeGraphics", "GlobeSpecs constructor, diameter = " + size);
			drawSize = size-2;
			outputWidth = outputHeight = scaledWidth = scaledHeight = size;
			// A zero offset puts every layer draw, and every scale pivot, at the translated disc
			// origin.
			yOffset = 0;
			cacheFilter = new CacheFilter(this);
			// With more than 32 MiB of heap the output is ARGB_8888; otherwise ARGB_4444 halves
			// its memory.
			if (maxMemory > (33554432)) bitmapConfig = Bitmap.Config.ARGB_8888;
			else bitmapConfig = Bitmap.Config.ARGB_4444;
		}

		@Override
		protected void updateProjection() {
			projection = 's';
		}

		// Packs the globe preferences into one flag word; negative when not used as wallpaper.
		public static int buildFlags(Context context, PrefsWrapper prefs) {
			// A null prefs argument is replaced by a fresh wrapper for the context.
			if (prefs == null) prefs = new PrefsWrapper(context);
			Resources r = context.getResources();
			int temp = 0;
			if (prefs.getBooleanRes("globe_accel", BoolIds.GLOBE_ACCEL)) temp += 1;
			if (prefs.getBooleanRes("globe_ew", BoolIds.GLOBE_EW)) temp += 2;
			// The interval preference is added as a plain number into the low bits, next to the 1
			// and 2 flags.
			temp += Integer.parseInt(prefs.getStringRes("interval", StringIds.interval_default));
			if (prefs.getBooleanRes("globe_clouds", BoolIds.GLOBE_CLOUDS)) temp += 256;
			if (prefs.getBooleanRes("globe_shadow", BoolIds.GLOBE_SHADOW)) {
				temp += 512;
				// The city-lights bit is counted only when the shadow bit is set.
				if (prefs.getBooleanRes("globe_citylights", BoolIds.GLOBE_CITYLIGHTS)) temp += 1024;
			}
			if (prefs.getBooleanRes("globe_ice", BoolIds.GLOBE_ICE)) temp += 2048;
			String orientation = prefs.getStringRes("globe_orientation", StringIds.ORIENTATION_DEFAULT);
			switch (orientation) {
				case "north":
					temp += 4096;
					break;
				case "south":
					temp += 8192;
					break;
				case "ecliptic_north":
					temp += 16384;
					break;
				case "ecliptic_south":
					temp += 32768;
					break;
				default:
					// Any other orientation sets both the north and the south bits (4096 + 8192).
					temp += 12288;
					break;
			}
			if (prefs.getBooleanRes("globe_stars", BoolIds.GLOBE_STARS)) {
				temp += 65536;
			}
			if (prefs.getBooleanRes("globe_sun", BoolIds.GLOBE_SUN)) {
				temp += 131072;
			}
			if (prefs.getBooleanRes("globe_moon", BoolIds.GLOBE_MOON)) {
				temp += 262144;
			}
			String center = prefs.getString("globe_center", r.getString(StringIds.GLOBE_CENTER_DEFAULT));
			if ("sun".equals(center)) {
				temp += 2097152;
			}
			if (prefs.getBoolean("widget_day_gradient", true)) {
				temp += 4194304;
			}
			if (!prefs.getBooleanRes("globe_wallpaper", BoolIds.GLOBE_WALLPAPER)) {
				// Example: acceleration on, interval "15", north, everything else off, not the
				// wallpaper: 1 + 15 + 4096 = 4112, returned as -4112.
				temp *= -1;
			}
			return temp;
		}

		/**
		 * With the "sun" centre, the disc is centred on the point under the sun at the renderer's
		 * current time; otherwise it uses the first known location from ClockUtils.
		 */
		private Location getCenterLocation () {
			if ("sun".equals(prefs.getString("globe_center", resources.getString(StringIds.GLOBE_CENTER_DEFAULT)))) {
				return new AstroCalc.SunPosition(getTimeMillis(), null).getLocation();
			} else {
				return ClockUtils.findFirstKnownLocation(context);
			}
		}

		@Override
		public boolean refresh(boolean force) {
			super.refresh(force);
			String orientation = prefs.getStringRes("globe_orientation", StringIds.ORIENTATION_DEFAULT);
			// Example: "ecliptic_south" ends with "south", giving -1, and starts with "ecliptic",
			// giving -2; "north" gives 1.
			if (orientation.endsWith("south")) orientationSign = -1;
			else orientationSign = 1;
			if (orientation.startsWith("ecliptic")) orientationSign *= 2;
			dayGradient = isLargeMemoryDevice(context)
					&& prefs.getBoolean("widget_day_gradient", true);
			// Rebuilt after orientationSign and dayGradient change, because getCacheKey reads
			// both.
			cacheFilter = new CacheFilter(this);
			return true;
		}

		@Override
		public String getMapKey(String keyPrefix) {
			return keyPrefix + "_s_" + drawSize;
		}

		@Override
		public String getCacheKey() {
			// Example: centre 47.3, -122.4, ecliptic south, gradient on: the suffix
			// "45_-120_-2_d_" is appended to the base key.
			return super.getCacheKey()
                    + String.format(Locale.US, "%d_%d_%d_%s", roundToFive(getCenterLocation().getLatitude()),
									roundToFive(getCenterLocation().getLongitude()),
									orientationSign,
									dayGradient ? "d_" : "n_");
		}
		
		@Override
		public MapGraphics createSnapshot() {
			// The snapshot draws with this spec, since the GlobeGraphics constructor keeps it as
			// its specs.
			return new GlobeGraphics(this);
		}
	}

	// Rounds a coordinate to the nearest multiple of 5 degrees.
	private static long roundToFive(double value) {
		// Math.round rounds halves upward: 47.3 gives 45, -122.4 gives -120, 2.5 gives 5, and -2.5
		// gives 0.
		return Math.round(value / 5) * 5;
	}

	public static boolean isLargeMemoryDevice(Context context) {
		if (context.getResources().getBoolean(BoolIds.LARGE_MEMORY_OVERRIDE)) return true;
		final long maxMemory = Runtime.getRuntime().maxMemory();
		// Without the resource override, the device needs API 19 or later and at least 128 MiB of
		// heap.
		return !(BaseApplication.sdkVersion < 19 || maxMemory < 134217728);
	}

	public GlobeGraphics (MapRenderer renderSpecs) {
		super(renderSpecs);
		// Any MapRenderer other than GlobeSpecs makes this cast throw ClassCastException.
		specs = (GlobeSpecs)renderSpecs;
		if (logSettings.enabled) Log.d("GlobeGraphics", "GlobeGraphics constructor");
		updateInterval = Integer.parseInt(specs.prefs.getStringRes("interval", StringIds.interval_default));
	}

	/**
	 * Supplies an equirectangular source image and the name used in its cache key; loadSpherical
	 * asks for the bitmap only when no cached projection is found.
	 */
	private interface BitmapSource {
		Bitmap loadBitmap();
		String getSourceName();
	}

	@Override
	public void draw(final MapDrawingListener listener) throws MapUtility.MapException {
		if (logSettings.enabled) Log.d("GlobeGraphics", "draw");
		final DrawResult result = listener.getProgress();
		DateTime displayDate = new DateTime(specs.getTimeMillis(), DateTimeZone.UTC);
		// updatedAt is treated as minutes and added to the display time, so shading, the ecliptic
		// pole and the cloud hour follow the shifted time.
		long shadowDate = displayDate.getMillis() + specs.updatedAt * 60L * 1000L;
		// The output is named after the full cache key, so it changes with the centre, the
		// orientation and the gradient.
		result.content = specs.getFullCacheKey().append(".png");
		if (logSettings.enabled) Log.d("GlobeGraphics", "draw, fileName = " + result.content);
		
		final int maxSize = ClockUtils.getMaxImageSize(specs.context);

		Paint mapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		int rotation;
		if (Math.abs(specs.orientationSign) > 1) {
			// The ecliptic pole shows about (90 - its latitude) × sin(its longitude east of the
			// centre) degrees clockwise of north; the turn brings it to the top, as on the GL globe.
			Location pole = AstroCalc.getEclipticPole(shadowDate);
			rotation = (int)((90-pole.getLatitude()) * Math.sin(Math.toRadians(specs.getCenterLocation().getLongitude()-pole.getLongitude())));
		} else rotation = 0;
		// South-up orientations add a half turn; an ecliptic south tilt of 10 becomes 190.
		if (specs.orientationSign < 0) rotation += 180;
		listener.setProgress(result);
		result.bitmap = Bitmap.createBitmap(specs.outputWidth, specs.outputHeight, specs.bitmapConfig);
		final Canvas canvas = new Canvas(result.bitmap);
		if (rotation != 0) {
			// The rotation pivots on the full output centre and comes before the translation, so
			// the disc turns about its own middle.
			canvas.rotate(rotation, specs.outputWidth / 2F, specs.outputHeight / 2F);
		}
		// Example: size 320 gives drawSize 318 and a shift of 1 pixel on each axis.
		canvas.translate((specs.outputWidth - specs.drawSize) / 2F, (specs.outputHeight - specs.drawSize) / 2F);

		listener.reportProgress(StringIds.progressSurface, 1);
		BitmapSource surfaceSource = new BitmapSource () {
			@Override
			public Bitmap loadBitmap () {
				// This branch returns the outline image, twice as wide as it is tall, instead of
				// the rendered surface.
				if (specs.isOptionSixteen()) {
						String filename = MapUtility.buildKey("outline", 'e',
							specs.drawSize*2, specs.drawSize) + ".png";
						return specs.fileOps.loadLayer2(specs.context, filename, new FileOperations.DecodeOptions(), listener);
					}
					// & binds tighter than |, so this is (options & 1) | 4.
					int flags = specs.options & 1 | 4;
					MapRenderer specs2 = new MapRenderer(specs.context, null, 1,
							8, maxSize, maxSize / 2, flags);
					if (specs.hasLayer(4)) specs2.layers |= 4;
					DrawResult basemapProgress = new DrawResult();
					final String filename = specs2.fileOps.findFilteredCache(specs2.cacheFilter);
					// A cached basemap is reused only when decoding is enabled and the filter
					// matches a file.
					if (decodeEnabled && !TextUtils.isEmpty(filename)) {
							loadFromCache(specs2, basemapProgress);
							if(basemapProgress.success && logSettings.enabled)
									Log.v("GlobeGraphics", "Surface composit " + specs2+ " found in cache");
					}
					// When nothing usable came from the cache, the full equirectangular basemap is
					// rendered with a listener that ignores all callbacks.
					if (!BitmapUtility.isUsable(basemapProgress.bitmap)) {
							MapDrawingListener basemapListener = new MapDrawingListener() {
									@Override
									public void onProgressUpdated() {}
									@Override
									public void onIdle() {}
									@Override
									public void onCompleted() {}
							};
							try {
									new MapGraphics(specs2).draw(basemapListener);
									System.gc();
									if (basemapListener.getProgress().success && BitmapUtility.isUsable(basemapListener.getProgress().bitmap)) {
										basemapProgress = basemapListener.getProgress();
									} else throw new MapUtility.MapException("GlobeGraphics", "drawMap unable to load basemap");
							} catch (MapUtility.MapException e) { return null; }
					}
					return basemapProgress.bitmap;
			}

			@Override
			public String getSourceName () {
				String sourceName = null;
				// Example: the ice layer without layer 2 gives "surface_i_d"; the outline option
				// gives "surface_ol".
				if (specs.isOptionSixteen()) {
						sourceName = "surface" + "_ol";
				} else {
						sourceName = "surface";
						if (specs.hasLayer(4)) sourceName += "_i";
						if (!specs.hasLayer(2)) sourceName += "_d";
				}
				return sourceName;
			}
		};

		// The mode number becomes part of the spherical cache name. The day of the year is used
		// with layer 4 and an owned -5 image; otherwise the month, so the cached surface is
		// rebuilt daily or monthly.
		int sphericalCode = (specs.hasLayer(4) && TerraFileOps.getImageCache().isOwned(-5))
			? displayDate.getDayOfYear() : displayDate.getMonthOfYear();
		Bitmap surface = loadSpherical(specs, surfaceSource, sphericalCode, false);
		// A surface that cannot be used ends the draw with success false and no further layers.
		if (!BitmapUtility.isUsable(surface)) {
			result.success = false;
			return;
		}

		// The colour filter applies only to the photographic surface, never to the outline image.
		if (!specs.isOptionSixteen()) {
			ColorMatrix colorMatrix = new ColorMatrix (new float[] { 
					1.5F, 0, 0, 0, 16, 
					0, 1.5F, 0, 0, 16, 
					0, 0, 1.5F, 0, 16, 
					0, 0, 0, 1, 0 });
			colorMatrix.setSaturation(1.2F);
			mapPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		canvas.save();
		// Layers downsampled after memory errors are narrower than the disc; example: 159 wide for
		// drawSize 318 scales by 2.
		if (specs.drawSize != surface.getWidth()) {
			float scale = (float)specs.drawSize/surface.getWidth();
			canvas.scale (scale, scale, specs.yOffset, specs.yOffset);
		}
		canvas.drawBitmap(surface, specs.yOffset, specs.yOffset, mapPaint);
		canvas.restore();
		mapPaint.setColorFilter(null);
		// The outline mode adds a 1-pixel grey ring around the disc edge.
		if (specs.isOptionSixteen()) {
			mapPaint.setStyle(Paint.Style.STROKE);
			mapPaint.setAntiAlias(true);
			mapPaint.setStrokeWidth(1F);
			mapPaint.setColor(0xffcccccc);
			canvas.drawCircle(specs.drawSize/2F, specs.drawSize/2F, specs.drawSize/2F, mapPaint);
		}
		BitmapUtility.recycle(surface);
		System.gc();
		
		Bitmap shadow = null;
		// Layer 16 enables shading. Layer 64 picks a gradient shadow, lit-side only with the day
		// gradient and no outline. Without 64 the whole disc gets one flat shade.
		if (specs.hasLayer(16)) {
			if (specs.hasLayer(64)) {
				if (specs.dayGradient && !specs.isOptionSixteen()) {
					shadow = loadShadow(shadowDate, ShadowGraphics.ShadowGradientType.LIGHT_SIDE, listener);
				} else {
					shadow = loadShadow(shadowDate, ShadowGraphics.ShadowGradientType.DARK_SIDE, listener);
				}
			} else {
				shadow = loadShadow(shadowDate, ShadowGraphics.ShadowGradientType.ALL, listener);
			}
		} else {
			listener.reportProgress(0, 2);
		}
		
		// Every shadow step, including city lights and shading the clouds, is skipped when no
		// shadow bitmap could be made.
		if (shadow != null) {
			if ((specs.layers & 0x20) > 0) {
				listener.reportProgress(StringIds.progressCityLights, 1);
				BitmapSource nightSource = new BitmapSource () {
					@Override
					public Bitmap loadBitmap () {
						String filename = MapUtility.buildKey("night", 'e',
							specs.drawSize*2, specs.drawSize) + "2.jpg";
						return specs.fileOps.loadLayer2(specs.context, filename, new FileOperations.DecodeOptions(), listener);
					}
					@Override
					public String getSourceName () { return "night"; }
				};
				// Mode 0 keeps a single cached night projection per centre, since city lights do
				// not change with time.
				Bitmap night = loadSpherical(specs, nightSource, 0, true);
				Canvas nightC = new Canvas(night);
				MapUtility.PaintedBitmap dimmedPB = new MapUtility.PaintedBitmap(night, dayFilter);
				// SRC replaces the night pixels with their dayFilter-filtered version instead of
				// blending them with the unfiltered ones.
				dimmedPB.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				nightC.drawBitmap(dimmedPB.bitmap, 0F, 0F, dimmedPB.paint);
				Paint shadePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				if (specs.hasLayer(64)) {
					Bitmap darkShadow;
					// Only large-memory devices load a separate DARK_SIDE mask; others reuse the
					// shadow already loaded.
					if (GlobeGraphics.isLargeMemoryDevice(specs.context)) {
						darkShadow = loadShadow(shadowDate, ShadowGraphics.ShadowGradientType.DARK_SIDE, listener);
					} else darkShadow = shadow;
					listener.reportProgress(StringIds.progressShading, 1);
					nightC.save();
					if (darkShadow.getWidth() != night.getWidth()) {
						float scale = (float)night.getWidth()/darkShadow.getWidth();
						nightC.scale (scale, scale);
					}
					// DST_IN keeps the city lights only where the dark-side mask is opaque, scaled
					// by its alpha.
					shadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					nightC.drawBitmap(darkShadow, 0F, 0F, shadePaint);
					if (darkShadow != shadow) darkShadow.recycle();
					nightC.restore();
				}
				// This scale stays on the night canvas, because nothing restores it, and affects
				// only the next draw.
				if (shadow.getWidth() != night.getWidth()) {
					float scale = (float)night.getWidth()/shadow.getWidth();
					nightC.scale (scale, scale);
				}
				// DST_OVER puts the shadow behind the lights, filling the night pixels that are
				// still transparent.
				shadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
				nightC.drawBitmap(shadow, 0F, 0F, shadePaint);
				canvas.save();
				if (specs.drawSize != night.getWidth()) {
					float scale = (float)specs.drawSize/night.getWidth();
					canvas.scale (scale, scale, specs.yOffset, specs.yOffset);
				}
				// SRC_ATOP paints only where the globe already has pixels, so nothing lands
				// outside the disc.
				shadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				canvas.drawBitmap(night, specs.yOffset, specs.yOffset, shadePaint);
				canvas.restore();
				night.recycle();
			} else {
				Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				// The outline globe gets a lighter shadow (alpha 192) than the photographic one
				// (255).
				shadowPaint.setAlpha((specs.isOptionSixteen()) ? 192 : 255);
				canvas.save();
				if (specs.drawSize != shadow.getWidth()) {
					float scale = (float)specs.drawSize/shadow.getWidth();
					canvas.scale (scale, scale, specs.yOffset, specs.yOffset);
				}
				listener.reportProgress(StringIds.progressShading, 2);
				canvas.drawBitmap(shadow, specs.yOffset, specs.yOffset, shadowPaint);
				canvas.restore();
					}
				System.gc();
			}
		if ((specs.layers & 8) > 0) {
			listener.reportProgress(StringIds.progressClouds, 1);
			// Whole hours since the epoch; the number selects both the cloud file and the
			// spherical cache mode.
			final int hour = ((int)(shadowDate / (60 * 60 * 1000))) * 1;
			BitmapSource cloudSource = new BitmapSource() {
					@Override
					public Bitmap loadBitmap () {
						String filename = MapUtility.buildKey("clouds", 'e', maxSize, maxSize/2) + hour + ".jpg";
						Bitmap temp = null;
						BitmapFactory.Options opts2 = new FileOperations.DecodeOptions();
						opts2.inSampleSize = 1;
						// Each OutOfMemoryError doubles the sample size, trying 1, 2 and 4 before
						// giving up.
						while (opts2.inSampleSize <= 4) {
							try {
								temp = specs.fileOps.loadLayer2(specs.context, filename, opts2, listener);
								MapUtility.PaintedBitmap cloudPB = new MapUtility.PaintedBitmap(temp, dimFilter);
								cloudPB.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
								// The dimmed copy is ARGB_4444 to halve the memory for the cloud
								// layer.
								Bitmap temp2 = Bitmap.createBitmap(cloudPB.bitmap.getWidth(), cloudPB.bitmap.getHeight(), Bitmap.Config.ARGB_4444);
								Canvas temp2C = new Canvas(temp2);
								temp2C.drawBitmap(cloudPB.bitmap, 0F, 0F, cloudPB.paint);
								cloudPB.bitmap.recycle();
								temp = temp2;
								break;
							} catch (OutOfMemoryError e) {
								opts2.inSampleSize *= 2;
							}
						}
						return temp;
					}
					@Override
					public String getSourceName () { return "clouds"; }
			};
			Bitmap clouds = loadSpherical(specs, cloudSource, hour, true);
			// SRC_ATOP darkens only cloud pixels, leaving clear sky transparent.
			if ((shadow != null) && ((specs.layers & 0x10) > 0)) {
				listener.reportProgress(StringIds.progressShading, 1);
				Canvas cloudC = new Canvas(clouds);
				cloudC.save();
				if (shadow.getWidth() != clouds.getWidth()) {
					float scale = (float)clouds.getWidth()/shadow.getWidth();
					cloudC.scale (scale, scale);
				}
				Paint cpaint = new Paint();
				cpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				cloudC.drawBitmap(shadow, 0F, 0F, cpaint);
			}
			canvas.save();
			if (specs.drawSize != clouds.getWidth()) {
				float scale = (float)specs.drawSize/clouds.getWidth();
				canvas.scale(scale, scale, specs.yOffset, specs.yOffset);
			}
			// A null paint draws the clouds with the default source-over blending.
			canvas.drawBitmap(clouds, specs.yOffset, specs.yOffset, null);
			canvas.restore();
			clouds.recycle();
			System.gc();
		} else {
			listener.reportProgress(0, 2);
		}
		result.success = true;
		if (logSettings.enabled) Log.d("GlobeGraphics", "draw completed");
	}
	
	/**
	 * Returns the source projected onto a disc of drawSize pixels or smaller, from cache or
	 * freshly built; callers that draw into the result pass mutable true.
	 */
	private Bitmap loadSpherical(GlobeSpecs specs, BitmapSource sourceMap, int mode, boolean mutable)
			throws MapUtility.MapException {
		if (logSettings.enabled) Log.d("GlobeGraphics", "loadSpherical, sourcePrefix = " + sourceMap.getSourceName());
		Bitmap resized = null;

		Paint resizePaint = new Paint();
		resizePaint.setFlags(Paint.FILTER_BITMAP_FLAG);
		resizePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		// Example: source "surface_i", drawSize 318, centre 45, -120, mode 6 gives
		// "surface_i_s_318_45_-120_6.png".
		String sphericalName = specs.getMapKey(sourceMap.getSourceName())
                + "_" + roundToFive(specs.getCenterLocation().getLatitude())
				+ "_" + roundToFive(specs.getCenterLocation().getLongitude())
				+ "_" + mode + ".png";
		if (logSettings.enabled) Log.d("GlobeGraphics", "  --        sphericalName = " + sphericalName);

		BitmapFactory.Options opts = new FileOperations.DecodeOptions();
		String filename = specs.fileOps.findCachedFile(sphericalName);
		if (useCache && !TextUtils.isEmpty(filename)) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inSampleSize = 1;
			// Cached decodes retry at sample sizes 1, 2 and 4 after each OutOfMemoryError.
			while (opts.inSampleSize <= 4) {
				try {
					resized = specs.fileOps.decodeCached(filename, mutable, opts);
					break;
				} catch (OutOfMemoryError e) {
					opts.inSampleSize *= 2;
				}
			}
		}
		if (resized == null) {
			int sourceState = 1;
			Bitmap source;
			source = sourceMap.loadBitmap();
			if (source == null)
				throw new MapUtility.MapException("GlobeGraphics",
						"getEquirectangular returned null for " + sourceMap.getSourceName());

			// Reprojection retries at drawSize, then drawSize/2, then drawSize/4.
			while (sourceState <= 4) {
					try {
							resized = MapUtility.flattenGlobe(source, specs.drawSize / sourceState,
									specs.getCenterLocation());
							break;
					} catch (java.lang.OutOfMemoryError e) {
							sourceState *= 2;
					}
			}
			// The file is saved under the full-size name even when it was built smaller; draw
			// scales it back up.
			specs.fileOps.saveBitmap(sphericalName, resized);
			specs.saveCache(sourceMap.getSourceName() + "_s", sphericalName);
		}
		if (resized == null) {
			throw new MapUtility.MapException("GlobeGraphics",
					"loadSpherical unable to find " + sourceMap.getSourceName());
		}
		// Cached decodes may be immutable, so a mutable copy is made for callers that draw on the
		// bitmap.
		if (mutable && !resized.isMutable()) return specs.fileOps.makeMutableCopy(resized, true);
		else return resized;
	}
	
	/**
	 * Returns a square shading mask for the disc, or null if drawSphericalShadow fails or every
	 * size runs out of memory. Discs wider than 480 start at half resolution.
	 */
	private Bitmap loadShadow(long shadowDate, ShadowGraphics.ShadowGradientType gradientType, MapDrawingListener listener)
			throws MapUtility.MapException {
		BitmapFactory.Options opts = new FileOperations.DecodeOptions();
		Bitmap shadow = null;
		double sunLong = 0;
		float sunAngle = 0;
		if (specs.drawSize > 480) {
			opts.inSampleSize = 2;
		}
		int sDim = specs.drawSize / opts.inSampleSize;
		String shadowName = null;
		String mapName = null;

		ShadowGraphics.ShadowBitmapStyle style = ShadowGraphics.ShadowBitmapStyle.TRANSPARENT;

		if (gradientType != ShadowGraphics.ShadowGradientType.ALL) {
			AstroCalc.SunPosition sunPos = new AstroCalc.SunPosition(shadowDate, specs.getCenterLocation());
			// The sun's height over the globe's centre: π/2 lights the whole disc, 0 half of it
			// (the side towards the sun's azimuth), -π/2 none.
			sunLong = sunPos.altitude();
			// Adding 180° points the shadow away from the sun's azimuth; an azimuth of 90° gives
			// 270.
			sunAngle = (float)Math.toDegrees(sunPos.azimuth())+180F;
			mapName = "shadow_s_" + sDim + "_" + gradientType;
		}
		// Each OutOfMemoryError doubles the sample size up to 8 and rebuilds sDim and mapName, so
		// each size has its own cache name.
		int maxState = 8;
		while (opts.inSampleSize <= maxState) {
				try {
						// First - find cached shadow
						if (gradientType != ShadowGraphics.ShadowGradientType.ALL) {
								// The name holds the size, the gradient type, the rounded centre
								// and the shadow time rounded to the update interval.
								shadowName = mapName + '_' + roundToFive(specs.getCenterLocation().getLatitude())
										+ '_' + roundToFive(specs.getCenterLocation().getLongitude())
										+ '_' + Utils.roundToSeconds(shadowDate, updateInterval * 60) + ".png";
								String filename = specs.fileOps.findCachedFile(shadowName);
								// Cached shadows are read only while ShadowGraphics.enabled is
								// set; otherwise they are redrawn each time.
								if (!TextUtils.isEmpty(filename) && ShadowGraphics.enabled) {
										listener.reportProgress(StringIds.progressShadow, 1);
										shadow = specs.fileOps.decodeCached(filename, false, opts);
										if (shadow == null)
												Log.w("GlobeGraphics", "Unable to load shadow cache");
								} else {
										listener.reportProgress(StringIds.progressShadow, 1);
								}
						}
						if (shadow != null) break;
						shadow = Bitmap.createBitmap(sDim, sDim, Bitmap.Config.ARGB_8888);
						// The flat ALL shade is a black disc at alpha 208 and is never cached.
						if (gradientType == ShadowGraphics.ShadowGradientType.ALL) {
								Paint shadePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
								shadePainter.setColor(Color.argb(208, 0, 0, 0));
								shadePainter.setStyle(Paint.Style.FILL);
								Canvas shadowC = new Canvas(shadow);
								float radius = (float) sDim / 2;
								shadowC.drawCircle(radius, radius, radius, shadePainter);
								break;
						} else {
								float radius = (float) sDim / 2;
								// Maps the sun's altitude from -π/2..π/2 onto 0..0.5; an altitude
								// of 0 gives 0.25 and π/2 gives 0.5.
								double degrees = (sunLong + (Math.PI / 2)) / (2 * Math.PI);
								float alpha = 212;
								// The dark-side mask is drawn more opaque (224) than the
								// light-side one (212).
								if (gradientType == ShadowGraphics.ShadowGradientType.DARK_SIDE) {
										alpha = 224;
								}
								shadow = ShadowGraphics.drawSphericalShadow(shadow, radius, gradientType, style, sunAngle, degrees, alpha);
                                if (shadow == null) break;
								specs.fileOps.saveBitmap(shadowName, shadow);
								specs.saveCache(mapName, shadowName);
								break;
						}
				} catch(OutOfMemoryError e) {
						opts.inSampleSize *= 2;
						sDim = specs.drawSize / opts.inSampleSize;
						if (mapName != null) mapName = "shadow_s_" + sDim + "_" + gradientType;
				}
		}
		return shadow;
	}
}
