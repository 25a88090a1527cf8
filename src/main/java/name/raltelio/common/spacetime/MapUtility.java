package name.raltelio.common.spacetime;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.util.Log;

import java.util.Locale;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.Utils;
import name.raltelio.common.geo.LocationUtils;

public class MapUtility {

	private final static BaseApplication.LoggingConfig loggingConfig = BaseApplication.loggingConfig;

	/**
	 * For type 's' the v argument is dropped, so 's' keys differ only by prefix and z. For
	 * example, ("p",'s',3,7) gives "p_s_3_" and ("p",'t',3,7) gives "p_t_3_7_". Locale.ENGLISH
	 * keeps the digits ASCII whatever the device locale is.
	 */
	public static String buildKey(final String prefix, final char type, final int z,
			final int v) {
		if (type == 's')
			return String.format(Locale.ENGLISH, "%s_%c_%d_", prefix, type, z);
		else
			return String.format(Locale.ENGLISH, "%s_%c_%d_%d_", prefix, type, z, v);
	}

	// Projects a location onto a globe of the given radius centred on globeCentre.
	public static PointF projectOnGlobe(final Location globeCentre,
			final float globeRadius, final Location p, final Float altitude,
			final int orientation) {
		final double y1 = Math.toRadians(p.getLatitude());
		final double y2 = Math.toRadians(globeCentre.getLatitude());

		double z = globeRadius * Math.cos(y1) * Math.sin(y2);

		double x = Math.toRadians(p.getLongitude() - globeCentre.getLongitude())
				- Math.PI / 2;

		double xr = globeRadius * Math.cos(y1) * Math.cos(x);
		// Screen y grows downward, so points north of the centre get a negative zr.
		double zr = -z * Math.sin(x) - globeRadius * Math.sin(y1) * Math.cos(y2);

		// altitude is a multiple of globeRadius. Below 1, the final asin argument exceeds 1 and
		// the result is NaN.
		if (altitude != null) {
			// Calculate the distance from the z axis
			double r = Math.hypot(xr, zr);

			// 0 we're on the axis and the calculation below yields infinity.
			if (r > 0) {
				double theta = Math.asin(r / globeRadius);

				// Squeeze the x and z to alter the height.
				double h2 = globeRadius * altitude - globeRadius * Math.cos(theta);

				// And change theta accordingly
				theta = Math.atan(r / h2);

				// Scale the x and z values
				double sf = (theta / Math.asin(globeRadius / (double) (globeRadius * altitude)))
						* globeRadius / r;
				xr *= sf;
				zr *= sf;
			}
		}
		// Only the sign of orientation is used. An orientation of 0 collapses every point to the
		// origin.
		return new PointF((float) (-Math.signum(orientation) * xr),
				(float) (-Math.signum(orientation) * zr));
	}

	/**
	 * Recycles source, so callers must not use it afterwards. The border rows and columns are
	 * never written and stay transparent.
	 */
	public static Bitmap flattenGlobe(final Bitmap source, final int imageDiameter,
			final Location globeCentre) {
		if (loggingConfig.enabled) {
			Log.d("MapUtility", "flattenGlobe");
		}
		// ARGB_8888 sources keep that depth. Any other config gets an ARGB_4444 output.
		final Bitmap globeImage =
				source.getConfig() == Bitmap.Config.ARGB_8888 ? Bitmap.createBitmap(imageDiameter,
						imageDiameter, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(imageDiameter,
						imageDiameter, Bitmap.Config.ARGB_4444);
		if (!BitmapUtility.isValid(source)) {
			if (loggingConfig.enabled) {
				Log.w("MapUtility", "flattenGlobe: invalid source image");
			}
			// An invalid source still yields a blank bitmap of the requested size. In that case
			// source is not recycled.
			return globeImage;
		}
		final Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// On the small (globe) image:
		// Set up the origin and scale of the image.
		// These are a function of imageDiameter.
		final float radius = (float) imageDiameter / 2 - 1;

		// Source image centre longitude (radians)
		final float centreLongitude = (float) Math.toRadians(globeCentre.getLongitude());

		// Source image centre latitude (radians)
		final float centreLatitude = -(float) Math.toRadians(globeCentre.getLatitude());

		// Precalculate the trig values:
		final float sinLat = (float) Math.sin(centreLatitude);

		final float cosLat = (float) Math.cos(centreLatitude);

		// Offsets of the centre of the source image.
		final int xOrigin = source.getWidth() / 2;

		final int yOrigin = source.getHeight() / 2;

		// Scale (0.63661975 is 2 / pi)
		final float sc =
				(float) source.getHeight() / imageDiameter * radius * 0.63661975f;

		// This single row buffer is reused for every row. Columns 0 and imageDiameter-1 are never
		// set and so remain 0.
		final int[] pixels = new int[imageDiameter];
		// Loop for y.
		for (int y = 1; y < imageDiameter - 1; y++) {
			// Pixel offset y:
			final float yPrime = (y - radius) / radius;

			// Constants for this row:
			final float a = yPrime * yPrime;

			final float b = yPrime * sinLat;

			final float c = yPrime * cosLat;

			// Loop for x
			for (int x = 1; x < imageDiameter - 1; x++) {
				final float xPrime = (x - radius) / radius;

				final float distance = (float) Math.sqrt(xPrime * xPrime + a);
				// Skip pixels off the ball.
				if (distance > 1) {
					pixels[x] = 0;
				} else {
					// Z is the height above the flattened globe.
					final float z = (float) Math.sqrt(1 - (xPrime * xPrime + a));

					// Knowing z and yPrime you can calculate the remote
					// latitude.
					final float lat = (float) Math.asin(z * sinLat + c);

					final float a2 = z * cosLat - b;

					final float b2 = xPrime;

					final float longitude = (float) Math.atan2(b2, a2);

					// Correct for the globe centre.
					final float localLongitude = longitude + centreLongitude;

					final int xPos =
							(int) Math.round(xOrigin
									+ Utils.normalizeRadiansF(localLongitude) * sc);

					final int yPos = (int) Math.floor(yOrigin + lat * sc);

					pixels[x] = source.getPixel(Math.floorMod(xPos, source.getWidth()), yPos); // xPos reaches the width at the antimeridian
				}
			}

			globeImage.setPixels(pixels, 0, imageDiameter, 0, y, imageDiameter, 1);
		}
		source.recycle();
		System.gc();
		if (loggingConfig.enabled) {
			Log.d("MapUtility", "flattenGlobe completed");
		}
		return globeImage;
	}

	public static class MapException extends Exception {
		private static final long serialVersionUID = -6213599811018949461L;

		/**
		 * Logs as soon as the exception is built, even if it is never thrown.
		 */
		public MapException(final String tag, final String msg) {
			super(msg);

			Log.w(tag, msg);
		}
	}

	public static class PaintedBitmap {
		public Bitmap bitmap;

		public Paint paint;

		public PaintedBitmap(final Bitmap bitmap, final ColorFilter colorFilter) {
			paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			paint.setColorFilter(colorFilter);

			// A null bitmap leaves the field null. Otherwise the caller's bitmap itself is marked
			// as having alpha.
			if (bitmap != null) {
				this.bitmap = bitmap;
				bitmap.setHasAlpha(true);
			}
		}
	}

	public static double yToLatitude(final PointF imageSize, final float y, char projection) {
		final float width = imageSize.x;
		if (width <= 0)
			return Double.NaN;

		// Scales by width in both directions, giving 360 degrees across the width. For 360x180,
		// y=0 gives 90. With 'm', this is a Mercator y in degrees that is converted back.
		final double val = (double) ((imageSize.y / 2 - y) * 360) / width;
		return (projection == 'm') ? mercatorToLatitude(val) : val;
	}

	public static double xToLongitude(final PointF imageSize, final float x) {
		final float width = imageSize.x;
		if (width <= 0)
			return Double.NaN;

		final double val = (double) (x * 360) / width - 180;
		// Only one wrap of 360 is applied. x=1.25*width gives 270, which wraps to -90, but values
		// beyond ±540 stay out of range.
		return (Math.abs(val) > 180) ? (val + -Math.signum(val) * 360) : val;
	}

	/**
	 * @return the horizontal pixel location for a longitude
	 */
	public static float longitudeToX(final PointF imageSize,
			final double longitude) {
		// Inverse of xToLongitude, with no width guard and no wrapping.
		return imageSize.x * ((float) longitude + 180f) / 360f;
	}

	public static float latitudeToY(final PointF imageSize,
			final double latitude, char projection) {
		final double rawY = (projection == 'm') ? mercatorY(latitude) : latitude;
		return imageSize.y / 2 - (float) rawY * (imageSize.x / 360);
	}

	/**
	 * The disc has radius r centred at (r,r), and rotation is in degrees. Pixels off the disc
	 * return NaN latitude and longitude.
	 */
	public static Location pixelToLocation(float x, float y, float rotation, float r,
			Location centreLocation) {
		Location pixel = new Location("computed");

		pixel.setLatitude(Double.NaN);
		pixel.setLongitude(Double.NaN);

		// The cartesian coordinates relative to the centre
		float x2 = x - r;
		float y2 = y - r;

		// Rotate the coordinates
		float rotationRadians = (float) Math.toRadians(rotation);

		float x3 = (float) Math.cos(rotationRadians) * x2 - (float) Math.sin(rotationRadians)
				* y2 + r;

		float y3 = x2 * (float) Math.sin(rotationRadians) + y2 * (float) Math.cos(rotationRadians)
				+ r;

		// Normalise to a radius in the range [0,1]
		float y4 = (y3 - r) / r;

		float x4 = (x3 - r) / r;

		// Calculate the square of the distance from the origin
		float distance2 = x4 * x4 + y4 * y4;

		if ((float) Math.sqrt(distance2) <= 1) {
			// The pixel is on the globe: calculate on the unit sphere.
			float z = (float) Math.sqrt(1 - distance2);

			float latitudeRadians = (float) Math.toRadians(centreLocation.getLatitude());

			float longitudeRadians = (float) Math.toRadians(centreLocation.getLongitude());

			// Rotate by the centre latitude
			float xRotated = (float) Math.cos(-latitudeRadians) * z - (float) Math
					.sin(-latitudeRadians) * y4;

			pixel.setLatitude(Math.toDegrees(-Math.asin(z
					* (float) Math.sin(-latitudeRadians) + y4
					* (float) Math.cos(-latitudeRadians))));

			pixel.setLongitude(Math.toDegrees(Math.atan2(x4, xRotated) + longitudeRadians));
		}
		return pixel;
	}

	/**
	 * Returns the north-west corner of tile (i,j). Zoom 0 tile (0,0) gives longitude -180 and
	 * latitude atan(sinh(pi)), about 85.05.
	 */
	public static Location tileToLocation(int zoom, int i, int j) {
		// For zoom 31 or above, the int cast saturates at Integer.MAX_VALUE.
		int pow2 = (int) Math.pow(2, zoom);

		double longitude = 360 * i;

		longitude /= pow2;

		double latitude = 360 * j;

		latitude = 180 - latitude / pow2;

		return LocationUtils.createLocationWithoutAltitude(mercatorToLatitude(latitude),
				longitude - 180, "");
	}

	public static double mercatorY(double num) {
		num = Math.toRadians(num);
		// Inverse of mercatorToLatitude. It is infinite at ±90 degrees.
		double mercatorLatitude = Math.toDegrees(Math.log(Math.tan(num) + 1 / Math.cos(num)));

		return mercatorLatitude;
	}

	public static double mercatorToLatitude(double num) {
		num = Math.toRadians(num);

		double latitude = Math.atan(Math.sinh(num));
		// the latitude is zero at the equator and positive at the north pole
		latitude = Math.toDegrees(latitude);

		return latitude;
	}

	public static void shiftImage(final Bitmap bitmap, final int offset) {
		if (!BitmapUtility.isValid(bitmap)) {
			Log.w("MapUtility", "shiftImage called with null/recycled bitmap");
			return;
		}
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		// Java's % keeps the sign of offset, so negative shifts use the else branch. Zero also
		// lands there, with a zero-width first strip.
		int offsetMod = offset % width;

		int[] firstPixels, secondPixels;
		// Rotates columns right with wraparound, so the bitmap must be mutable. For width 10 and
		// offset 13, columns 7-9 move to 0-2.
		if (offsetMod > 0) {
			firstPixels = new int[(width - offsetMod) * height];
			secondPixels = new int[offsetMod * height];
			// Both strips are read before any write; writing first would overwrite pixels still
			// needed.
			bitmap.getPixels(firstPixels, 0, width - offsetMod, 0, 0, width - offsetMod, height);
			bitmap.getPixels(secondPixels, 0, offsetMod, width - offsetMod, 0, offsetMod, height);

			bitmap.setPixels(secondPixels, 0, offsetMod, 0, 0, offsetMod, height);
			bitmap.setPixels(firstPixels, 0, width - offsetMod, offsetMod, 0, width - offsetMod,
					height);
		}
		else {
			firstPixels = new int[-offsetMod * height];
			secondPixels = new int[(width + offsetMod) * height];

			bitmap.getPixels(firstPixels, 0, -offsetMod, 0, 0, -offsetMod, height);
			bitmap.getPixels(secondPixels, 0, (width + offsetMod), -offsetMod, 0, (width
					+ offsetMod), height);

			bitmap.setPixels(secondPixels, 0, (width + offsetMod), 0, 0, (width + offsetMod),
					height);
			bitmap.setPixels(firstPixels, 0, -offsetMod, width + offsetMod, 0, -offsetMod, height);
		}

	}

}
