/*
 * Converts between geographic coordinates and pixel positions on a whole-world map image in
 * equirectangular or Mercator projection, and helps draw on such maps. getX and getY map
 * coordinates to pixels, and getLon and getLat map pixels back. These four use one scale, image
 * width over 360 degrees, on both axes. Mercator latitudes are stretched by mercatorLat and
 * restored by rawLat. shiftImage and drawOnMap handle the horizontal wrap at the map edge.
 * FilteredImage pairs a bitmap with a color-filtered paint and picks its variant by platform
 * level.
 */
package name.raltelio.common;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class MapUtility {
	private static String TAG;
	public static final String BASE_NAME = "map";
	public static final char PROJECTION_EQUIRECTANGULAR = 'e';
	public static final char PROJECTION_MERCATOR = 'm';
	public static final int TYPE_MAP = 0;
	public static final int TYPE_GLOBE = 1;
	private static final boolean DOLOG = false;

	public interface ImageryListener {
		public void onImageryLoaded(boolean isNewImage);
	}

	public static class MapException extends Exception {
		private static final long serialVersionUID = -6213599811018949461L;

		public MapException(String message) {
			super(message);
			// Each construction also logs the message as a warning, so creating the exception is
			// enough to record it.
			Log.w(TAG, message);
		}		
	}

	public MapUtility() {
		TAG = "TerraTime.MapUtility";
	}

	/**
	 * Mercator stretch ln(tan φ + sec φ), returned in degrees so it shares the longitude scale;
	 * for 45° this is ln(1 + 1.41421) = 0.8814 rad, about 50.5°, and it grows without bound toward
	 * ±90°.
	 */
	public static final double mercatorLat(double rawLat) {
		double rawRad = Math.toRadians(rawLat);
		return Math.toDegrees(Math.log(Math.tan(rawRad) + 1 / Math.cos(rawRad)));
	}

	public static final double mercatorLatRadians(double rawLat) {
		return Math.log(Math.tan(rawLat) + 1 / Math.cos(rawLat));
	}

	/**
	 * Inverse of mercatorLat via atan(sinh y): rawLat(50.5) gives back about 45, and rawLat(180)
	 * gives about 85.05, the latitude at the top edge of a square Mercator map.
	 */
	public static final double rawLat(double mercatorLat) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(mercatorLat))));
	}

	/**
	 * Longitude −180 maps to x 0 and +180 to the full width; for a 1024-pixel-wide image, lon 90
	 * gives 1024 × 270 / 360 = 768.
	 */
	public static float getX(Point imageSize, double lon) {
		return imageSize.x * (180 + (float) lon) / 360;
	} 

	public static float getY(Point imageSize, double lat, char projection) {
		if (projection == PROJECTION_MERCATOR) {
			lat = mercatorLat(lat);
		}
		// The vertical scale is width/360 pixels per degree, as horizontally, with the equator at
		// mid-height: for 1024×512, lat 45 gives 256 − 45 × 2.844 = 128, while Mercator first
		// stretches 45 to 50.5, giving about 112.
		return imageSize.y / 2f - ((float) lat * (imageSize.x / 360f));
	} 

	public static double getLon(Point imageSize, float x) {
		double lon = Double.NaN;
		// A zero or negative width leaves NaN instead of dividing by zero.
		if (imageSize.x > 0) {
			lon = (double) (360f * x) / imageSize.x - 180;
			// One 360° correction brings the result into ±180 for x from −width to twice the
			// width; for width 1024, x 1536 gives 360, corrected to 0.
			if (Math.abs(lon) > 180) {
				lon += 360 * -Math.signum(lon);
			}
		}
		return lon;
	}

	public static double getLat(Point imageSize, float y, char projection) {
		double lat = Double.NaN;
		if (imageSize.x > 0) {
			// Inverse of getY with the same width-based scale: for 1024×512, y 128 gives (256 −
			// 128) × 360 / 1024 = 45.
			lat = (double) (((float) imageSize.y / 2 - y) * 360) / imageSize.x;
			if (projection == PROJECTION_MERCATOR) {
				lat = rawLat(lat);
			}
		}
		return lat;
	}

	public static Location mapTileCorner(int zoom, int x, int y) {
		// The grid has 2^zoom tiles per side spanning 360 Mercator degrees each way, with row 0's
		// top at Mercator 180; zoom 1, x 1, y 0 gives lon 0 and lat rawLat(180) ≈ 85.05.
		int nTiles = (int) Math.pow(2, zoom);
		double lon = (x * 360.0 / nTiles) - 180;
		return Geo.newLocation(rawLat(180 - y * 360.0 / nTiles), lon, "");
	}

	/**
	 * Rotates the bitmap's columns in place with wrap-around: a positive shift moves content
	 * right, a negative one left.
	 */
	public static void shiftImage(Bitmap workspace, int hShift) {
		if (!Utility.isValid(workspace)) {
			Log.w(TAG, "shiftImage called with null/recycled bitmap");
			return;
		}
		final int height = workspace.getHeight();
		final int width = workspace.getWidth();
		int [] pixels = null;
		// Java's remainder keeps the sign, so with width 100 a shift of 130 becomes 30 and −130
		// becomes −30.
		int shift = hShift % width;
		if (shift > 0) {
			// For width 100 and shift 30, the left 70 columns and the right 30 are read
			// separately, then the right strip is written at x 0 and the left block at x 30.
			int [] pixels1 = new int[(width - shift) * height];
			int [] pixels2 = new int[shift * height];
			workspace.getPixels(pixels1, 0, width - shift, 0, 0, width - shift, height);
			workspace.getPixels(pixels2, 0, shift, width - shift, 0, shift, height);
			workspace.setPixels(pixels2, 0, shift, 0, 0, shift, height);
			workspace.setPixels(pixels1, 0, width - shift, shift, 0, width - shift, height);
		} else {
			// For a negative shift the left strip of |shift| columns moves to the right end and
			// the rest slides left.
			shift = - shift;
			int [] pixels1 = new int[shift * height];
			int [] pixels2 = new int[(width - shift) * height];
			workspace.getPixels(pixels1, 0, shift, 0, 0, shift, height);
			workspace.getPixels(pixels2, 0, width - shift, shift, 0, width - shift, height);
			workspace.setPixels(pixels2, 0, width - shift, 0, 0, width - shift, height);
			workspace.setPixels(pixels1, 0, shift, width - shift, 0, shift, height);
		}
		pixels = null;
	}

	/**
	 * Builds a prefix such as map_e_1024_512_; projection 's' leaves out the height, and
	 * Locale.ENGLISH keeps the digits ASCII whatever the device locale.
	 */
	public static String basePrefix(String name, char projection, int width, int height) {
		if (projection == 's') {
			return String.format(Locale.ENGLISH, "%s_%c_%d_", name, projection, width);
		} 
		else {
			return String.format(Locale.ENGLISH, "%s_%c_%d_%d_", name, projection, width, height);
		}
	}

	/**
	 * Draws the overlay scaled into place, and if place straddles the right or left map edge,
	 * draws it again shifted by the canvas width. Place itself is changed: with width 1000, place
	 * 950..1050 ends as −50..50.
	 */
	@SuppressWarnings("deprecation")
	public static void drawOnMap(Canvas canvas, Bitmap overlay, Rect place) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(overlay, null, place, paint);
		/*
		 * If the overlay overlaps the right edge of the map,
		 * draw it again on the left.
		 */
		int mapWidth = canvas.getWidth();
		if (place.left < mapWidth && place.right > mapWidth) {
			place.left -= mapWidth;
			place.right -= mapWidth;
			canvas.drawBitmap(overlay, null, place, paint);
		} else if (place.right > 0 && place.left < 0) {
			// Switch the adjustment above 
			place.left += mapWidth;
			place.right += mapWidth;
			canvas.drawBitmap(overlay, null, place, paint);
		}
	}

	/**
	 * A bitmap plus a paint carrying a color filter; getInstance picks the subclass, and each
	 * subclass sets bitmap.
	 */
	public static abstract class FilteredImage {
		public static final boolean NATIVE_ALPHA = BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.HONEYCOMB_MR1;
		public Bitmap bitmap;
		public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		public static FilteredImage getInstance(Bitmap bitmap, ColorFilter filter) {
			if (NATIVE_ALPHA) {
				return new EclairFilteredImage(bitmap, filter);
			} else {
				return new CupcakeFilteredImage(bitmap, filter);
			}
		}

		/**
		 * The bitmap argument is not stored here, so bitmap stays null unless a subclass assigns
		 * it, as happens when null is passed.
		 */
		private FilteredImage(Bitmap bitmap, ColorFilter filter) {
			this.paint.setColorFilter(filter);
		}

		/**
		 * Draws the source through the filter at alpha 254 into a new bitmap of the same size and
		 * config, then recycles the source, so callers must not use the bitmap they passed in.
		 */
		@SuppressWarnings("deprecation")
		private static class CupcakeFilteredImage extends FilteredImage {
			private CupcakeFilteredImage(Bitmap bitmap, ColorFilter filter) {
				super(bitmap, filter);
				if (bitmap != null) {
					Canvas canvas;
					this.bitmap = Bitmap.createBitmap(bitmap.getWidth(),
							bitmap.getHeight(), bitmap.getConfig());
					canvas = new Canvas(this.bitmap);
					BitmapDrawable d = new BitmapDrawable(bitmap);
					d.setAlpha(254);
					d.setColorFilter(filter);
					d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
					d.draw(canvas);
					bitmap.recycle();
				}
			}
		}

		/**
		 * Keeps the caller's bitmap itself, marks it as having alpha, and applies the filter only
		 * through paint when drawn.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		private static class EclairFilteredImage extends FilteredImage {
			private EclairFilteredImage(Bitmap bitmap, ColorFilter filter) {
				super(bitmap, filter);
				if (bitmap != null) {
					this.bitmap = bitmap;
					this.bitmap.setHasAlpha(true);
					this.paint.setColorFilter(filter);
				}
			}
		}
	}
}
