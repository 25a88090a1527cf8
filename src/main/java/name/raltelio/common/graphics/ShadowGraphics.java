/*
 * Draws shadow bitmaps with Android's Canvas and PorterDuff modes: a blurred drop shadow behind a
 * bitmap, a shaded sphere whose lit part follows a phase value, and a day/night overlay for a
 * world map built from the sun's position. The first two are stateless static functions.
 * ShadowMapDrawer keeps mutable state: renderShadow fills per-row and per-column trig tables, then
 * computes each row's shadow boundaries (computeBounds) and paints them with solid lines
 * (drawRowLines) and per-pixel fades (drawRow, drawPixel), all on one shared canvas. Finished maps
 * are saved and reloaded through a FileOperations cache keyed by fileNameFor.
 */
package name.raltelio.common.graphics;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utils;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.spacetime.MapUtility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;

public class ShadowGraphics {

	/**
	 * When false, renderShadow ignores any cached file and always draws a fresh map shadow.
	 */
	public static final boolean enabled = true;

	private static final BaseApplication.LoggingConfig logging = BaseApplication.loggingConfig;

	/**
	 * Returns a new ARGB bitmap grown by blurRadius plus the absolute offsets; e.g. a 100x50
	 * source with blur 8 and offset (4, 6) gives 112x64. It holds a blurred, shadowColor-tinted
	 * copy of the source's shape with the source drawn over it; the temporary mask is recycled.
	 */
	public static Bitmap createBlurredShadow(Bitmap source, float blurRadius, float offsetX, float offsetY, int shadowColor) {

		final int shadowHeightPx = (int) (source.getHeight() + blurRadius + Math.abs(offsetY)),
		shadowWidthPx = (int) (source.getWidth() + blurRadius + Math.abs(offsetX));

		Bitmap mask = Bitmap.createBitmap(shadowWidthPx, shadowHeightPx, Bitmap.Config.ALPHA_8);

		Matrix scaleToFit = new Matrix();
		RectF src = new RectF(0, 0, source.getWidth(), source.getHeight());
		// The target box is the shadow size less the offset, so for positive offsets the
		// translated copy still ends inside the bitmap; CENTER keeps the source's aspect ratio.
		RectF dst = new RectF(0, 0, shadowWidthPx - offsetX, shadowHeightPx - offsetY);
		scaleToFit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		Matrix offsetTransform = new Matrix(scaleToFit);
		offsetTransform.postTranslate(offsetX, offsetY);
		Canvas maskCanvas = new Canvas(mask);
		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskCanvas.drawBitmap(source, scaleToFit, maskPaint);
		// SRC_OUT keeps the offset copy only where the first copy left the mask empty, so the mask
		// becomes the part of the shadow sticking out from under the source.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		maskCanvas.drawBitmap(source, offsetTransform, maskPaint);

		BlurMaskFilter filter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);

		// reset drops the SRC_OUT mode before the paint is reused with the blur filter and shadow
		// colour.
		maskPaint.reset();
		maskPaint.setAntiAlias(true);
		maskPaint.setColor(shadowColor);
		maskPaint.setMaskFilter(filter);
		maskPaint.setFilterBitmap(true);

		Bitmap shadow = Bitmap.createBitmap(shadowWidthPx, shadowHeightPx, Bitmap.Config.ARGB_8888);

		Canvas result = new Canvas(shadow);
		// An ALPHA_8 bitmap is painted in the paint's colour, so the mask comes out as a blurred
		// shadowColor shape.
		result.drawBitmap(mask, 0, 0, maskPaint);
		// The source goes on top with the untranslated matrix, covering the shadow beneath it.
		result.drawBitmap(source, scaleToFit, null);
		mask.recycle();

		return shadow;
	}

	/**
	 * DISC draws on its own square disc; TRANSPARENT returns the rotated shading without drawing
	 * the source; FINAL paints the shading only onto the source's opaque pixels; MASK cuts the
	 * shading out of the source's alpha.
	 */
	public enum ShadowBitmapStyle {
		TRANSPARENT, DISC, FINAL, MASK
	}

	/**
	 * NONE skips the per-pixel gradient pass, LIGHT_SIDE uses its own alpha curve, and DARK_SIDE
	 * and ALL share the default band fading away from the terminator.
	 */
	public enum ShadowGradientType {
		DARK_SIDE, NONE, LIGHT_SIDE, ALL
	}

	/**
	 * darkness is the shadow alpha, angularValue picks the phase and rotation turns the result;
	 * source may be null only with DISC or TRANSPARENT, since other styles size the result from
	 * it.
	 */
	public static Bitmap drawSphericalShadow(Bitmap source, float radius, ShadowGradientType gradient,
	                                         ShadowBitmapStyle bitmapType, float rotation, double angularValue, float darkness) {

		final Paint hemispherePaint = new Paint(Paint.ANTI_ALIAS_FLAG), shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
				linePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		hemispherePaint.setStyle(Paint.Style.FILL);
		// SRC makes the hemisphere oval replace pixels already shadowed instead of blending;
		// outside DISC its alpha is 0, so the oval clears them.
		hemispherePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		final Bitmap result;
		if (bitmapType == ShadowBitmapStyle.DISC || (bitmapType == ShadowBitmapStyle.TRANSPARENT && source == null)) {
			result = Bitmap.createBitmap((int) Math.ceil(2 * radius), (int) Math.ceil(2 * radius), Bitmap.Config.ARGB_8888);
		} else {
			result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		}

		final Canvas c = new Canvas(result);

		// The circle is centred at (ySun, ySun) on both axes: the disc centre for DISC, otherwise
		// half the result height.
		float ySun;
		if (bitmapType == ShadowBitmapStyle.DISC) {
			hemispherePaint.setARGB(159, 255, 255, 255);
			c.drawARGB(0, 0, 0, 0);
			c.drawCircle(radius, radius, radius, hemispherePaint);
			c.rotate(rotation, radius, radius);
			ySun = radius;
		} else {
			hemispherePaint.setARGB(0, 255, 255, 255);
			ySun = result.getHeight() / 2f;
		}

		shadowPaint.setARGB((int) darkness, 5, 10, 10);
		final RectF bounds = new RectF(ySun - radius - 0.25f, ySun - radius - 0.25f, ySun + radius + 0.25f, ySun + radius + 0.25f);
		int direction;

		// sunAngle is 0 when angularValue is 0.5; the branches split it at -0.25, 0 and 0.25
		// (3/12).
		float sunAngle = (float) (angularValue - 0.5);

		// small offset away from the exact quarter values
		sunAngle -= 0.001;

		float adjustment;
		int side = -1;

		// Each branch fills one half of the circle (Android arcs start at 3 o'clock and run
		// clockwise, so 180..360 is the top half and 0..180 the bottom), then adds or removes an
		// ellipse of half-height adjustment. 1.5707964f / 0.25f is 2π, so e.g. sunAngle -0.1 gives
		// cos(-0.628)·r ≈ 0.81r.
		if (sunAngle < -3f / 12f) {
			adjustment = (float) Math.sin((sunAngle - 0.25f) * 1.5707964f / 0.25f) * radius;
			c.drawArc(bounds, 180, 180, true, shadowPaint);
			c.drawOval(new RectF(ySun - radius - 0.25f, ySun - adjustment, ySun + radius + 0.25f, ySun + adjustment), shadowPaint);
			// direction says which way from the centre the terminator curve bulges in the gradient
			// pass; side is the step of the pixel walk (1 downward, -1 upward).
			direction = 1;
			side = 1;
		} else if (sunAngle < 0) {
			adjustment = (float) Math.cos(sunAngle * 1.5707964f / 0.25f) * radius;
			c.drawArc(bounds, 180, 180, true, shadowPaint);
			c.drawOval(new RectF(ySun - radius, ySun - adjustment, ySun + radius, ySun + adjustment), hemispherePaint);
			direction = -1;
			side = 1;
		} else if (sunAngle < 3f / 12f) {
			adjustment = (float) Math.cos(sunAngle * 1.5707964f / 0.25f) * radius;
			c.drawArc(bounds, 0, 180, true, shadowPaint);
			c.drawOval(new RectF(ySun - radius, ySun - adjustment, ySun + radius, ySun + adjustment), hemispherePaint);
			direction = 1;
		} else {
			adjustment = (float) Math.sin((sunAngle - 0.25f) * 1.5707964f / 0.25f) * radius;
			c.drawArc(bounds, 0, 180, true, shadowPaint);
			c.drawOval(new RectF(ySun - radius - 0.25f, ySun - adjustment, ySun + radius + 0.25f, ySun + adjustment), shadowPaint);
			direction = -1;
		}

		if (gradient != ShadowGradientType.NONE) {

			// now is the phase in radians; zenithOffset lies between 1.5 and 3.5 and scales the
			// LIGHT_SIDE curve.
			double now = (float) (2 * Math.PI * sunAngle), summerMultiplier = 0;
			int lightSideRadius = 0, alpha = (int) darkness;
			double lightAttenuationFactor = 0,
					zenithOffset = 2.5 - Math.cos(now);
			switch (gradient) {
				case LIGHT_SIDE:
					lightSideRadius = (int) (radius * radius);
					// The fractional part of darkness scales alpha: darkness 200.5 gives alpha 200
					// × 0.5 = 100, while a whole darkness keeps its value.
					alpha = darkness != (float) alpha ? (int) ((float) alpha * (darkness - (float) alpha)) : alpha;
					lightAttenuationFactor = 1.1 - Math.abs(sunAngle) * 1.5;
					summerMultiplier = 1;
					break;
				default:
					// The band width is largest at quarter phases and zero when angularValue is a
					// multiple of 0.5; side is flipped so the walk runs the other way.
					summerMultiplier = radius * Math.asin(0.09017534521965977) * Math.abs(Math.sin(2 * Math.PI * angularValue));
					side *= -1;
					lightSideRadius = 1;
					lightAttenuationFactor = 0;
					break;
			}
			// Without anti-aliasing each drawPoint sets a single pixel; under DISC, SRC_ATOP keeps
			// the points inside the painted disc and alpha is fixed at 210.
			shadowPaint.setAntiAlias(false);
			if (bitmapType == ShadowBitmapStyle.DISC) {
				shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				alpha = 210;
			}
			if (logging.enabled) {
				Log.d("ShadowGraphics", "drawSphericalShadow: applying gradient, radius = " + radius);
			}
			double smooth = 0;
			// Each pass handles the column pair ySun ± extraSmooth (0.5, 1.5, ...) out to one
			// pixel past the radius; y is the terminator at that column, and the walk below fills
			// from there toward maxY.
			for (float extraSmooth = 0.5f; extraSmooth <= radius + 1; extraSmooth++) {
				float y;
				if (extraSmooth < radius) {
					// E.g. radius 10, extraSmooth 6: term is 0.64, so y is ySun ± 0.8·adjustment.
					double term = 1.0 - Math.pow(extraSmooth / radius, 2);
					y = ySun + (direction * adjustment * ((float) Math.sqrt(term)));
				} else {
					y = (int) ySun;
				}
				int maxY;
				if (gradient == ShadowGradientType.LIGHT_SIDE) {
					if (extraSmooth < radius) {
						float term = lightSideRadius - (extraSmooth * extraSmooth);
						// maxY is the circle's rim in the side direction; summerMultiplier is
						// reused as |radius - maxY| for the asin below, and smooth falls from
						// zenithOffset at the centre column to 0 at the rim.
						maxY = Utils.roundTowardSign(side, side * ((float)Math.sqrt(term)) + ySun);
					} else {
						maxY = (int) ySun;
					}
					summerMultiplier = Math.abs(radius - maxY);
					smooth = zenithOffset * Math.cos(Math.asin(extraSmooth / radius));
				} else {
					// Other gradients stop a fixed summerMultiplier pixels beyond the terminator.
					maxY = (int) (y + (side * summerMultiplier));
				}
				// The walk runs only when maxY lies in the side direction from y; curY starts one
				// step behind the rounded terminator and advances by side until it equals maxY.
				if (Math.signum(maxY - y) == side) {
					int curY = Utils.roundTowardSign(-side, y) - side;
					while (curY != maxY) {
						double gradientAlpha;
						if (gradient == ShadowGradientType.LIGHT_SIDE) {
							double cosPhase = now - Math.asin((radius - curY) / summerMultiplier);
							// The cosine term times smooth is clamped to 0..1 and raised to
							// lightAttenuationFactor; for a positive factor, a result of 1 leaves
							// no shadow and 0 gives the full alpha.
							gradientAlpha = alpha * (1 - Math.pow(Math.max(0, Math.min(1, Math.cos(cosPhase) * smooth)), lightAttenuationFactor));
						} else {
							// Alpha grows with distance from the terminator: with a 10-pixel band,
							// a pixel 5 away gets 0.5^0.9 ≈ 0.54 of alpha.
							gradientAlpha = alpha * Math.pow(Math.abs(y - curY) / summerMultiplier, 0.9);
						}

						float roundedCurY = curY;
						shadowPaint.setAlpha((int) gradientAlpha);

						c.drawPoint(ySun + extraSmooth, roundedCurY, shadowPaint);
						c.drawPoint(ySun - extraSmooth, roundedCurY, shadowPaint);
						curY += side;
					}
				}
			}
		}
		Bitmap shadow;
		// DISC returns the drawn bitmap as is; its rotation was applied to the canvas before the
		// arcs.
		if (bitmapType == ShadowBitmapStyle.DISC) {
			shadow = result;

		} else {
			shadow = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas shadowCanvas = new Canvas(shadow);
			shadowCanvas.rotate(rotation, result.getWidth() / 2f, result.getHeight() / 2f);
			if (bitmapType != ShadowBitmapStyle.TRANSPARENT) {
				shadowCanvas.drawBitmap(source, 0, 0, linePaint);
				// The 1.01 scale about the centre applies only to the shading drawn next, making
				// it reach slightly past the source's outline.
				shadowCanvas.scale(1.01f, 1.01f, result.getWidth() / 2f, result.getHeight() / 2f);
			}
			if (bitmapType == ShadowBitmapStyle.FINAL) {
				linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			} else if (bitmapType == ShadowBitmapStyle.MASK) {
				linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			} else {
				linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			}
			shadowCanvas.drawBitmap(result, 0, 0, linePaint);
		}
		return shadow;
	}

	/**
	 * Renders a full map, or a tile when width differs from baseWidth. The row methods read fields
	 * that renderShadow fills, so they only work during a render.
	 */
	public static class ShadowMapDrawer {

		private final int baseWidth;
		private final int baseHeight;
		private int width, height;
		/**
		 * Used on both axes; e.g. a 720-pixel-wide map has 2 pixels per degree.
		 */
		private final float pixelsPerDegree;
		private final char projection;
		private Location location;
		/**
		 * alpha is the final shadow opacity, applied with SRC_IN when below 255; variant goes into
		 * tile file names and tileToLocation.
		 */
		public int alpha = 208, variant = 0;
		private int timeOffset;
		/**
		 * Filled by renderShadow and set to null after drawing; cosDeltaLongitude has width + 1
		 * entries because the row loops draw up to x == width inclusive.
		 */
		private float[] sinLatitude, cosLatitude, cosDeltaLongitude;
		private double sinDeclination, cosDeclination, angularRange;
		private AstroCalc.SunPosition sunPosition;
		private Canvas canvas;
		/**
		 * Index 0 holds the lower altitude threshold (full shadow), index 1 the higher one where
		 * shadow fades out; start and end are the row's crossings at sun longitude minus and plus
		 * the hour angle.
		 */
		private final ShadowBoundary[] startBounds = new ShadowBoundary[2], endBounds = new ShadowBoundary[2];
		private final Paint linePaint = new Paint(Paint.FILTER_BITMAP_FLAG), pixelPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		public FileOperations fileStore;
		public boolean debugColors = false;

		public ShadowMapDrawer(int mapWidth, int mapHeight, char projection, FileOperations fileStore) {
			baseWidth = mapWidth;
			width = mapWidth;
			baseHeight = mapHeight;
			height = mapHeight;
			pixelsPerDegree = mapWidth / 360f;
			this.projection = projection;
			this.fileStore = fileStore;
		}

		/**
		 * Tiles add coordinates, variant and rounded time; a full map adds only the coarse
		 * timeToRotation step, because it is drawn for the start of the day and shifted later.
		 * "_rs" marks debug colouring.
		 */
		public CharSequence fileNameFor(long millis, int tileX, int tileY) {
			StringBuilder fileName = new StringBuilder(MapUtility.buildKey("shadow", projection, baseWidth, baseHeight));
			if (baseWidth != width) {
				fileName.append(tileX).append('_').append(tileY).append('_').append(variant).append('_').append(Utils.roundToSeconds(millis, timeOffset));
			} else {
				fileName.append(timeToRotation(millis));
			}
			if (debugColors) {
				fileName.append("_rs");
			}
			fileName.append(".png");
			return fileName;
		}

		final void drawPixel(int x, int y) {
			// Solar altitude: sin(alt) = sin(lat)·sin(decl) + cos(lat)·cos(decl)·cos(longitude
			// difference), read from the cached tables.
			double sinAltitude = sinLatitude[y] * sinDeclination + cosLatitude[y] * cosDeclination * cosDeltaLongitude[x];
			double angularAltitude = (float)Math.asin(sinAltitude);
			int pixelAlpha;
			// Below the lower bound is fully dark (255), above the upper one clear (0). In between
			// alpha ramps linearly for 'e' and by a 0.6 power otherwise; with the range
			// renderShadow sets (about 0.0902), 0.0455 below the upper bound gives 128 linearly or
			// about 169 with the power.
			if (angularAltitude < startBounds[0].angle) {
				pixelAlpha = 255;
			} else if (angularAltitude < startBounds[1].angle) {
				if (projection == 'e') {
					pixelAlpha = (int)((startBounds[1].angle - angularAltitude) / angularRange * 255);
				} else {
					pixelAlpha = (int) (Math.pow((startBounds[1].angle - angularAltitude) / angularRange, 0.6) * 255);
				}
			} else {
				pixelAlpha = 0;
			}
			if (debugColors) {
				// Debug colours run from (255, 192, 0) when lit to black; setAlpha follows because
				// setColor replaces the alpha.
				pixelPaint.setColor(Color.rgb(Math.max(0, 255 - pixelAlpha), Math.max(0, 192 - pixelAlpha), 0));
			}
			pixelPaint.setAlpha(pixelAlpha);
			canvas.drawPoint(x, y, pixelPaint);
		}

		/**
		 * Calls drawPixel for each x from leftX to rightX inclusive, clamped to 0..width.
		 */
		final void drawRow(int leftX, int rightX, int y) {
			if (leftX < rightX) {
				rightX = Math.min(rightX, width);
				leftX = Math.max(0, leftX);
				for (int x = leftX; x <= rightX; x++) {
					drawPixel(x, y);
				}
			} else {
				// the shadowed span wraps around the edge of the map
				leftX -= baseWidth;
				// E.g. width 720, leftX 700, rightX 20: the first loop covers 0..20 and the second
				// 700..720.
				rightX = Math.min(rightX, width);
				int x = Math.max(0, leftX);
				for (; x <= rightX; x++) {
					drawPixel(x, y);
				}
				x = Math.max(0, leftX + baseWidth);
				rightX = Math.min(rightX + baseWidth, width);
				for (; x <= rightX; x++) {
					drawPixel(x, y);
				}
			}
		}

		public Bitmap createShadow(long millis) throws MapUtility.MapException {
			// Asks for garbage collection before the large bitmap is allocated, then renders tile
			// (0, 0).
			System.gc();
			return renderShadow(millis, 0, 0);
		}

		/**
		 * Loads the cached image for this key if it exists, otherwise draws it row by row and
		 * saves it; full maps are then shifted for the time of day, and the result is tinted to
		 * alpha. Interruption mid-draw throws MapException.
		 */
		public Bitmap renderShadow( long millis, int tileX, int tileY) throws MapUtility.MapException {
			CharSequence fileName = fileNameFor(millis, tileX, tileY);
			BaseDateTime dateTime;
			if (baseWidth == width) {
				// A full map is computed for the UTC start of the day and shifted below; tiles use
				// the time from Utils.roundToSeconds.
				dateTime = new DateTime(millis, DateTimeZone.UTC).withTimeAtStartOfDay();
			} else {
				dateTime = new DateTime(Utils.roundToSeconds(millis, timeOffset), DateTimeZone.UTC);
			}
			CharSequence file = fileStore.getCachedFile(fileName);
			Bitmap bestShadow;
			if (enabled && !TextUtils.isEmpty(file)) {
				// The flag is true when alpha is below 255 or millis differs from dateTime, the
				// cases edited further down.
				bestShadow = fileStore.loadBitmap(file, alpha < 0xff || millis != dateTime.getMillis(), null);
			} else {
				file = fileName;
				bestShadow = null;
			}
			if (bestShadow == null) {
				if (logging.enabled) {
					Log.d("ShadowGraphics", "Drawing map shadow");
				}
				bestShadow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bestShadow);
				linePaint.setColor(Color.BLACK);
				linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				pixelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				// The two altitude thresholds are the same for start and end; only their pixel
				// positions change per row.
				startBounds[0] = new ShadowBoundary(-0.10471975511965977);
				startBounds[1] = new ShadowBoundary(-0.0145444099);
				endBounds[1] = new ShadowBoundary(-0.0145444099);
				endBounds[0] = new ShadowBoundary(-0.10471975511965977);
				if (baseWidth == width) {
					// For a full map the origin is the top-left corner: longitude -180 and
					// latitude 90, or for 'm' the latitude mercatorToLatitude gives for half the
					// map height.
					location = LocationUtils.createLocationWithoutAltitude(projection == 'm' ?
							(float) MapUtility.mercatorToLatitude(baseHeight / 2f / pixelsPerDegree) : 90f, -180.0, "");
				} else {
					location = MapUtility.tileToLocation(variant, tileX, tileY);
				}
				final long centerLatitude;
				if (projection == 'm') {
					// Row y lies (centerLatitude - y) / pixelsPerDegree degrees from the equator;
					// e.g. a 720x360 map outside 'm' has centerLatitude 180, so row 0 is at 90°
					// and row 180 at 0°.
					centerLatitude = Math.round(MapUtility.mercatorY(location.getLatitude()) * pixelsPerDegree);
				} else {
					centerLatitude = Math.round(location.getLatitude() * pixelsPerDegree);
				}
				sinLatitude = new float[height];
				cosLatitude = new float[height];
				cosDeltaLongitude = new float[width + 1];
				for (int y = 0; y < height; y++) {
					float adjustedLatitude;
					if (projection == 'm') {
						adjustedLatitude = (float) Math.toRadians(MapUtility.mercatorToLatitude((centerLatitude - y) / pixelsPerDegree));
					} else {
						adjustedLatitude = (float) Math.toRadians((centerLatitude - y) / pixelsPerDegree);
						// keep latitudes just short of the poles
						if (Math.abs(adjustedLatitude) >= 1.5697963267948967) {
							adjustedLatitude -= Math.signum(adjustedLatitude) * 0.001;
						}
					}
					sinLatitude[y] = (float) Math.sin(adjustedLatitude);
					cosLatitude[y] = (float) Math.cos(adjustedLatitude);
				}
				sunPosition = new AstroCalc.SunPosition(dateTime.getMillis(), null);

				sinDeclination = Math.sin(sunPosition.decl);
				cosDeclination = Math.cos(sunPosition.decl);
				for (int x = 0; x <= width; x++) {
					// Column x lies x / pixelsPerDegree degrees east of the origin.
					double longitude = Math.toRadians(location.getLongitude() + x / pixelsPerDegree);
					cosDeltaLongitude[x] = (float) Math.cos(sunPosition.lon - longitude);
				}
				for (int y = 0; y < height; y++) {
					computeBounds(y);
					drawRowLines(y);
					// Checked every tenth row, so a cancelled render stops with MapException
					// instead of finishing.
					if (y % 10 == 0 && Thread.currentThread().isInterrupted()) {
						throw new MapUtility.MapException("ShadowGraphics", "drawMap interrupted");
					}
				}
				cosDeltaLongitude = null;
				sinLatitude = null;
				cosLatitude = null;
				// saveBitmap's return replaces file, so the stored pointer below uses the saved
				// name.
				file = fileStore.saveBitmap(file, bestShadow);
			}
			if (baseWidth == width) {
				String shortFileName = MapUtility.buildKey("shadow", projection, width, height);
				// Records the latest full-map file under a key without the time part.
				fileStore.putString(shortFileName, String.valueOf(file));
				if (millis != dateTime.getMillis()) {
					// Shifts by -round(width × fraction of the day elapsed): e.g. 6 hours in gives
					// 0.25, which is -180 pixels on a 720-pixel map.
					float adjustment = (millis - dateTime.getMillis()) % 86400000L;
					adjustment /= 8.64E07F;
					MapUtility.shiftImage(bestShadow, -Math.round(width * adjustment));
				}
			}
			if (alpha < 0xff) {
				canvas = new Canvas(bestShadow);
				// SRC_IN keeps each pixel's coverage but recolours it black: an opaque pixel ends
				// at alpha 208 by default, one at 128 at about 104, and debug colours are lost.
				canvas.drawColor(Color.argb(alpha, 0, 0, 0), PorterDuff.Mode.SRC_IN);
			}
			return bestShadow;
		}



		/**
		 * A row whose lower start bound is Integer.MAX_VALUE (localHourAngle returned positive
		 * infinity) is filled solid. Otherwise the full-shadow span is drawn as solid lines and
		 * the fading spans pixel by pixel through drawRow.
		 */
		final void drawRowLines(int y) {
			if (startBounds[0].pixelPosition == Integer.MAX_VALUE) {
				canvas.drawLine(0, y, width, y, linePaint);
			} else {
				if (startBounds[0].pixelPosition >= 0) {
					// Night runs eastward from the end crossing to the start crossing: if end lies
					// left of start the span is one piece, otherwise it wraps and is drawn as
					// 0..start here and end..width below.
					if (endBounds[0].pixelPosition < startBounds[0].pixelPosition) {
						canvas.drawLine(endBounds[0].pixelPosition, y, startBounds[0].pixelPosition, y, linePaint);
					} else {
						canvas.drawLine(0, y, Math.min(width, startBounds[0].pixelPosition), y, linePaint);
					}
				}
				if (endBounds[0].pixelPosition < width) {
					if (startBounds[0].pixelPosition < endBounds[0].pixelPosition) {
						canvas.drawLine(Math.max(0, endBounds[0].pixelPosition), y, width, y, linePaint);
					}
				}
				// Here startBounds[0] can only be -Integer.MAX_VALUE, so there is no solid span
				// and drawRow covers endBounds[1]..startBounds[1]; when the upper bound never
				// crosses, the span between the lower crossings is drawn per pixel instead.
				if (Math.abs(startBounds[0].pixelPosition) == Integer.MAX_VALUE) {
					drawRow(endBounds[1].pixelPosition, startBounds[1].pixelPosition, y);
				} else if (Math.abs(endBounds[1].pixelPosition) == Integer.MAX_VALUE) {
					drawRow(startBounds[0].pixelPosition, endBounds[0].pixelPosition, y);
				} else {
					drawRow(startBounds[0].pixelPosition, startBounds[1].pixelPosition, y);
					drawRow(endBounds[1].pixelPosition, endBounds[0].pixelPosition, y);
				}
			}
		}

		/**
		 * For each threshold, localHourAngle gives the hour angle at which the sun stands at that
		 * altitude on this row; infinite results are stored as ±Integer.MAX_VALUE so drawRowLines
		 * can spot rows that never cross it.
		 */
		final void computeBounds(int y) {
			double angularOffset;
			for (int i = 0; i <= 1; i++) {
				angularOffset = sunPosition.localHourAngle(Math.sin(startBounds[i].angle), sinLatitude[y], cosLatitude[y]);

				if (angularOffset == Double.NEGATIVE_INFINITY) {
					startBounds[i].pixelPosition = -Integer.MAX_VALUE;
					endBounds[i].pixelPosition = Integer.MAX_VALUE;
				} else if (angularOffset == Double.POSITIVE_INFINITY) {
					startBounds[i].pixelPosition = Integer.MAX_VALUE;
					endBounds[i].pixelPosition = -Integer.MAX_VALUE;
				} else {
					double startLongitude = Utils.normalizeDegrees(Math.toDegrees(sunPosition.lon - angularOffset)),
							endLongitude = Utils.normalizeDegrees(Math.toDegrees(sunPosition.lon + angularOffset));
					// E.g. origin -180 with 2 pixels per degree: a crossing at 30° lands at pixel
					// 420.
					startBounds[i].pixelPosition = (int) Math.round((startLongitude - location.getLongitude()) * pixelsPerDegree);
					endBounds[i].pixelPosition = (int) Math.round((endLongitude - location.getLongitude()) * pixelsPerDegree);
				}
			}
			// Recomputed per row, yet it depends only on the two fixed angles.
			angularRange = Math.abs(startBounds[0].angle - startBounds[1].angle);
		}

		/**
		 * Converts a time into the coarse step used in cached shadow file names.
		 *
		 * @param millis Milliseconds since epoch
		 */
		public long timeToRotation(long millis) {
			// The division runs before the multiply, so the result is a multiple of 57 that
			// changes only when millis passes a multiple of 205200000; e.g. 500000000 gives 2 × 57
			// = 114.
			return millis / 205200000L * 57;
		}

		/**
		 * Pairs a fixed altitude threshold in radians with the pixel column where the current row
		 * crosses it.
		 */
		private static class ShadowBoundary {
			private final double angle;
			private int pixelPosition;

			ShadowBoundary(double angle) {
				this.angle = angle;
			}
		}
	}
}
