/*
 * Renders a globe picture for an Android map app. draw first looks for an equirectangular base
 * map, either cached or drawn by the inherited MapGraphics.draw, and reprojects it with
 * Geo.flattenGlobe onto a disk centred on the chosen viewpoint. If no reprojected image comes out,
 * draw builds the globe from spherical layers (surface, ice, shadow, city lights, clouds) that
 * loadSpherical loads, fetches or reprojects. Two specs are in play: the inherited specs field,
 * which the constructor replaces with base-map specs, and globeSpecs for the output globe.
 * task.result is switched between their results while drawing.
 */
package com.garvatec.android.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Geo;
import name.raltelio.common.MapUtility;
import name.raltelio.common.ShadowGraphics;
import name.raltelio.common.Utility;

public class GlobeGraphics extends MapGraphics {

	private static final boolean DOLOG = false;
	public static String TAG = "GlobeGraphics";

	public static final char PROJECTION_SPHERICAL = 's';
	private int interval = 30;	// Shadow refresh interval, in minutes

	public static final boolean CACHE_PROJECTIONS = true;

	/**
	 * Field initialisers run right after the superclass constructor, so this captures the specs
	 * set there before the constructor body replaces specs; it throws ClassCastException unless
	 * that object is a GlobeSpecs.
	 */
	private GlobeSpecs globeSpecs = (GlobeSpecs) specs;
	
	// The inherited specs are replaced by equirectangular base map specs; the globe specs are kept separately
	public GlobeGraphics(MapSpecs newSpecs) {
		super(newSpecs);

		// The base map is twice as wide as it is tall, e.g. a width of 2048 gives a 2048x1024
		// equirectangular map.
		int baseWidth = GlobeRenderer.getMapWidth(specs.appContext);
		specs = new MapSpecs(specs.appContext,
				specs.settings,
				1,
				baseWidth,
				baseWidth / 2,
				specs.getTime(),
				5);
		// Integer.parseInt throws NumberFormatException if the stored preference is not a plain
		// integer.
		interval = Integer.parseInt(globeSpecs.settings.getString("interval",
		                                                          globeSpecs.appContext.getString(R.string.pref_interval_default)));
		
	}
	
	// Rounds a latitude or longitude to the nearest 5 degrees
	public static long roundOrdinate(double rawOrdinate) { return 5L * Math.round(rawOrdinate / 5.0); }

    /**
     * Specs for a square globe image. The requested time, the orientation and the viewpoint are
     * fixed at construction and reused for file names and drawing.
     */
    public static class GlobeSpecs extends MapSpecs {

		private long when;			// Actual requested time
		/**
		 * Sign selects north-up (positive) or south-up (negative); magnitude 2 means
		 * ecliptic-aligned, 1 means geographic.
		 */
		private int globeOrientation = 1;	// Cached analysis of globe direction setting
		private int diameter;

		public GlobeSpecs(Context context, SharedPreferences settings, int newDiameter, int flags) {
			super(context, settings, 1, newDiameter, newDiameter,
					System.currentTimeMillis(), flags);
			// A 300-pixel image gives a 298-pixel globe disk, centred later by the canvas
			// translation in draw.
			diameter = newDiameter - 2;	// Leave a one-pixel border around the globe
			String rawOrientation = this.settings.getString("globe_orientation", appContext.getString(R.string.pref_globe_orientation_default));
			if (DOLOG) Log.i(TAG, "rawOrientation = " + rawOrientation);
			// Only the suffix and prefix are tested, e.g. "ecliptic_south" gives -2, "south" gives
			// -1, and any value not ending in "south" gives 1 or 2.
			if (rawOrientation.endsWith("south")) {
				if (rawOrientation.startsWith("ecliptic_"))
					globeOrientation = -2;
				else
					globeOrientation = -1;
			} else {
				if (rawOrientation.startsWith("ecliptic_"))
					globeOrientation = 2;
				else
					globeOrientation = 1;
			}
			if (DOLOG) Log.i(TAG, "globeOrientation = " + globeOrientation);
			when = System.currentTimeMillis();
			projection = PROJECTION_SPHERICAL;
			mapHeight = newDiameter;
			mapWidth = newDiameter;
			margin = 0;
			drawingClass = GlobeGraphics.class;
			totalIncrements = 8;
	        // Cached globe names include the viewpoint rounded to 5 degrees and the orientation,
	        // e.g. latitude 37.4 and longitude -122.3 give "35_-120_1_" for north-up, so nearby
	        // viewpoints share files.
	        filePrefix = fullPrefix() + String.format("%d_%d_%d_",
													  roundOrdinate(getLocation().getLatitude()),
		                                              roundOrdinate(getLocation().getLongitude()),
													  globeOrientation);		
			fileFilter = new MapFileAgeFilter(appContext, this);
			// 33554432 bytes is 32 MiB; smaller heaps get 16-bit pixels to halve bitmap memory.
			if (heapSize > 33554432L)
				mainConfig = Bitmap.Config.ARGB_8888;
			else
				mainConfig = Bitmap.Config.ARGB_4444;					
		}


        /**
         * Called repeatedly during drawing and for file names; each call rebuilds the location,
         * computing the sun position or querying DeviceLocation anew.
         */
        private Geo.NamedLocation getLocation() {
            // Centered either under the sun or on the device location (or its default)
            Geo.NamedLocation result;
            String viewpoint = this.settings.getString("globe_center", this.resources.getString(R.string.pref_globe_center_default));
            if ("sun".equals(viewpoint)) {
                AstroCalc.SunPosition sun = new AstroCalc.SunPosition();
                // Uses the construction time, so the subsolar centre stays the same for the life
                // of these specs.
                sun.calculate(when);
                result = new Geo.NamedLocation(sun.getLocation());
            } else {
                result = DeviceLocation.getInstance(appContext);
                // Without a device location, the resource default coordinates are used.
                if (result == null) {
                    Resources res = appContext.getResources();
                    result = new Geo.NamedLocation(Geo.newLocation(res.getInteger(R.integer.default_latitude),
                            res.getInteger(R.integer.default_longitude),
                            "default"));
                }
            }
            if (DOLOG) Log.d(TAG, "getLocation returning " + result);
            return result;
        }

        @Override
        protected Rect getCrosshairLocation(Location loc) {
            // The argument is ignored; the crosshair always sits at the image centre.
            float x = mapWidth / 2f, y = mapHeight / 2f;
            // Size scales with the image, e.g. mapWidth 304 gives radius 12.5 and the rectangle
            // (140, 140, 165, 165).
            float radius = 25f * (mapWidth / 304f) / 2;
            return new Rect(Math.round(x - radius), Math.round(y - radius),
                    Math.round(x + radius), Math.round(y + radius));
        }

        @Override
        public CharSequence basePrefix(String source) {
            // e.g. "surface" with diameter 298 gives "surface_s_298".
            return new StringBuilder(source).append('_').append(PROJECTION_SPHERICAL).append('_').append(diameter);
        }


        /**
         * Packs the globe preferences into one int, so a change to any counted setting changes the
         * value. A null settings falls back to the default shared preferences.
         */
        public static int getGlobeState(Context context, SharedPreferences settings) {

        	if (null == settings)
        		settings = PreferenceManager.getDefaultSharedPreferences(context);
        	Resources res = context.getResources();
			// Bits 1 and 2 are flags, but the interval is added as a plain number into the same
			// low byte. Accelerometer on, east/west off and interval 30 give 31.
			int result = 0;
        	
			// Accelerometer
			if (settings.getBoolean("globe_accel", res.getBoolean(R.bool.pref_globe_accel_default)))
				result += 1;

			// E/W direction relative to you
			if (settings.getBoolean("globe_ew", res.getBoolean(R.bool.pref_globe_ew_default)))
				result += 2;
			
			// Interval
			result += Integer.parseInt(settings.getString("interval", context.getString(R.string.pref_interval_default)));

			// Clouds layer
			if (settings.getBoolean("globe_clouds", res.getBoolean(R.bool.pref_globe_clouds_default)))
				result += 0x100;

			// City lights only count when the shadow is drawn
			if (settings.getBoolean("globe_shadow", res.getBoolean(R.bool.pref_globe_shadow_default))) {
				// The shadow flag is 0x200.
				result += 0x200;
				// City lights add 0x400 only inside the shadow branch, so with the shadow off this
				// setting never changes the state.
				if (settings.getBoolean("globe_citylights", res.getBoolean(R.bool.pref_globe_citylights_default))) {
					result += 0x400;
				}
			} 
			
			// Icecap
			if (settings.getBoolean("globe_ice", res.getBoolean(R.bool.pref_globe_ice_default)))
				result += 0x800;

			// Orientation
			String orientation = settings.getString("globe_orientation", context.getString(R.string.pref_globe_orientation_default));
			// Each known orientation sets its own bit; an unrecognised value sets both 0x1000 and
			// 0x2000.
			if (orientation.equals("north"))
				result += 0x1000;
			else if (orientation.equals("south"))
				result += 0x2000;
			else if (orientation.equals("ecliptic_north"))
				result += 0x4000;
			else if (orientation.equals("ecliptic_south"))
				result += 0x8000;
			else // Default
				result += 0x2000 + 0x1000;

			// Stars
			if (settings.getBoolean("globe_stars", res.getBoolean(R.bool.pref_globe_stars_default)))
				result += 0x10000;

			// Sun
			if (settings.getBoolean("globe_sun", res.getBoolean(R.bool.pref_globe_sun_default)))
				result += 0x20000;

			// Moon
			if (settings.getBoolean("globe_moon", res.getBoolean(R.bool.pref_globe_moon_default)))
				result += 0x40000;

			// Location layer
			char location = settings.getString("globe_location_layer", String.valueOf('m')).charAt(0);
			// Only 'm' and 'y' add a bit; any other first character adds nothing.
			if (location == 'm')
				result += 0x80000;
			else if (location == 'y')
				result += 0x100000;
        	
			// Center at sun
			String viewpoint = settings.getString("globe_center", res.getString(R.string.pref_globe_center_default));
			if ("sun".equals(viewpoint))
				result += 0x200000;

			// Negative when the globe is not used as wallpaper
			if (!settings.getBoolean("globe_wallpaper", res.getBoolean(R.bool.pref_globe_wallpaper_default)))
				result *= -1;
			
			if (DOLOG) Log.d(TAG, "getGlobeState returning " + result);
			return result;
        }  // End globeState getter        
    }

	/**
	 * Draws the globe, either by reprojecting a cached or newly drawn equirectangular map,
	 * or by layering spherical surface, ice, shadow, city lights and clouds images.
	 */
    @Override
	protected void draw(DrawingTask task) throws MapUtility.MapException {

    	// Look first for equirectangular
        MapResults globeResults = task.result;
        // From here on task.result refers to the equirectangular results, so the inherited draw
        // fills those; the globe results are restored further down.
        MapResults mapResults = task.result = new MapResults();
        // specs is now the base-map specs, so this searches with the filter built for the
        // equirectangular map.
        mapResults.fileName = specs.fileOps.findFile(specs.fileFilter);

		Calendar appParmCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		appParmCal.setTimeInMillis(globeSpecs.when);
		// The drawing moment is the requested time shifted by addMinutes, e.g. 90 minutes adds
		// 5400000 ms.
		Date theMoment = new Date(appParmCal.getTimeInMillis() + 60L * 1000 * globeSpecs.addMinutes);

		// The output name is the globe prefix plus the specs timestamp, e.g. ending in "_1_"
		// followed by the timestamp and ".png".
		globeResults.fileName = new StringBuilder(globeSpecs.filePrefix)
													  .append(globeSpecs.getTimestamp())
													  .append(".png");
		// Bitmap filtering with boosted saturation for the surface image
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
 		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		ColorMatrix boostSaturation = new ColorMatrix();
		// A saturation of 1.5 makes colours 50% more saturated than the source; this paint draws
		// the reprojected map and the surface layer.
		float factor = 1.5f;
		boostSaturation.setSaturation(factor);
		paint.setColorFilter(new ColorMatrixColorFilter(boostSaturation));
		if (DOLOG) Log.d(TAG, "Drawing surface planet at " + theMoment);

		int orientation = 0;
		if (Math.abs(globeSpecs.globeOrientation) > 1) {			
			// For ecliptic views, the tilt is the pole's distance from the geographic pole times
			// the sine of its longitude offset from the centre. With the pole at latitude 66.56
			// and 90 degrees east of the centre, (90 - 66.56) * 1 gives 23 after truncation.
			Location ec = AstroCalc.getEclipticPole(theMoment.getTime());
			if (DOLOG) Log.d(TAG, "Ecliptic (north) pole has lat " + ec.getLatitude() + " and long " + ec.getLongitude());
			// Canvas rotation is clockwise about the screen center; a pole east of the centre
			// leans clockwise, so it is turned back anticlockwise to the top
			orientation = (int)((90 - ec.getLatitude())
					            * Math.sin(Math.toRadians(globeSpecs.getLocation().getLongitude() -
			                                               ec.getLongitude())));
			if (DOLOG) Log.i(TAG, "Tilting ecliptic globe-east to top: " + orientation);
		}
		// South-up views are rotated 180 degrees
		if (globeSpecs.globeOrientation < 0)
			orientation += 180;
		
        // sampleSize later tells the canvas how much to scale the reprojected bitmap back up.
        int sampleSize = 1;
        boolean mercatorOom;
        BitmapFactory.Options mainOptions = new BitmapFactory.Options();
        mainOptions.inSampleSize = sampleSize;
        Bitmap flat = null;

		// An empty name means no cached base map matched the filter.
		if (mapResults.fileName.length() > 0) {

			// Load cached equirectangular map, halving resolution on OOM
			BitmapFactory.Options mapOptions = new FileOperations.SafeOptions();
			mapOptions.inSampleSize = mainOptions.inSampleSize;
			mapOptions.inPreferredConfig = specs.mainConfig;
			mercatorOom = true;
			// Retries with inSampleSize 1, 2, 4 and 8; an out-of-memory error at 8 is rethrown.
			while (mercatorOom && !Utility.isValid(mapResults.image)) {
				try {
					mapResults.image = specs.fileOps.loadBitmap(mapResults.fileName, false, mapOptions);
					mercatorOom = false;
				} catch (OutOfMemoryError oom) {
					if (mapOptions.inSampleSize >= 8) {
						mercatorOom = false;
						throw oom;
					}
					mapOptions.inSampleSize *= 2;
					Log.w(TAG, "OOM in globeGraphics.draw loading equirectangular; dropping back to inSampleSize of " + mapOptions.inSampleSize);
				}
			}
		}

		// With no cached map, the superclass draws one into mapResults. Only full-resolution
		// results are saved, and older "map" cache files are cleared after saving.
		if (!Utility.isValid(mapResults.image)) {
			super.draw(task); // Draw the equirectangular map
			if (mapResults.succeeded && mapResults.sampleSize == 1) {
				mapResults.fileName = specs.fileOps.saveBitmap(mapResults.fileName, mapResults.image);
				specs.clearCache("map", mapResults.fileName);
            }
		}
        if (Utility.isValid(mapResults.image)) {
			sampleSize = mainOptions.inSampleSize;
    		mercatorOom = true;
    		// Reprojection retries at sizes diameter, diameter/2 and diameter/4. An OOM is
    		// rethrown at once for 32-bit source images, or once sampleSize reaches 4.
    		while (mercatorOom && !Utility.isValid(flat)) {
    			try {
    				flat = Geo.flattenGlobe(mapResults.image, globeSpecs.diameter / sampleSize, globeSpecs.getLocation());
					if (DOLOG) Log.d(TAG, "Projection with SampleSize " + sampleSize);
					mercatorOom = false;
					// The equirectangular source is released as soon as the disk exists, before
					// anything else is allocated.
					mapResults.image.recycle();
    			} catch (OutOfMemoryError oom) {
    				if (mapResults.image.getConfig() == Bitmap.Config.ARGB_8888)
    					throw oom;
    				if (sampleSize >= 4) {
    					mercatorOom = false; // give up
    					throw oom;
    				}
    				sampleSize *= 2;
					Log.w(TAG, "OOM in globeGraphics.draw reprojecting; dropping back to inSampleSize of " + sampleSize);
    			}
    		}
    		if (DOLOG) Log.d(TAG, "flatten returns orientation " + orientation + ", width " + globeSpecs.diameter);
        }
        // Restores the globe results so the caller receives the globe, not the base map.
        task.result = globeResults; // Switch back to globe
		Canvas canvas = null;
		boolean canvasOom = true;
		// Loops until a bitmap is created and drawn, or until an OOM can no longer be handled by
		// reducing memory.
		while (globeResults.image == null && canvasOom) {
			try {
				globeResults.image = Bitmap.createBitmap(globeSpecs.imageWidth, globeSpecs.imageHeight, globeSpecs.mainConfig);
				canvasOom = false;
                // Rotation is applied before translation, so it turns about the image centre, and
                // the translation then centres the diameter-sized disk, e.g. image 300 and
                // diameter 298 give an offset of 1.
                canvas = new Canvas(globeResults.image);
                // x, y required to specify fixed center point
                if (orientation != 0)
                	canvas.rotate(orientation, globeSpecs.imageWidth / 2, globeSpecs.imageHeight / 2);
                canvas.translate((globeSpecs.imageWidth - globeSpecs.diameter) / 2f,
                                 (globeSpecs.imageHeight - globeSpecs.diameter) / 2f);
                if (DOLOG) Log.d(TAG, "globeSpecs.imageWidth, imageHeight " + globeSpecs.imageWidth + ", " + globeSpecs.imageHeight);
				if (Utility.isValid(flat)) {
					canvas.save();
	                // Scaling by sampleSize brings a half- or quarter-size reprojection back to
	                // full diameter.
	                canvas.scale(sampleSize, sampleSize, 0, globeSpecs.margin);
	                canvas.drawBitmap(flat, 0, globeSpecs.margin, paint);
	                canvas.restore();
	                flat.recycle();
	                globeResults.succeeded = true;
					// A reprojected base map replaces the layered approach, so cached spherical
					// layer images are discarded.
					specs.fileOps.clearCache("clouds_s_", "");
					specs.fileOps.clearCache("ice_s_", "");
					specs.fileOps.clearCache("night_s_", "");
					specs.fileOps.clearCache("shadow_s_", "");
					specs.fileOps.clearCache("surface_s_", "");
				}
			} catch (OutOfMemoryError e) {
				canvasOom = true;
                // The first fallback switches to 16-bit pixels at the same size; later failures
                // halve the image and map dimensions.
                if (globeSpecs.mainConfig == Bitmap.Config.ARGB_8888) {
                    globeResults.image = null;
                    globeSpecs.mainConfig = Bitmap.Config.ARGB_4444;
                	Log.w(TAG, "Out of memory: downgrading globally to ARGB_4444");
				} else if (globeSpecs.allowDownsampling() && mainOptions.inSampleSize < 4) {
                    globeResults.image = null;
                    // Records the doubled factor both in the options and in the results, so
                    // callers can see the output was reduced.
                    globeResults.sampleSize = mainOptions.inSampleSize *= 2;
                    globeSpecs.imageWidth /= 2;
                    globeSpecs.imageHeight /= 2;
                    globeSpecs.mapWidth /= 2;
                    globeSpecs.mapHeight /= 2;
                	Log.w(TAG, "Out of memory: downsampling globally to factor " + mainOptions.inSampleSize);
				} else {
    				e.printStackTrace();
					if (specs.allowDownsampling())
						throw new MapUtility.MapException("Out of memory: downsampling limit reached (" + mainOptions.inSampleSize + ')');
					else
						throw new MapUtility.MapException("Out of memory: downsampling not permitted");
				}
			}
        }
		// Reached only when no reprojected map was drawn; the layers are composed in order onto
		// the same rotated canvas.
		if (!globeResults.succeeded) {
			Paint shadowPaint;
			Bitmap shadow = null, surface, clouds;
			
			// Surface: one image per month
			globeResults.showProgress(R.string.loading_basemap, 1, task);
			// Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for
			// December.
			surface = loadSpherical(globeSpecs, "surface",
					                appParmCal.get(Calendar.MONTH) + 1, true, task, globeResults);
 			canvas.drawBitmap(surface, 0, globeSpecs.margin, paint);
			System.gc();
			// The saturation boost applies only to the surface layer.
			paint.setColorFilter(null);

			if (!globeSpecs.drawIce) { globeResults.showProgress(0, 1, task); } else {
				// Ice: one image per day
				globeResults.showProgress(R.string.loading_ice, 1, task);
				// The suffix counts whole days since the epoch: milliseconds divided by 86400000.
				Bitmap ice = loadSpherical(globeSpecs, "ice",
						                   (int)(theMoment.getTime() / (1000 * 60 * 60 * 24)), false, task, globeResults);
				shadowPaint = new Paint();
				shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				canvas.drawBitmap(ice, 0, globeSpecs.margin, null);
				ice.recycle();
				System.gc();
			}

			if (!globeSpecs.drawShadow) { globeResults.showProgress(0, 2, task); } else {
				StringBuilder js;
				// The shadow cache name holds the diameter, the rounded centre and the moment
				// rounded to the refresh interval, which is given in seconds (minutes times 60),
				// so frames within one interval share a shadow.
				StringBuilder shadowPath = new StringBuilder("shadow").append('_').append(PROJECTION_SPHERICAL).append('_')
						.append(globeSpecs.diameter).append('_')
						.append(roundOrdinate(globeSpecs.getLocation().getLatitude())).append('_')
						.append(roundOrdinate(globeSpecs.getLocation().getLongitude())).append('_')
						.append(Utility.roundToInterval(theMoment, interval * 60)).append(".png");
				// Reuse a cached shadow if one exists
				js = globeSpecs.fileOps.findFile(shadowPath);
				// An empty name means no cached shadow exists, so one is drawn below; a file that
				// fails to load is also redrawn.
				if (js.length() == 0) {
					globeResults.showProgress(R.string.creating_shadow, 1, task);
				} else {
					globeResults.showProgress(R.string.loading_shadow, 1, task);
					shadow = globeSpecs.fileOps.loadBitmap(js, false, null);
					if (null == shadow) Log.w(TAG, "Unable to load shadow cache");
				}
				if (null == shadow) {
					shadow = Bitmap.createBitmap(globeSpecs.diameter, globeSpecs.diameter, Bitmap.Config.ARGB_8888);
					AstroCalc.SunPosition sf = new AstroCalc.SunPosition();
					sf.calculate(theMoment.getTime(), globeSpecs.getLocation().getLocation());

					// Altitude and azimuth are those of the sun as seen from the globe centre.
					double shadowAngle = sf.altitude();
					double shadowAzimuth = sf.azimuth(shadowAngle);
					// Adding 180 degrees turns the sun's azimuth around to point away from the
					// sun.
					shadowAzimuth = 180f + (float) Math.toDegrees(shadowAzimuth);

					// The fraction maps altitude in radians from -pi/2..pi/2 to 0..0.5, e.g. the
					// sun on the horizon (0) gives 0.25 and the sun overhead gives 0.5.
					shadow = ShadowGraphics.drawSphericalShadow(shadow,
							    							    globeSpecs.diameter / 2.0f,
							    			                    ShadowGraphics.ShadowGradientType.DARK_SIDE,
							    								ShadowGraphics.ShadowBitmapStyle.TRANSPARENT,
							    			                    (float)shadowAzimuth,
							    			                    (float)((Math.PI / 2 + shadowAngle) / (2 * (float) Math.PI)),
							    			                    168 /* intermediateSteps */);
					// The new shadow is saved, then older "shadow" cache files other than this one
					// are cleared.
					globeSpecs.fileOps.saveBitmap(shadowPath, shadow);
					globeSpecs.clearCache("shadow", shadowPath);
				}

				if (!globeSpecs.drawCitylights) { // Shadow only
					globeResults.showProgress(R.string.applying_shadow, 2, task);
					canvas.drawBitmap(shadow, 0, globeSpecs.margin, null);
				} else {
					// Show nighttime image with shadow mask applied
					globeResults.showProgress(R.string.loading_citylights, 1, task);
					// The night image does not depend on time, so its suffix is always 0.
					Bitmap cityLights = loadSpherical(globeSpecs, "night", 0, true, task, globeResults);
				 	globeResults.showProgress(R.string.applying_shadow, 1, task);
					shadowPaint = new Paint();
					shadowPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.DST_IN));
					Canvas shadowCanvas = new Canvas(cityLights);
					// DST_IN keeps the night image only where the shadow has alpha, so city lights
					// appear only on the dark side.
					shadowCanvas.drawBitmap(shadow, 0, 0, shadowPaint);
					canvas.drawBitmap(cityLights, 0, globeSpecs.margin, null);
					cityLights.recycle();
					System.gc();
				}
			}

			if (!globeSpecs.drawClouds) { globeResults.showProgress(0, 2, task); } else {
				// Clouds: one image per hour
				globeResults.showProgress(R.string.loading_clouds, 1, task);
				// The suffix counts whole hours since the epoch, so a new cloud image is needed
				// each hour.
				int hourStamp = (int)(theMoment.getTime() / (1000 * 60 * 60));
				clouds = loadSpherical(globeSpecs, "clouds", hourStamp, true, task, globeResults);
 				globeResults.showProgress(R.string.applying_clouds, 1, task);

				if (globeSpecs.drawShadow) {
					// Darken the clouds on the night side
					shadowPaint = new Paint();
					// SRC_ATOP paints the shadow only over existing cloud pixels and keeps the
					// cloud alpha, so only night-side clouds are darkened.
					shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
					Canvas shadowCanvas = new Canvas(clouds);
					shadowCanvas.drawBitmap(shadow, 0, 0, shadowPaint);
				}
				canvas.drawBitmap(clouds, 0, globeSpecs.margin, null);
				clouds.recycle();
				System.gc();
			}
			// Set after every enabled layer is drawn; a failure in loadSpherical throws before
			// this point.
			globeResults.succeeded = true;
		}
	}

	/**
	 * Returns the spherical image of one product for the current viewpoint. In order, it tries a
	 * cached disk, a local equirectangular source, a fetched source, the last saved disk, and then
	 * a fallback equirectangular source. Only newly projected disks are filtered and cached, and
	 * then only on platform version 5 or later. It throws MapException when every step fails.
	 */
	private Bitmap loadSpherical(GlobeSpecs globeSpecs, String product, int suffix, boolean mutable,
							     DrawingTask task, MapResults globeResults) throws MapUtility.MapException {
		Bitmap result = null;

    	Paint paint = new Paint();
    	paint.setFlags(Paint.FILTER_BITMAP_FLAG);
    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		// Saved cache for fast loading
		StringBuilder nr = new StringBuilder(globeSpecs.basePrefix(product)).append('_').append(roundOrdinate(globeSpecs.getLocation().getLatitude()))
				.append('_').append(roundOrdinate(globeSpecs.getLocation().getLongitude())).append('_').append(suffix).append(".png");
		// One options object is shared by every load below; each step sets its preferred config
		// before loading.
		BitmapFactory.Options mainOptions = new BitmapFactory.Options();

		// Look first for a locally saved spherical bitmap
		StringBuilder name = globeSpecs.fileOps.findFile(nr);
		// The cached disk name is, e.g., "surface_s_298_35_-120_3.png" for March at the rounded
		// viewpoint.
		if (name.length() > 0) {
	        mainOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // for PNG source
	        result = globeSpecs.fileOps.loadBitmap(name, mutable, mainOptions);
		}

		if (null == result) {
			// Look for full-sized, unprojected, timestamped bitmap
			int mapWidth = GlobeRenderer.getMapWidth(globeSpecs.appContext);
	    	// The source name uses the 'e' projection at the base-map size, with height half the
	    	// width.
	    	final String prefix = MapUtility.basePrefix(product, 'e',
	    			                           		    mapWidth, mapWidth / 2);
	    	StringBuilder nameBuilder = new StringBuilder(prefix)
			   												  .append(suffix);
			// Older platforms use PNG for ice and clouds; everything else is JPG
			if (BaseApp.PLATFORM_VERSION < 5 && (product.equals("ice") || product.equals("clouds")))
				nameBuilder.append(".png");
			else
				nameBuilder.append(".jpg");
	    	
	    	name = globeSpecs.fileOps.findFile(nameBuilder);
	    	boolean newSpherical = false;
			// A local source is reprojected to the full diameter; newSpherical marks the result
			// for filtering and caching.
			if (name.length() > 0) {
		        mainOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // For reading PNG
             	Bitmap equirectangular = globeSpecs.fileOps.loadBitmap(name, mutable, mainOptions);
				result = Geo.flattenGlobe(equirectangular, globeSpecs.diameter, globeSpecs.getLocation());
				newSpherical = true;
			} else { // Fetch the source image
				// The labelled block lets a successful fetch skip the fallback searches.
				fetch: {					
					// The foreground flag is passed to the fetch; an empty name means nothing was
					// fetched.
					name = globeSpecs.fileOps.fetchBitmap(nameBuilder, globeSpecs.isAppInForeground());
					Bitmap source = null;
			    	if (name.length() > 0) {
						source = globeSpecs.fileOps.loadBitmap(name, mutable, mainOptions);
	    			} 
					if (null != source) {
						mainOptions.inPreferredConfig = Bitmap.Config.RGB_565;
						result = Geo.flattenGlobe(source, globeSpecs.diameter, globeSpecs.getLocation());
						// After a successful fetch, older source files for this product are
						// cleared.
						globeSpecs.clearCache(prefix, nameBuilder);
						newSpherical = true;
						break fetch;
					}
					
					// Third-level fallback: look for last projected globe saved
					name = globeSpecs.fileOps.findFile(new FileOperations.FallbackFilter(nr));
					// Fallback results are not marked newSpherical, so they are neither filtered
					// nor saved under the current name.
					if (name.length() > 0) {
						mainOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
 						result = globeSpecs.fileOps.loadBitmap(name, mutable, mainOptions);
					}

					if (null == result) {
						// Fourth: fallback for equirectangular base
						name = globeSpecs.fileOps.findFile(new FileOperations.FallbackFilter(nameBuilder));
						if (name.length() > 0) {
							mainOptions.inPreferredConfig = Bitmap.Config.RGB_565;
							// The fourth fallback reprojects an older equirectangular source.
							result = Geo.flattenGlobe(globeSpecs.fileOps.loadBitmap(name, mutable, mainOptions), globeSpecs.diameter, globeSpecs.getLocation());
						}
					}

				} // End fallback search
			} // end source image search
	
			// Ice and clouds get their colour filter drawn into a new ARGB_4444 bitmap; other
			// products keep the projected bitmap as it is.
			if (newSpherical && BaseApp.PLATFORM_VERSION >= 5) {
				MapUtility.FilteredImage im = null;
				ColorMatrixColorFilter filter = null;
				if (product.equals("ice"))
					filter = ICE_FILTER;
				else if (product.equals("clouds"))
					filter = CLOUD_FILTER;
				if (null != filter) {				
					im = MapUtility.FilteredImage.getInstance(result, filter);
					im.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
					result = Bitmap.createBitmap(im.bitmap.getWidth(), im.bitmap.getHeight(),
										         Bitmap.Config.ARGB_4444);
					Canvas filtered = new Canvas(result);
					filtered.drawBitmap(im.bitmap, 0, 0, im.paint);
					im.bitmap.recycle();
				} // End filter			

				// Cache the newly built spherical image
				globeSpecs.fileOps.saveBitmap(nr, result);
				// The new disk is saved under the current name, then older files for this product
				// are cleared.
				globeSpecs.clearCache(product, nr);
			}
		} // End saved spherical bitmap process
		// Reached only if every source and fallback gave no bitmap.
		if (null == result) throw new MapUtility.MapException("loadSpherical unable to find " + product);
		return result;
    }	
}
