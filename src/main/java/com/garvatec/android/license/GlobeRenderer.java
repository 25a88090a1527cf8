/*
 * Draws a textured Earth with optional star sphere, sun billboard and Moon through OpenGL ES 1.x,
 * for both a GLSurfaceView and a GL wallpaper service. Bitmaps are prepared off the GL thread by
 * the constructor, setMap, loadSky and loadMoon, then uploaded lazily by onDrawFrame through
 * applyMap, applySky and inline moon code, each upload gated by mapLoaded, skyLoaded or moonLoaded
 * and followed by dropping the bitmap reference. The semaphores drawingEarth, drawingMoon and
 * drawingSky guard each object while it is being built, and background Runnables replace coarse
 * shared meshes with finer ones. setLocation and setGlobeOrientation fix baseline angles; each
 * frame adds the drag angles to them to get the final rotation. onSurfaceCreated must precede
 * drawing so texture names exist, and onResume refreshes the date, sky and moon; while licenseMsg
 * is set, frames show only that text.
 */
package com.garvatec.android.license;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.GLWallpaperService;
import name.raltelio.common.Geo;
import name.raltelio.common.GridPolyhedron;
import name.raltelio.common.MapUtility;
import name.raltelio.common.PolyIcosahedron;
import name.raltelio.common.Utility;
import name.raltelio.common.VersionedDisplay;

/**
 * Implements both renderer interfaces so the same drawing code serves an activity view and a
 * wallpaper engine.
 */
public class GlobeRenderer implements GLSurfaceView.Renderer, GLWallpaperService.Renderer {
	private static final boolean DOLOG = false;
	private static String TAG = "TerraTime.GlobeRenderer";

	/**
	 * Nominal edge size handed to the sun billboard; ProjectionScreen.draw turns it into a
	 * half-diagonal of hypot(100, 100), about 141.4 units.
	 */
	public static final int SUN_DIAMETER = 200;
	/**
	 * The camera sits this far from the globe centre times max(ZOOM_THRESHOLD, scale); at scale 1
	 * that is 4 units, at scale 2 it is 8.
	 */
	public static final float VIEWPOINT_DISTANCE = 4.0f;
	public static final float MOON_RADIUS = 0.27241f;
	/**
	 * Serves three roles: the near clipping plane, the floor on camera distance, and the cap on
	 * the frustum size factor; at scale 0.5 the distance uses 0.7 (2.8 units) while the frustum
	 * uses 0.5.
	 */
	public static final float ZOOM_THRESHOLD = 0.7f;

	/**
	 * Radius of the star sphere; the far plane is SKY_RADIUS + SKY_RADIUS / 10 = 1100 so the whole
	 * sphere stays inside the frustum.
	 */
	public static final int SKY_RADIUS = 1000;
	/**
	 * Radius at which the sun billboard is placed, inside the star sphere so it is not hidden
	 * behind it.
	 */
	public static final int SUN_DISTANCE = 800;

	/**
	 * Written into moonPos.r by loadMoon, so it sets how far the moon mesh centre is from the
	 * Earth centre.
	 */
	public static float MOON_DISTANCE = 11f;
	// objects described in math coordinate space (x-axis to right,
	// y-axis to top, z axis toward viewer)

	volatile static AstroCalc.Polyhedron earth = null;
	/**
	 * Replaced on every loadMoon with a coarse mesh and then a finer one from goodMoonTask; set to
	 * null when the moon is hidden.
	 */
	volatile static AstroCalc.Polyhedron moon = null;
	/**
	 * Built on the first loadSky with stars enabled and kept afterwards, shared by all instances.
	 */
	volatile static AstroCalc.Polyhedron sky = null;

	/**
	 * Selects the date source in setDate: the app's displayed date when true, the system clock
	 * otherwise.
	 */
	private boolean inForeground;
	private volatile Resources resources;
	private volatile SharedPreferences settings;
	private volatile Context appContext;

	/**
	 * Taken only around the static-field swap in goodEarthTask and goodMoonTask, so the two
	 * finished meshes are published one at a time; onDrawFrame does not take it.
	 */
	public volatile Semaphore rendering = new Semaphore(1, true); // just for
																		// controlling
																		// instantiation
																		// of
																		// objects

	public volatile Semaphore drawingEarth = new Semaphore(1, true); // during
																				// construction
																				// of
																				// object
	public volatile Semaphore drawingMoon = new Semaphore(1, true); // during
																			// construction
																			// of
																			// object
	public volatile Semaphore drawingSky = new Semaphore(1, true); // during
																			// construction
																			// of
																			// object
	private static final int targetEarthDepth = 5;
	/**
	 * Subdivision depths for the finer meshes built in the background; the coarse ones use depth 3
	 * for the Earth and 2 for the Moon.
	 */
	private static final int targetMoonDepth = 3;

	/**
	 * False while a map bitmap awaits upload; setMap, clearMap and onSurfaceCreated clear it and
	 * applyMap sets it after uploading.
	 */
	public volatile boolean mapLoaded = false;
	/**
	 * Tracks only the large moon texture; the small one is uploaded whenever moonSmallImage is
	 * non-null.
	 */
	private volatile boolean moonLoaded = false;
	/**
	 * Set by applySky after the sky texture upload; the sky is drawn only when this is true.
	 */
	private volatile boolean skyLoaded = false;
	/**
	 * Read only through getRotateAccel, which ignores it below scale 1.
	 */
	private boolean rotateAccel = false;
	/**
	 * Also travels as the altitude of the Location objects built and read by this class.
	 */
	public volatile float scale = 1.0f; // viewpoint distance
	/**
	 * When non-null, onDrawFrame draws only this text, split on newline characters, instead of the
	 * globe.
	 */
	public String licenseMsg = null;

	// turn north up or ecliptic north up
	volatile int globeOrientation = -99;

	// Loaded in onSurfaceChanged()
	private float aspect;
	/**
	 * Frustum size factor; onSurfaceChanged overwrites it with 0.3 before any projection is built.
	 */
	private float density = 0.4f;
	/**
	 * Rotation of the display in degrees, refreshed on each surface change.
	 */
	public int screenRotation;
	public VersionedDisplay display;

	// Needed @ run-time
	public volatile AstroCalc.SunPosition sunPos = null;
	/**
	 * Reused across calls; loadMoon fills it for the current date before placing the mesh.
	 */
	public volatile AstroCalc.MoonPosition moonPos = null;
	/**
	 * Homogeneous position with w = 1, so GL_POSITION treats the sun as a point light at these
	 * coordinates; setDate replaces the array.
	 */
	private volatile float[] sunCoords = new float[] { 0, 0, 100, 1 };
	/**
	 * Centre of the moon mesh in x, y, z; goodMoonTask reads it to place the finer mesh at the
	 * same spot.
	 */
	private float[] moonCoords = new float[] { 0, 0, 0 };

	private DisplayMetrics metrics;

	/**
	 * Starts at 1024 and is halved on allocation failure; loadSky rebuilds the sky at 64 or below.
	 */
	private volatile int skyWidth = 0;

	private volatile int skyHeight = 0;
	/**
	 * Created in applySky on the GL thread and replaced whenever a new sky texture is uploaded.
	 */
	private volatile ProjectionScreen sunScreen = null; // rectangle placed in the sky to show the sun

	/**
	 * Pending map bitmap; nulled after upload, so a later re-upload needs a new setMap call.
	 */
	private volatile Bitmap earthImage = null;
	private volatile Bitmap skyImage = null;
	private volatile Bitmap moonLargeImage = null;
	private volatile Bitmap moonSmallImage = null;
	private volatile Bitmap sunImage = null;
	/**
	 * Maps replaced by setMap wait here until applyMap has uploaded the new one, then are recycled
	 * together.
	 */
	private Set<Bitmap> recycleBin = new LinkedHashSet<Bitmap>();

	/**
	 * Zero means no texture name has been generated yet; applyMap and applySky skip uploads while
	 * their ID is 0.
	 */
	private volatile int earthTextureID = 0;
	private volatile int moonLargeTextureID = 0;
	private volatile int moonSmallTextureID = 0;
	private volatile int skyTextureID = 0;
	private volatile int msgTextureID = 0;

	// Runtime-adjustable flags
	public volatile boolean showStars = true;
	/**
	 * Reloaded from preferences by loadSky; controls both the sun billboard and the sun position
	 * calculation in setDate.
	 */
	public volatile boolean showSun = true;
	public volatile boolean showMoon = true;
	public volatile boolean showNight = true;
	/**
	 * Scale the current projection matrix was built for; zero forces onDrawFrame to rebuild the
	 * frustum on the next frame.
	 */
	private volatile float appliedScale = 0;

	/**
	 * For movement notification
	 */
	public volatile float xAngle, yAngle, zAngle;

	/**
	 * Angles in degrees derived from location and orientation by setLocation; drag angles are
	 * added to them each frame.
	 */
	public volatile float xBaseline, yBaseline, zBaseline;
	/**
	 * Computed in onDrawFrame and read back by getFocus and by the sun billboard to face the
	 * viewer.
	 */
	public volatile float xFinal, yFinal, zFinal;
	/**
	 * Applied before the camera translation, so they turn the view around the eye point rather
	 * than the globe.
	 */
	public volatile float xPan, yPan;
	/**
	 * Half-width and half-height of the frustum at the near plane, kept between frames.
	 */
	float x, y;

	/**
	 * Longitude of the ecliptic pole and its latitude minus 90, both in degrees; used only in the
	 * ecliptic orientations.
	 */
	private volatile float eclipticAngle, eclipticRotation;
	/**
	 * Identifies the last GL object seen, so texture names are regenerated only for a new context.
	 */
	private GL10 oldGL = null;
	private boolean isLandscape;
	private Bitmap msgBitmap = null;
	/**
	 * Current focus in degrees, set by setLocation.
	 */
	private float longitude = 0, latitude = 0;
	/**
	 * Moment used for sun and moon positions; mutated in place when in the background, replaced
	 * when in the foreground.
	 */
	private Date when = new Date();

    /**
     * Returns the equirectangular map width for this device; a max heap of 42 * 1024 * 1024 =
     * 44,040,192 bytes or less forces 1024 pixels.
     */
    public static final int getMapWidth(Context context) {
        // devices with a max heap of 42 MB or less get a smaller map
        if (Runtime.getRuntime().maxMemory() <= (42 * 1024 * 1024)) { // low-memory device
            return 1024;
        } else {
            return context.getResources().getInteger(R.integer.max_equirectangular_width);
        }
    }

    /**
     * Stores the map as a pending texture and, when the shared Earth mesh is missing, builds a
     * coarse depth-3 mesh at once and starts goodEarthTask, which blocks on drawingEarth until the
     * constructor releases it. settings is loaded last, so loadSky and loadMoon can only run after
     * construction.
     */
    GlobeRenderer(Context context, Bitmap map, int stars, boolean inForeground) {
		appContext = context.getApplicationContext();
		earthImage = map;
		this.inForeground = inForeground;

		resources = appContext.getResources();
		display = VersionedDisplay.getInstance(context);

		if (earth == null) {
			try {
				drawingEarth.acquire();
				earth = new GridPolyhedron(1.0f, 3, 1.0f);
				Thread work = new Thread(goodEarthTask);
				work.start();
				drawingEarth.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}

		settings = BaseApp.getSharedPrefs(appContext);
	}

	/**
	 * Builds the sky bitmap and sun bitmap off the GL thread while holding drawingSky, so
	 * applySky's tryAcquire skips the upload until this finishes.
	 */
	private void loadSky() {
		try {
			drawingSky.acquire();
			showSun = settings.getBoolean("globe_sun", resources.getBoolean(R.bool.pref_globe_sun_default));
			if (showSun && sunImage == null) {
				FileOperations.SafeOptions options = new FileOperations.SafeOptions();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inTargetDensity = 160;
				try {
					sunImage = BitmapFactory.decodeResource(resources, R.drawable.noon_sun, options);
				} catch (OutOfMemoryError error) {
					// The permit is released before the early return so applySky is not locked out
					// afterwards.
					drawingSky.release();
					return;
				}
			}
			showStars = settings.getBoolean("globe_stars", resources.getBoolean(R.bool.pref_globe_stars_default));
			if (showStars) {
				if (sky == null) {
					skyLoaded = false;
					// The sky sphere is seen from inside, since the camera sits only a few units
					// from the centre, so its front-face winding is set for this mesh.
					sky = new GridPolyhedron(SKY_RADIUS, 2, (float) Math.PI);
					sky.winding = GL10.GL_CCW;
				}
				// applySky nulls skyImage after upload, so each call with stars on redraws the
				// bitmap and marks it for another upload.
				if (skyImage == null || skyWidth <= 64 || skyHeight <= 32) {
					skyLoaded = false;
					skyWidth = 1024;
					skyHeight = 1024;

					Bitmap starsBitmap = null;
					int starId = R.raw.stars;

					// Allocation falls back through 1024x512, 512x512, 512x256 and so on,
					// alternating height and width; the error is rethrown once a failure happens
					// with the height at 64.
					while (skyImage == null) {
						try {
							skyImage = Bitmap.createBitmap(skyWidth, skyHeight, Bitmap.Config.RGB_565);
						} catch (OutOfMemoryError e) {
							if (skyHeight <= 64)
								throw e;
							if (skyWidth == skyHeight)
								skyHeight /= 2;
							else
								skyWidth /= 2;
						}
					}
					Canvas skyCanvas = new Canvas(skyImage);
					Paint skyPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
					skyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

					// draw black background 
					skyCanvas.drawColor(Color.BLACK);

					// draw stars tiled background for galaxy bkg
					if (showStars) {
						try {

							InputStream is = resources.openRawResource(starId);

							try {
								starsBitmap = BitmapFactory.decodeStream(is, null, null);
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

							if (starsBitmap != null) {
								// REPEAT in both directions lets one drawPaint tile the star image
								// over the whole bitmap at any size chosen above.
								BitmapShader shader = new BitmapShader(starsBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
								skyPaint.setShader(shader);

								skyCanvas.drawPaint(skyPaint);
								// The star pixels are already copied into skyImage, so the source
								// bitmap can be freed at once.
								starsBitmap.recycle();
							}
						} catch (OutOfMemoryError e) {
							Log.w(TAG, "Insufficient device memory to load stars");
						}
					}
				}
			} // end if show stars
			drawingSky.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	@SuppressLint("FloatMath")
	private void loadMoon() {
		try {
			showMoon = settings.getBoolean("globe_moon", resources.getBoolean(R.bool.pref_globe_moon_default));
			showNight = settings.getBoolean("globe_shadow", resources.getBoolean(R.bool.pref_globe_shadow_default));
			moonLoaded = false;
			// Hidden moon: the mesh and both pending images are dropped so the draw loop skips the
			// moon entirely.
			if (!showMoon) {
				moon = null;
				moonSmallImage = null;
				moonLargeImage = null;
				System.gc();
			} else {
				// showMoon
				drawingMoon.acquire();
				if (moonPos == null)
					moonPos = new AstroCalc.MoonPosition();
				moonPos.calculate(when);

				moonPos.r = MOON_DISTANCE; // coordinates in Earth Radii

				// convert the spherical moon position to x, y, z with y up and z toward the viewer
				double theta = Math.PI / 2 - moonPos.lat;

				moonCoords[2] = (float) (moonPos.r * Math.sin(theta) * Math.cos(moonPos.lon));
				// x
				moonCoords[0] = (float) (moonPos.r * Math.sin(theta) * Math.sin(moonPos.lon));
				// y
				moonCoords[1] = (float) (moonPos.r * Math.cos(theta));
				moon = new PolyIcosahedron(true, MOON_RADIUS, 2, moonCoords[0], moonCoords[1], moonCoords[2], true);
				Thread work = new Thread(goodMoonTask);
				work.start();
				if (moonSmallImage == null) {
					try {
						System.gc();
						Bitmap img = BitmapFactory.decodeResource(resources, R.drawable.moon_surface_128, new FileOperations.SafeOptions());
						// The copy is mutable RGB_565 so MapUtility.shiftImage can rewrite its
						// pixels.
						moonSmallImage = img.copy(Bitmap.Config.RGB_565, true);
						// Shifts by width times normalizeRadians(PI + lon) / (2 PI); if that
						// normalized angle is PI, a 128-pixel-wide image moves 64 pixels.
						MapUtility.shiftImage(moonSmallImage, (int) (moonSmallImage.getWidth() * Utility.normalizeRadians(Math.PI + moonPos.lon) / (2 * (float) Math.PI)));
						img.recycle();
					} catch (Exception e) {
					}
				}
				if (moonLargeImage == null) {
					BitmapFactory.Options opts = new FileOperations.SafeOptions();
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inSampleSize = 1;
					try {
						// Sample sizes 1, 2, 4 and 8 are tried in turn, at most four decodes; if
						// every one runs out of memory the image stays null and the large moon is
						// never drawn.
						while (moonLargeImage == null && opts.inSampleSize < 16) {
							try {
								System.gc();
								Bitmap img = BitmapFactory.decodeResource(resources, R.drawable.moon_surface_1024, opts);
								moonLargeImage = img.copy(Bitmap.Config.RGB_565, true);
								img.recycle();
							} catch (OutOfMemoryError e) {
								Log.w(TAG, "OOM in GlobeRenderer.loadMoon; degrading image to compensate.");
								opts.inSampleSize *= 2;
							}
						}
					} catch (Exception e) {
					}
				}
				drawingMoon.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Clamps into [-limit, limit]; limit(100, 90) is 90 and limit(-95, 90) is -90.
	 */
	public static float limit(float y, float limit) {
		return Math.max(Math.min(y, limit), -limit);
	}

	public static int limit(int y, int limit) {
		return Math.max(Math.min(y, limit), -limit);
	}

	public synchronized int getGlobeOrientation() {
		return globeOrientation;
	}

	/**
	 * Maps the name to 1 or -1 for north or south up and 2 or -2 for the ecliptic versions; any
	 * other string gives 0. A change re-runs reset at the current latitude, longitude and scale;
	 * the starting value of -99 means the first call always resets. An unchanged value only clears
	 * the drag angles.
	 */
	public synchronized int setGlobeOrientation(String orientation) {
		int newOrientation = 0;
		if (orientation.equals("north"))
			newOrientation = 1;
		else if (orientation.equals("south"))
			newOrientation = -1;
		else if (orientation.equals("ecliptic_north"))
			newOrientation = 2;
		else if (orientation.equals("ecliptic_south"))
			newOrientation = -2;

		if (newOrientation != globeOrientation) {
			globeOrientation = newOrientation;
			reset(Geo.newLocation(latitude, longitude, scale, null));
		} else {
			xAngle = yAngle = zAngle = 0;
		}
		return globeOrientation;
	}

	/**
	 * appliedScale = 0 forces a new projection on the next frame, and clearing moonLoaded makes
	 * the large moon texture upload again when its image is present.
	 */
	public void onPause() {
		appliedScale = 0;
		try {
			drawingMoon.acquire();
			moonLoaded = false;
			drawingMoon.release();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * setDate runs before loadMoon so the moon is placed for the current moment.
	 */
	public void onResume() {
		if (getRotateAccel())
			yBaseline = 0;
        else if(globeOrientation > 0)
			yBaseline = latitude;
        else if(globeOrientation < 0)
            yBaseline = latitude;

        setDate();
		loadSky();
		loadMoon();
	}

	/**
	 * Always false below scale 1, whatever setRotateAccel stored.
	 */
	public boolean getRotateAccel() {
		if (scale < 1.0f)
			return false;
		return rotateAccel;
	}

	public synchronized void setRotateAccel(boolean accel) {
		rotateAccel = accel;
	}

	/**
	 * Date first, because setLocation reads when for the ecliptic pole.
	 */
	public synchronized void reset(Location loc) {
		setDate();
		setLocation(loc);
		xAngle = 0;
		yAngle = 0;
		zAngle = 0;
	}

	/**
	 * Refreshes when and, if the sun is shown, places it on a sphere of radius SUN_DISTANCE: theta
	 * = PI/2 - lat, giving x = sin(theta)·800·sin(lon), y = cos(theta)·800, z =
	 * sin(theta)·800·cos(lon). For lat 0, lon 0 the result is (0, 0, 800, 1).
	 */
	private synchronized void setDate() {
		if (inForeground)
			when = TerraTimeApp.getDisplayedDate().getTime();
		else 
			when.setTime(System.currentTimeMillis());
		if (sunPos == null)
			sunPos = new AstroCalc.SunPosition();

		if (showSun || showMoon)
			sunPos.calculate(when);

		if (showSun) {
			// set sun x, y, z values

			float theta = (float) (Math.PI / 2 - sunPos.lat);
			float[] temp = new float[] { FloatMath.sin(theta) * SUN_DISTANCE * FloatMath.sin((float) sunPos.lon), FloatMath.cos(theta)
					* SUN_DISTANCE, FloatMath.sin(theta) * SUN_DISTANCE * FloatMath.cos((float) sunPos.lon), 1 };

			sunCoords = temp;
		}
		// A pending moonLargeImage is uploaded again before the large-moon branch draws.
		if (moonLargeImage != null)
			moonLoaded = false;
	}

	/**
	 * Inverts onDrawFrame's final angles back to a location. South up with latitude 30 and no drag
	 * gives yFinal = -210, and -180 - (-210) = 30; longitude 20 gives xFinal = -200, so 380 is
	 * passed to Geo.newLocation.
	 */
	public Location getFocus() {
		if (globeOrientation < 0) // south up
			return Geo.newLocation(-180 - yFinal, 180 - xFinal, scale, "manual");
		else
			// north up
			return Geo.newLocation(yFinal, -xFinal, scale, "manual");
	}

	public Location getLocation() {
		return Geo.newLocation(latitude, longitude, scale, "manual");
	}

	/**
	 * An altitude of 0 means keep the current scale and writes it into loc; any other altitude
	 * becomes the new scale, with 0 mapped to 1. North up uses xBaseline = -lon, south up 180 +
	 * lon; orientation 0 leaves both baselines. For ecliptic modes the tilt is split by the
	 * longitude gap to the pole: a pole at latitude 60 gives eclipticAngle -30, and with relLong 0
	 * north up raises yBaseline by 30 and leaves xBaseline.
	 */
	public synchronized void setLocation(Location loc) {
		if (loc != null) {
			zBaseline = 0;
			appliedScale = 0;

			if (loc.getAltitude() == 0.0)
				loc.setAltitude(scale);
			else
				scale = (float) loc.getAltitude();
			if (scale == 0)
				scale = 1.0f;
			longitude = (float) loc.getLongitude();
			latitude = (float) loc.getLatitude();

            if(globeOrientation > 0) {
            	xBaseline = -longitude;
                yBaseline = latitude;
            } else if(globeOrientation < 0) {
            	xBaseline = 180+longitude;
                yBaseline = latitude;
            }

			if (Math.abs(globeOrientation) > 1) {
				Location eclipPole = AstroCalc.getEclipticPole(when.getTime());
				eclipticRotation = (float) eclipPole.getLongitude();
				eclipticAngle = (float) eclipPole.getLatitude() - 90;
				double relLong = Math.toRadians(eclipticRotation - longitude);
				if(globeOrientation > 0) {
					yBaseline -= eclipticAngle * Math.cos(relLong);
					xBaseline -= eclipticAngle * Math.sin(relLong);
				} else {
					yBaseline += eclipticAngle * Math.cos(relLong);
					xBaseline += eclipticAngle * Math.sin(relLong);
				}
			}
		}
	}

	/**
	 * Returns the pending map, which is null once applyMap has uploaded it.
	 */
	public synchronized Bitmap getMap() {
		return earthImage;
	}

	/**
	 * The old bitmap is queued instead of recycled, so it survives until the new texture is
	 * uploaded; clearing mapLoaded makes the next frame upload the new one.
	 */
	public synchronized void setMap(Bitmap map) {
		if (earthImage != map)
			recycleBin.add(earthImage);
		drawingEarth.tryAcquire();
		earthImage = map;
		mapLoaded = false;
	}

	/**
	 * Drops the pending map; with earthImage null applyMap does nothing until setMap supplies
	 * another.
	 */
	public synchronized void clearMap() {
		earthImage = null;
		System.gc();
		mapLoaded = false;
	}

	/**
	 * Must run on the GL thread with the context current. Uploads only when a texture name exists
	 * and a bitmap is pending; earlier GL errors are drained and logged first so they are not
	 * mixed with the upload. Afterward the bitmap reference is dropped, a drawingEarth permit is
	 * released, and every queued old map is recycled and removed.
	 */
	protected synchronized void applyMap(final GL10 gl1) {
		if (!mapLoaded && earthTextureID != 0 && earthImage != null) {
			gl1.glBindTexture(GL10.GL_TEXTURE_2D, earthTextureID);
			gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl1.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			int n;
			while ((n = gl1.glGetError()) != 0)
				Log.w(TAG, "OpenGL error of " + n + " (" + GLU.gluErrorString(n) + ") before setting map texture");
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, earthImage, 0);
			earthImage = null;
			mapLoaded = true;
			drawingEarth.release();
			Iterator<Bitmap> binIterator = recycleBin.iterator();
			while (binIterator.hasNext()) {
				Bitmap bad = binIterator.next();
				if (Utility.isValid(bad))
					bad.recycle();
				binIterator.remove();
			}
			System.gc();
		}
	}

	/**
	 * tryAcquire never blocks the frame: while loadSky holds the permit the upload is skipped and
	 * retried on the next frame.
	 */
	protected synchronized void applySky(final GL10 gl1) {
		if (!skyLoaded && skyTextureID != 0 && skyImage != null) {
			if (drawingSky.tryAcquire()) {
				gl1.glBindTexture(GL10.GL_TEXTURE_2D, skyTextureID);
				gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl1.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, skyImage, 0);
				// The sun billboard is created here so its texture belongs to the current GL
				// context. skyLoaded is set once the sky texture has been uploaded.
				if (sunScreen != null && sunScreen.loaded)
					gl1.glDeleteTextures(1, sunScreen.textureID, 0);
				sunScreen = new ProjectionScreen(gl1, sunImage);
				sunScreen.size = new Point(SUN_DIAMETER, SUN_DIAMETER);
				skyImage = null;
				skyLoaded = true;
				drawingSky.release();
				System.gc();
			}
		}
	}

    // Moon textures are applied on the fly in onDrawFrame
    protected synchronized void applyMoon(GL10 gl) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl1, EGLConfig config) {
		gl1.glClearColor(0, 0, 0, 1);

		gl1.glEnable(GL10.GL_CULL_FACE); // should optimize time
		gl1.glEnable(GL10.GL_TEXTURE_2D);
		gl1.glEnable(GL10.GL_DEPTH_TEST);
		gl1.glDisable(GL10.GL_DITHER);
		gl1.glEnable(GL10.GL_BLEND);
		gl1.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl1.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl1.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);

		// only works on opengl 1.1 devices
		if (gl1 instanceof GL11) {
			// Mipmap generation is an OpenGL 1.1 texture parameter, so it is set only when the GL
			// object implements GL11.
			gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
			int n = gl1.glGetError();
			while (n != 0) {
				Log.i(TAG, "OpenGL error of " + n + " (" + GLU.gluErrorString(n) + ") setting mipmap option");
				n = gl1.glGetError();
			}
		}

		if (gl1 != oldGL) {
			int[] textureNames = new int[5];
			gl1.glGenTextures(textureNames.length, textureNames, 0);
			earthTextureID = textureNames[0];
			skyTextureID = textureNames[1];
			moonSmallTextureID = textureNames[2];
			moonLargeTextureID = textureNames[3];
			msgTextureID = textureNames[4];

			moonLoaded = false;
			skyLoaded = false;
			sunScreen = null;

			oldGL = gl1;
		}
		mapLoaded = false;
		gl1.glShadeModel(GL10.GL_SMOOTH);

		// Add lighting
		gl1.glEnable(GL10.GL_LIGHT0);
		// Set the background ambient light to very black
		gl1.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, new float[] { 0.1f, 0.1f, 0.1f, 1.0f }, 0);
		// Lighting is enabled only while the moon is drawn; the 0.1 ambient level keeps its unlit
		// side faintly visible.
		gl1.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, new float[] { 1f, 1f, 1f, 1f }, 0);
		gl1.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, new float[] { 1f, 1f, 1f, 1f }, 0);

		int n = gl1.glGetError();
		while (n != 0) {
			Log.w(TAG, "OpenGL error of " + n + " (" + GLU.gluErrorString(n) + ") at end of onSurfaceCreated");
			n = gl1.glGetError();
		}
	}

	// Reset variables since orientation or size has changed
	@Override
	public void onSurfaceChanged(GL10 gl1, int width, int height) {
		// Refreshes rotation and metrics and recomputes aspect; for a 1080x1920 surface aspect is
		// 0.5625, so the portrait branch of the frustum is used.
		gl1.glViewport(0, 0, width, height);
		screenRotation = display.getRotationDegrees();
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		disp.getMetrics(metrics);

		// Note that this assignment, by oversetting density, also moves objects!
		density = 0.3f;
		aspect = (float) width / height;
		// Forces onDrawFrame to rebuild the projection for the new aspect.
		appliedScale = 0;
		isLandscape = aspect > 1;

		// These client arrays stay enabled for all later draws, which supply vertex, normal and
		// texture pointers.
		gl1.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl1.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl1.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		int n = gl1.glGetError();
		while (n != 0) {
			Log.w(TAG, "OpenGL error of " + n + " (" + GLU.gluErrorString(n) + ") at end of onSurfaceChanged");
			n = gl1.glGetError();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl1) {
		gl1.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl1.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		if(licenseMsg!=null) {
			showMessage(gl1);
		} else {
			if (!mapLoaded)
				applyMap(gl1);
			if (!skyLoaded)
				applySky(gl1);
	
			if (appliedScale != scale) {
				appliedScale = scale;
				// the frustum is narrowed as the zoom scale changes
				if (isLandscape) {
					// Portrait example with scale 1 and density 0.3: x = 0.7·0.3 = 0.21 and y =
					// 0.21 / 0.5625 ≈ 0.373; the near plane is 0.7 and the far plane 1100.
					y = Math.min(ZOOM_THRESHOLD, appliedScale) * density;
					x = y * aspect;
				} else {
					x = Math.min(ZOOM_THRESHOLD, appliedScale) * density;
					y = x / aspect;
				}
				gl1.glMatrixMode(GL10.GL_PROJECTION);
				gl1.glLoadIdentity();
				gl1.glFrustumf(-x, x, -y, y, ZOOM_THRESHOLD, SKY_RADIUS + SKY_RADIUS / 10);
				gl1.glMatrixMode(GL10.GL_MODELVIEW);
			}
			gl1.glLoadIdentity();
			gl1.glRotatef(yPan, 1.0f, 0, 0);
			gl1.glRotatef(xPan, 0, 1.0f, 0);
			// At scale 2 the globe centre is moved to z = -8; below 0.7 the distance stays at 2.8
			// and only the frustum narrows.
			gl1.glTranslatef(0, 0, -VIEWPOINT_DISTANCE * Math.max(ZOOM_THRESHOLD, appliedScale));
			// North up clamps yFinal to ±90 so dragging cannot tip past a pole; south up also
			// subtracts 180 to turn the globe over, so latitude 30 with no drag gives yFinal =
			// -210.
			if(globeOrientation < 0 ) {
				xFinal = -xBaseline - xAngle;
				yFinal = limit(-yBaseline + yAngle, 90f)-180f;
			} else {
				xFinal = xBaseline + xAngle;
				yFinal = limit(yBaseline + yAngle, 90f);
			}
			zFinal = zBaseline + zAngle;
			// GL applies these to vertices in reverse order: spin about the polar axis by xFinal,
			// tilt by yFinal, then roll by zFinal.
			gl1.glRotatef(zFinal, 0, 0, 1.0f);
			gl1.glRotatef(yFinal, 1.0f, 0, 0);
			gl1.glRotatef(xFinal, 0, 1.0f, 0);
			
			// draw sky
			if (showStars && skyLoaded) {
				// The sky is drawn before the ecliptic tilt below, so it keeps the unrotated
				// frame.
				gl1.glBindTexture(GL10.GL_TEXTURE_2D, skyTextureID);
				gl1.glEnable(GL10.GL_TEXTURE_2D);
				gl1.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sky.textureBuffer);
				sky.draw(gl1);
			}
	
			// tilt the earth or moon for the ecliptic option. Sky is not rotated.
			if (Math.abs(globeOrientation)>1) {
				gl1.glRotatef(eclipticRotation, 0, 1, 0);
				gl1.glRotatef(eclipticAngle, 1, 0, 0);
				gl1.glRotatef(-eclipticRotation, 0, 1, 0);
			}
			
			// draw earth
			if (mapLoaded && earth != null) {
				gl1.glBindTexture(GL10.GL_TEXTURE_2D, earthTextureID);
				gl1.glEnable(GL10.GL_TEXTURE_2D);
				gl1.glTexCoordPointer(2, GL10.GL_FLOAT, 0, earth.textureBuffer);
				earth.draw(gl1);
			}
			boolean moonReady = false;
			if (showMoon) {
				// Load the best moon image depending on the scale we need
				if (scale < GlobeUI.MAX_ZOOM_SCALE * 0.9) {
					moonReady = true;
					gl1.glBindTexture(GL10.GL_TEXTURE_2D, moonSmallTextureID);
					if (moonSmallImage != null) {
						gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
						gl1.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, moonSmallImage, 0);
						moonSmallImage = null;
					}
				} else {
					gl1.glBindTexture(GL10.GL_TEXTURE_2D, moonLargeTextureID);
					if (!moonLoaded && moonLargeImage != null) {
						gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
						gl1.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, moonLargeImage, 0);
						moonLargeImage = null;
						moonLoaded = true;
					}
					moonReady = moonLoaded;
				}
				if (moonReady) {
					if (showNight) {
						gl1.glEnable(GL10.GL_LIGHTING);
						// GL transforms the light position by the current modelview, so the sun
						// lights the moon in the same rotated frame, including any ecliptic tilt.
						gl1.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, sunCoords, 0);
					}
					if (moon != null) {
						gl1.glEnable(GL10.GL_TEXTURE_2D);
						gl1.glTexCoordPointer(2, GL10.GL_FLOAT, 0, moon.textureBuffer);
						moon.draw(gl1);
					}
					// Lighting is switched off again so the sun billboard and the next frame's
					// Earth and sky stay unlit.
					gl1.glDisable(GL10.GL_LIGHTING);
				}
			}
	
			// Draw the sun (with no real lighting other than color)
			if (showSun && sunScreen != null) {
				// The billboard shares the sunCoords array, so a later setDate replacement takes
				// effect on the next frame.
				sunScreen.coords = sunCoords;
				sunScreen.draw(gl1, xFinal, yFinal);
			}
		}
	}

	/**
	 * As required by interface
	 */
	public int[] getConfigSpec() {
		// Requests a 32-bit depth buffer; the list is terminated by EGL_NONE.
		return new int[] { EGL10.EGL_DEPTH_SIZE, 32, EGL10.EGL_NONE };
	}

	// Textured rectangle facing the viewer, used to show the sun
	private static class ProjectionScreen {
		/**
		 * True only when a non-null image was uploaded in the constructor.
		 */
		public boolean loaded = false;
		public Point size = new Point(1, 1);
		public float[] coords = new float[] { 0, 0, 0 };
		/**
		 * One-element array because glGenTextures and glDeleteTextures take arrays; it stays 0
		 * when no image was given.
		 */
		private int [] textureID = new int[1];
		private int glError;

		/**
		 * Must be created on the GL thread because it generates and fills a texture at
		 * construction.
		 */
		ProjectionScreen(GL10 gl1, Bitmap image) {
			if (image != null) {
				gl1.glGenTextures(1, textureID, 0);
				gl1.glBindTexture(GL10.GL_TEXTURE_2D, textureID[0]);
				gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl1.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
				while ((glError = gl1.glGetError()) != 0)
					Log.w(TAG, "OpenGL error of " + glError + " (" + GLU.gluErrorString(glError) + ") at end of messenger");

				loaded = true;
			}
		}

		/**
		 * Builds a quad centred on coords from two axes a = r(cos x, 0, sin x) and b = r(sin y·sin
		 * x, cos y, -sin y·cos x), both of length r and perpendicular. With size 200, r ≈ 141.4,
		 * so each side is about 282.8 units; with both angles 0 the quad lies in the x-y plane.
		 */
		public synchronized final void draw(GL10 gl1, float x, float y) {
			gl1.glBindTexture(GL10.GL_TEXTURE_2D, textureID[0]);

			gl1.glEnable(GL10.GL_TEXTURE_2D);

			// Turn the rectangle to face the viewer at the given x-y angles
			float xRads = (float) Math.toRadians(x);
			float yRads = (float) Math.toRadians(y);
			float sx = FloatMath.sin(xRads);
			float cx = FloatMath.cos(xRads);
			float sy = FloatMath.sin(yRads);
			float cy = FloatMath.cos(yRads);
			float r = (float) Math.hypot(size.x / 2f, size.y / 2f);
			float x1 = r * cx;
			float x2 = r * sy * sx;
			float y1 = r * cy;
			float z1 = r * sx;
			float z2 = r * sy * cx;

			// Four vertices of three floats at four bytes each, 48 bytes, in native order as GL
			// pointer calls need.
			ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
			vbb.order(ByteOrder.nativeOrder());
			FloatBuffer mFVertexBuffer = vbb.asFloatBuffer();
			mFVertexBuffer.put(coords[0] + x1 + x2);
			mFVertexBuffer.put(coords[1] + y1);
			mFVertexBuffer.put(coords[2] + z1 - z2);

			mFVertexBuffer.put(coords[0] + x1 - x2);
			mFVertexBuffer.put(coords[1] - y1);
			mFVertexBuffer.put(coords[2] + z1 + z2);

			mFVertexBuffer.put(coords[0] - x1 + x2);
			mFVertexBuffer.put(coords[1] + y1);
			mFVertexBuffer.put(coords[2] - z1 - z2);

			mFVertexBuffer.put(coords[0] - x1 - x2);
			mFVertexBuffer.put(coords[1] - y1);
			mFVertexBuffer.put(coords[2] - z1 + z2);
			mFVertexBuffer.position(0);

			ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
			tbb.order(ByteOrder.nativeOrder());
			FloatBuffer mTexBuffer = tbb.asFloatBuffer();
			// Texture corners (0,0), (0,1), (1,0), (1,1) follow the vertex order +a+b, +a-b, -a+b,
			// -a-b.
			mTexBuffer.put(0);
			mTexBuffer.put(0);
			mTexBuffer.put(0);
			mTexBuffer.put(1);
			mTexBuffer.put(1);
			mTexBuffer.put(0);
			mTexBuffer.put(1);
			mTexBuffer.put(1);
			mTexBuffer.position(0);

			// Four short indices, 8 bytes, drawn as one triangle strip of two triangles.
			ByteBuffer ibb = ByteBuffer.allocateDirect(4 * 2);
			ibb.order(ByteOrder.nativeOrder());
			ShortBuffer mIndexBuffer = ibb.asShortBuffer();
			mIndexBuffer.put((short) 0);
			mIndexBuffer.put((short) 1);
			mIndexBuffer.put((short) 2);
			mIndexBuffer.put((short) 3);
			mIndexBuffer.position(0);

			// Clockwise front faces match the strip's vertex order, so back-face culling keeps the
			// quad.
			gl1.glFrontFace(GL10.GL_CW);
			gl1.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
			gl1.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);

			gl1.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);

			while ((glError = gl1.glGetError()) != 0)
				Log.w(TAG, "OpenGL error of " + glError + " (" + GLU.gluErrorString(glError) + ") at end of messenger");
		}
	}

	/**
     * Code for falling back to an internal error message
     */
    private void showMessage(GL10 gl1) {

    	// Places a 2x2 quad four units in front of the camera for the message.
    	gl1.glLoadIdentity();
    	
    	gl1.glTranslatef(0, 0, -VIEWPOINT_DISTANCE);
    	
		gl1.glBindTexture(GL10.GL_TEXTURE_2D, msgTextureID);

		gl1.glEnable(GL10.GL_TEXTURE_2D);
			
		// The text bitmap is built and uploaded once; msgBitmap stays non-null after recycle, so
		// later frames reuse the texture.
		if(msgBitmap == null) {
			msgBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
	      	Canvas cv = new Canvas(msgBitmap);		
			cv.drawColor(Color.BLACK);
			Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			p1.setColor(Color.LTGRAY);
			p1.setTextSize(13);
			
			String[] split = licenseMsg.split("\n");
			float xpos, ypos;
			for(int i = 0; i < split.length; i++) {
	        	xpos = (cv.getWidth() - Math.round(p1.measureText(split[i]))) / 2;
	        	// Lines are spaced 14.3 pixels and centred on the middle row; for two lines ypos
	        	// is 128 - 7.15 = 120.85 and 128 + 7.15 = 135.15.
	        	ypos = (cv.getHeight() / 2) - 14.3f * ((float)split.length/2f - ((float)i+0.5f));
				cv.drawText(split[i], xpos, ypos, p1);
	        }
			gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl1.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, msgBitmap, 0);
			// GL keeps its own copy of the pixels after texImage2D, so the bitmap can be freed.
			msgBitmap.recycle();
			int n;
			while ((n = gl1.glGetError()) != 0)
				Log.w(TAG, "OpenGL error of " + n + " (" + GLU.gluErrorString(n) + ") after setting message bitmap");
		}
  
		// Buffers to be passed to gl*Pointer() functions
		// must be direct, i.e., they must be placed on the
		// native heap where the garbage collector cannot
		// move them.
		//
		// Buffers with multi-byte datatypes (e.g., short, int, float)
		// must have their byte order set to native order
		ByteBuffer vbb = ByteBuffer.allocateDirect(4*3*4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer mFVertexBuffer = vbb.asFloatBuffer();
		mFVertexBuffer.put(-1);
		mFVertexBuffer.put(-1);
		mFVertexBuffer.put(0);

		mFVertexBuffer.put(-1);
		mFVertexBuffer.put(1);
		mFVertexBuffer.put(0);

		mFVertexBuffer.put(1);
		mFVertexBuffer.put(-1);
		mFVertexBuffer.put(0);

		mFVertexBuffer.put(1);
		mFVertexBuffer.put(1);
		mFVertexBuffer.put(0);

		mFVertexBuffer.position(0);
		
		ByteBuffer tbb = ByteBuffer.allocateDirect( 4 * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		FloatBuffer mTexBuffer = tbb.asFloatBuffer();
		// The v coordinate is flipped against vertex y, so the bitmap's top row lands at the top
		// of the quad.
		mTexBuffer.put(0);
		mTexBuffer.put(1);

		mTexBuffer.put(0);
		mTexBuffer.put(0);

		mTexBuffer.put(1);
		mTexBuffer.put(1);

		mTexBuffer.put(1);
		mTexBuffer.put(0);

		mTexBuffer.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect( 4 * 2);
		ibb.order(ByteOrder.nativeOrder());
		ShortBuffer mIndexBuffer = ibb.asShortBuffer();
		mIndexBuffer.put((short)0);
		mIndexBuffer.put((short)1);
		mIndexBuffer.put((short)2);
		mIndexBuffer.put((short)3);
		
		mIndexBuffer.position(0);

		gl1.glFrontFace(GL10.GL_CW);

		gl1.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
		gl1.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);

		gl1.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);

		int n;
		while ((n = gl1.glGetError()) != 0)
			Log.w(TAG, "OpenGL error of " + n + " (" + GLU.gluErrorString(n) + ") at end of messenger");
    }

	/**
	 * Waits for drawingMoon, which loadMoon holds until its decoding ends, then builds a depth-3
	 * moon at the same centre and publishes it under rendering. On any exception it releases both
	 * semaphores and restores the interrupt flag when interrupted.
	 */
	protected volatile Runnable goodMoonTask = new Runnable() {
		public void run() {
			try {
				drawingMoon.acquire(); // for not overlapping
													// with live onDraw calls
				PolyIcosahedron goodMoon = new PolyIcosahedron(true, MOON_RADIUS, targetMoonDepth,moonCoords[0],moonCoords[1],moonCoords[2], true);
				drawingMoon.release();
				rendering.acquire();
				moon = goodMoon;
				rendering.release();
			} catch (Exception e) {
				drawingMoon.release();
				rendering.release();
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
			}
		}
	};

	/**
	 * Waits for drawingEarth, then builds a depth-5 Earth mesh to replace the coarse depth-3 one
	 * and publishes it under rendering; errors are handled as in goodMoonTask.
	 */
	protected volatile Runnable goodEarthTask = new Runnable() {
		public void run() {
			try {
				drawingEarth.acquire(); // for not overlapping
													// with live onDraw calls
				GridPolyhedron goodEarth = new GridPolyhedron(1.0f, targetEarthDepth, 1.0f);
				drawingEarth.release();
				rendering.acquire();
				earth = goodEarth;
				rendering.release();
			} catch (Exception e) {
				drawingEarth.release();
				rendering.release();
				if (e instanceof InterruptedException)
					Thread.currentThread().interrupt();
			}
		}
	};
}
