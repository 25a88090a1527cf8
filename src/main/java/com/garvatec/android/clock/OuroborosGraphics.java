/*
 * Renders a clock face on which the sun's altitude through the day is shown as a textured band
 * tinted by colour. In compass mode the band is one full ring. Otherwise it is six six-hour arcs
 * spread over an inner ring, an outer ring and two discs shifted sideways, which together form one
 * looping path. The constructor derives every ring radius from specs.radius, the margin flags and
 * the screen shape. createFaceBitmap builds the static face through an ArcDrawer, then adds ticks
 * and the centre icon. The draw methods then paint numerals, the time label, sun or moon markers
 * and the hands over it. Hand shapes are cached in handPath and facePath, built lazily by
 * updatePaths and cleared by drawHourHand. The hour hand's length follows computeHandRadius, which
 * moves between the two rings over the day.
 */
package com.garvatec.android.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvatec.android.clock.ClockSpecs.ArcCoords;
import com.garvatec.android.clock.ClockSpecs.FaceCoords;
import com.garvatec.android.res.ColorIds;
import com.garvatec.android.res.DrawableIds;
import com.garvatec.android.res.StringIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utils;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.AstroCalc;

import org.joda.time.DateTime;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static android.graphics.Bitmap.createBitmap;
import static android.graphics.BitmapFactory.decodeResource;
import static android.graphics.Paint.ANTI_ALIAS_FLAG;
import static android.graphics.Paint.FILTER_BITMAP_FLAG;
import static android.graphics.Paint.Style.FILL;
import static android.graphics.Paint.Style.FILL_AND_STROKE;
import static android.graphics.Paint.Style.STROKE;
import static android.graphics.PorterDuff.Mode.SRC;
import static android.graphics.PorterDuff.Mode.SRC_ATOP;
import static android.graphics.PorterDuff.Mode.SRC_IN;
import static android.graphics.PorterDuff.Mode.SRC_OVER;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;
import static java.lang.System.currentTimeMillis;

@SuppressWarnings("WeakerAccess")
public class OuroborosGraphics extends BaseClockGraphics {

	/**
	 * Shared logging switch: every debug and verbose log in this class is gated on its enabled
	 * flag, while warning logs are always written.
	 */
	private static final BaseApplication.LoggingConfig debugConfig = BaseApplication.loggingConfig;
	/**
	 * Half-width of the hour hand in pixels, recomputed on each updatePaths call as 6% of
	 * hourHandLength with a floor of 2.
	 */
	private float handHalfWidth;
	/**
	 * Face metrics fixed once in the constructor: tickRadius3 and numeralRadius place the tick
	 * marks and numerals, and ringWidth and ringGap size and separate the two day rings.
	 */
	private final float outerRadius, tickSize, ringWidth, ringGap, innerRingRadius,
			tickRadius3, numeralRadius, arcStrokeWidth;
	/**
	 * Not final because the constructor shrinks it for margins and landscape overhang before
	 * innerRingRadius is derived from it.
	 */
	private float outerRingRadius;
	/**
	 * Written by updatePaths; a half-width of 0 means updatePaths has not run yet, which drawTicks
	 * checks because its marker stroke width depends on it.
	 */
	private float minuteHandLength3, minuteHandHalfWidth = 0;
	private final float density;
	/**
	 * True only in compass mode with mirroring enabled when the latitude is below the sun's
	 * declination in degrees; it selects the mirrored centre icon, reverses gradient positions and
	 * flips the compass rotation in ArcDrawer.
	 */
	private final boolean mirrorDisc;
	/**
	 * Sun icon, decoded lazily by drawIcon and reused while BitmapUtility reports it usable.
	 */
	private Bitmap iconBitmap;

	/**
	 * Constructor.
	 * Initializes metrics.
	 * 
	 * @param context
	 *            context for the graphics object
	 * @param clockSpecs
	 *            ClockSpecs for the graphics
	 */
	OuroborosGraphics(final Context context, ClockSpecs clockSpecs) {
		super(context, clockSpecs);
		if (debugConfig.enabled) Log.d("OuroborosGraphics", "ctor: " + specs.width + " x " + specs.height);

		// Worked example for the metrics below: radius 200 px at density 2 gives outerRadius 198,
		// tickSize 4, detailThreshold min(24, 64) = 24, tickRadius3 194, numeralRadius 174.8,
		// ringWidth 40 without compass, ringGap 6. A square face then gets outerRingRadius 200 -
		// (16 + 12) - 12 = 160 and innerRingRadius 160 - 46 = 114.
		density = specs.displayMetrics.density;
		outerRadius = specs.radius - density;
		tickSize = specs.radius * 0.02f;
		// The smaller of 12% of the radius and 32 dp; it serves as the unit for text sizes and
		// label spacing throughout the class.
		detailThreshold = Math.min(specs.radius * 0.12f, density * 32);
		tickRadius = specs.radius * 0.06f;
		tickRadius3 = outerRadius - tickSize;
		numeralRadius = tickRadius3 - detailThreshold * 0.8f;
		handRadius = outerRadius - 2f * tickSize;
		minuteHandLength3 = outerRadius - 4 * tickSize;
		// The compass ring is half again as wide as the two day rings.
		ringWidth = specs.radius * (specs.isCompassEnabled() ? 0.3f : 0.2f);
		ringGap = tickSize * 1.5f;
		outerRingRadius = specs.radius - (0.4f * ringWidth + 2f * ringGap) - 0.5f * detailThreshold;
		arcStrokeWidth = tickSize;
		// Non-square faces pull the outer ring further in: by 1.1 × detailThreshold with a wide
		// margin, or by 0.5 × with a narrow one.
		if (! specs.isSquare) {
			if (specs.wideMargin)
				outerRingRadius -= 1.1f * detailThreshold;
			else if (specs.narrowMargin) outerRingRadius -= 0.5f * detailThreshold;
		}
		// In landscape, any amount by which the outer ring's lower edge passes the bottom is taken
		// off its radius. With height 370, centerY 200, radius 160 and width 40, the overhang is
		// 200 + 160 + 20 - 370 = 10, so the radius becomes 150.
		if (specs.height < specs.width) {
			float extraIconOverhang = specs.centerY + outerRingRadius + ringWidth / 2 - specs.height;
			if (extraIconOverhang > 0) outerRingRadius -= extraIconOverhang;
		}
		// Derived after all adjustments, so the centre lines of the two rings stay ringWidth +
		// ringGap apart.
		innerRingRadius = outerRingRadius - (ringWidth + ringGap);

		drawOrder = 1;
		secondaryColor = Color.WHITE;
		// The shadow has a radius of one density and is offset one density downward; Color.BLACK &
		// 0x80000000 keeps only an alpha of 0x80, giving half-transparent black.
		paint.setShadowLayer(specs.displayMetrics.density, 0, specs.displayMetrics.density, Color.BLACK & 0x80000000);
		// The declination is passed through toDegrees before it is compared with the latitude,
		// which is in degrees.
		mirrorDisc = specs.isCompassEnabled() && specs.isMirrorEnabled()
				&& specs.getLocation().getLatitude() < toDegrees(specs.getSun().decl);
	}

	@Override
	protected Bitmap createFaceBitmap() {
		if (debugConfig.enabled) Log.d("OuroborosGraphics", "drawFaceWithoutNumbers: " + specs.describe());
		// The square bitmap's edge is the larger screen dimension, so it covers the face in either
		// orientation.
		int iconEdge = max(specs.width, specs.height);

		Bitmap iconBitmap = createBitmap(iconEdge, iconEdge, ARGB_8888);
		BitmapUtility.setDensity(iconBitmap, specs.displayMetrics.densityDpi);
		Canvas canvas = new Canvas(iconBitmap);

		// Without a location no arcs or ticks are placed. The result holds the centre icon in
		// compass mode and is otherwise left fully transparent.
		if (specs.getLocation() == null) {
			if (specs.isCompassEnabled()) drawCenterIcon(canvas);

			return iconBitmap;
		}

		// Textured background
		if (specs.showBackground && !specs.ambient) {
			// The grey fill marks the face shape: the whole canvas when square, a disc otherwise.
			// Drawing the texture with SRC_IN then keeps texture only where that fill left pixels.
			// The tile is stretched over the whole canvas rather than repeated.
			Paint texturePaint = new Paint(ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG);
			texturePaint.setColor(Color.DKGRAY);
			if (specs.isSquare)
				canvas.drawPaint(texturePaint);
			else
				canvas.drawCircle(specs.centerX, specs.centerY, specs.radius, texturePaint);
			texturePaint.setXfermode(new PorterDuffXfermode(SRC_IN));
			Bitmap tileBitmap = decodeResource(context.getResources(), DrawableIds.backgroundTexture);
			canvas.drawBitmap(tileBitmap, new Rect(0,0, tileBitmap.getWidth(), tileBitmap.getHeight()),
					new Rect( 0, 0, canvas.getWidth(), canvas.getHeight()), texturePaint);
		}
		// One ArcDrawer serves every arc of this bitmap, so its sun and moon event coordinates are
		// computed only once.
		ArcDrawer arc = new ArcDrawer();
		if (specs.isCompassEnabled()) {
			// In compass mode drawArc ignores the time bounds for its angles and always draws a
			// full circle.
			arc.drawArc(canvas, new RectF(specs.centerX - outerRingRadius, specs.centerY - outerRingRadius,
					specs.centerX + outerRingRadius, specs.centerY + outerRingRadius), specs.dayStart, specs.dayEnd);
		} else {
			// With dayEnd at midnight, the inner ring carries 03:00–09:00 and the outer ring
			// 15:00–21:00. The shifted discs below carry 09:00–15:00 and 21:00–03:00, the same
			// split computeHandRadius uses.
			arc.drawArc(canvas, new RectF(specs.centerX - innerRingRadius, specs.centerY - innerRingRadius,
					specs.centerX + innerRingRadius, specs.centerY + innerRingRadius), specs.dayEnd - 21 * DateUtils.HOUR_IN_MILLIS,
					specs.dayEnd - 15 * DateUtils.HOUR_IN_MILLIS);
			arc.drawArc(canvas, new RectF(specs.centerX - outerRingRadius, specs.centerY - outerRingRadius,
					specs.centerX + outerRingRadius, specs.centerY + outerRingRadius), specs.dayEnd - 9 * DateUtils.HOUR_IN_MILLIS,
					specs.dayEnd - 3 * DateUtils.HOUR_IN_MILLIS);
			// topRadius = innerRingRadius + sideShift. On the right-shifted disc, the leftmost
			// point therefore lands on the inner ring and the rightmost on the outer ring, so its
			// arc joins the two; the left-shifted disc mirrors this.
			float topRadius =  (innerRingRadius + outerRingRadius) / 2;
			if (debugConfig.enabled) Log.v("OuroborosGraphics", "disc topRadius = " + topRadius);
			float sideShift = (ringWidth + ringGap) / 2;

			// inShadow sets the stacking order. When true, the right disc's segment is drawn last
			// and lies on top where the discs overlap; when false the left disc's segments are on
			// top. From 22:00 to 01:59 it stays false, and from 10:00 to 13:59 it is true. Other
			// hours start true for 06–17, then sunriseCoords' time overrides: between dayStart +
			// 10.5 h and + 13.5 h it forces true, and after + 22.5 h or before + 1.5 h it forces
			// false.
			boolean inShadow = false;
			int hourOfDay = specs.dateTime.getHourOfDay();
			if (hourOfDay >= 22 || hourOfDay < 2) {
				; // leave inShadow false
			} else if (hourOfDay >= 10 && hourOfDay < 14) {
				inShadow = true;
			} else {
				inShadow = (hourOfDay >= 6 && hourOfDay < 18);
				//noinspection SimplifiableIfStatement
				if (arc.sunriseCoords.getTime() > specs.dayStart + 3.78e7 && arc.sunriseCoords.getTime() < specs.dayStart + 4.86e7)
					inShadow = true;
				if (arc.sunriseCoords.getTime() > specs.dayStart + 8.1e7 || arc.sunriseCoords.getTime() < specs.dayStart + 5.4e6)
					inShadow = false;
			}
			if (! inShadow) {
				arc.drawArc(canvas, new RectF(specs.centerX + sideShift - topRadius , specs.centerY - topRadius,
						specs.centerX + sideShift + topRadius, specs.centerY + topRadius),
						specs.dayEnd - 15 * DateUtils.HOUR_IN_MILLIS, specs.dayEnd - 9 * DateUtils.HOUR_IN_MILLIS);
				arc.drawArc(canvas, new RectF(specs.centerX - sideShift - topRadius, specs.centerY - topRadius,
						specs.centerX - sideShift + topRadius, specs.centerY + topRadius),
						specs.dayEnd - 3 * DateUtils.HOUR_IN_MILLIS, specs.dayEnd);
				arc.drawArc(canvas, new RectF(specs.centerX - sideShift - topRadius, specs.centerY - topRadius,
								specs.centerX - sideShift + topRadius, specs.centerY + topRadius),
							specs.dayStart, specs.dayEnd - 21 * DateUtils.HOUR_IN_MILLIS);
			} else {
				arc.drawArc(canvas, new RectF(specs.centerX - sideShift - topRadius , specs.centerY - topRadius,
						specs.centerX - sideShift + topRadius, specs.centerY + topRadius),
						specs.dayEnd - 3 * DateUtils.HOUR_IN_MILLIS, specs.dayEnd);
				arc.drawArc(canvas, new RectF(specs.centerX - sideShift - topRadius, specs.centerY - topRadius,
						specs.centerX - sideShift + topRadius, specs.centerY + topRadius),
								specs.dayStart, specs.dayEnd - 21 * DateUtils.HOUR_IN_MILLIS);
				arc.drawArc(canvas, new RectF(specs.centerX + sideShift - topRadius, specs.centerY - topRadius,
						specs.centerX + sideShift + topRadius, specs.centerY + topRadius),
						specs.dayEnd - 15 * DateUtils.HOUR_IN_MILLIS, specs.dayEnd - 9 * DateUtils.HOUR_IN_MILLIS);
			}
		}

		// Ticks are drawn after the arcs so they sit over the bands.
		drawTicks(canvas);

		if (specs.isCompassEnabled()) drawCenterIcon(canvas);

		return iconBitmap;
	}

	/**
	 * Returns the radius the hour hand should reach at specs.dateTime: the inner ring for 03–09,
	 * the outer ring for 15–21, and linear blends in between. With inner 114, outer 160 and
	 * dayStart at 00:00: 00:00 gives 137, 03:00 gives 114, 12:00 gives 137, and 21:00 gives 160,
	 * falling back toward 137 at midnight.
	 */
	private float computeHandRadius() {
		DateTime dateTime = specs.dateTime;
		if (dateTime == null) {
			Log.w("OuroborosGraphics", "drawHands found null specs.dateTime");
			// A missing time falls back to midway between the rings.
			return (innerRingRadius + outerRingRadius) / 2;
		}
		int hourOfDay = dateTime.getHourOfDay();
		if (hourOfDay < 3) {
			// adjust radius relative to +/-3 hours for handRadius
			float offset = ((float)(dateTime.getMillis() - specs.dayStart) / (float) (6 * HOUR_IN_MILLIS));
			return outerRingRadius - (0.5f + offset) * (outerRingRadius - innerRingRadius);
		} else if (hourOfDay < 9) {
			return innerRingRadius;
		} else if (hourOfDay < 15) {
			// adjust radius relative to +/-3 hours for handRadius
			float offset = (dateTime.getMillis() - (specs.dayStart + 3.24e7f)) / 2.16e7f;
			return innerRingRadius + offset * (outerRingRadius - innerRingRadius);
		} else if (hourOfDay < 21) {
			return outerRingRadius;
		} else {
			// adjust radius relative to +/-3 hours for handRadius
			float offset = (dateTime.getMillis() - (specs.dayEnd - 1.08e7f)) / 2.16e7f;
			return outerRingRadius - offset * (outerRingRadius - innerRingRadius);
		}
	}

	@Override
	public void drawBackground(Canvas canvas) {
		if (specs.showRim) {
			Paint rimPaint = new Paint(ANTI_ALIAS_FLAG);
			rimPaint.setColor(Color.WHITE);
			rimPaint.setStyle(STROKE);
			rimPaint.setStrokeWidth(density);
			// The one-density stroke is centred half its width inside specs.radius, so its outer
			// edge meets the face edge.
			canvas.drawCircle(specs.centerX, specs.centerY, specs.radius - density / 2, rimPaint);
		}
	}

	@Override
	public void drawExtras(Canvas canvas) {
		Paint textPaint = createTextPaint();
		textPaint.setTextSize(detailThreshold);
		// drawText's y is the baseline, so each label is lowered by 0.35 of its text size below
		// its point on numeralRadius to sit nearer that point.
		float labelYOffset = detailThreshold * 0.35f;

		if (specs.isCompassEnabled()) {
			// Eight labels at 45° steps, taken by index from the inherited labels array.
			for (int i = 0; i < 8; i++) {
				// Despite its name this is an angle in radians, i × π/4.
				double cycleFraction = i * 2f * (float) Math.PI / 8f;
				float x = specs.getX(cycleFraction, numeralRadius);
				float y = specs.getY(cycleFraction, numeralRadius);
				canvas.save();

				if (i % 2 == 1) { // four diagonal labels
					// Indexes 1 and 5 turn +45° and indexes 3 and 7 turn −45°, each about the
					// label's own point.
					float rotationAngle = i == 1 || i == 5 ? 45 : -45;
					canvas.rotate(rotationAngle, x, y);
				}
				canvas.drawText(labels[i], x, y + labelYOffset, textPaint);
				canvas.restore();
			}
		} else {
			textPaint.setTextSize(detailThreshold);
			// Numerals near the top give way to the time label that drawDial writes across it. Any
			// label hides 12; more than 10 characters also hides 11 and 1; more than 26 also hides
			// 10 and 2.
			int localTimeLabelSize = getTimeText().length();
			for (int i = 1; i <= 12; i++) {
				if (localTimeLabelSize > 26 && (i == 10 || i == 2)) continue;
				if (localTimeLabelSize > 10 && (i == 11 || i == 1)) continue;
				if (localTimeLabelSize > 0 && i == 12) continue;
				//noinspection ConstantConditions
				if (i == 6 && (specs.hasChin() || specs.dateTime.getHourOfDay() >= 12)) continue;
				double cycleFraction = i * 2f * (float) PI / 12f;

				float x = specs.getX(cycleFraction, numeralRadius);
				float y = specs.getY(cycleFraction, numeralRadius);
				String legend = String.valueOf(i);

				canvas.drawText(legend, x, y + labelYOffset, textPaint);
			}
			textPaint.setTextSize(detailThreshold * 0.9f);
			textPaint.setColor(specs.height < specs.width ? Color.WHITE : 0xffdddddd);
			// Before noon the legend names the inner ring, after noon the outer ring. Legends of
			// up to 3 characters are written straight; longer ones follow an arc.
			if (specs.dateTime.getHourOfDay() < 12) {
				String legend = resources.getString(StringIds.innerRingLabel);
				if (legend.length() <= 3) {
					// The baseline sits 0.2 × detailThreshold above the inner edge of the inner
					// ring's lowest point.
					float ringLabelYOffset = specs.centerY + innerRingRadius - ringWidth / 2 - 0.2f * detailThreshold;

					canvas.drawText(legend, specs.centerX, ringLabelYOffset, textPaint);
				} else {
					float ringLabelRadius = innerRingRadius - 1f * detailThreshold;
					RectF textRect = new RectF(specs.centerX - ringLabelRadius, specs.centerY - ringLabelRadius,
							specs.centerX + ringLabelRadius, specs.centerY + ringLabelRadius);
					Path textPath = new android.graphics.Path();
					// An arc starting at 180° with a sweep of −180° runs from 9 o'clock through 6
					// o'clock to 3 o'clock, so the text follows the bottom of the circle and reads
					// upright, left to right.
					textPath.addArc(textRect, 180, -180);

					canvas.drawTextOnPath(legend, textPath, 0, 0 * detailThreshold, textPaint);
				}
			} else {
				String legend = resources.getString(StringIds.outerRingLabel);
				if (legend.length() <= 3) {
					// The baseline lies 0.8 × detailThreshold below the outer ring's lower edge,
					// but never lower than the canvas height.
					float ringLabelYOffset =
							min(specs.height, specs.centerY + outerRingRadius + ringWidth / 2 + 0.8f * detailThreshold);

					canvas.drawText(legend, specs.centerX, ringLabelYOffset, textPaint);
				} else {
					// Radius 1.6 × detailThreshold beyond the outer ring's centre line.
					float ringLabelRadius = min(specs.height, outerRingRadius + 1.6f * detailThreshold);
					RectF textRect = new RectF(specs.centerX - ringLabelRadius, specs.centerY - ringLabelRadius,
							specs.centerX + ringLabelRadius, specs.centerY + ringLabelRadius);
					Path textPath = new android.graphics.Path();
					textPath.addArc(textRect, 180, -180);

					canvas.drawTextOnPath(legend, textPath, 0, 0 * detailThreshold, textPaint);
				}
			}
		}
	}

	@Override
	public void drawDial(Canvas canvas) {
		// All dial text and the extra icon are skipped unless isDetailed.
		if (! isDetailed()) return;

		CharSequence localTimeLabel = getTimeText();
		Metrics textMetrics = computeTextSizes(localTimeLabel);
		// Cleared first so it stays empty when there is no extra icon.
		extraDataRect.setEmpty();

		if (! TextUtils.isEmpty(localTimeLabel)) {
			if (debugConfig.enabled) Log.d("OuroborosGraphics", "drawExtraData: " + getTimeText());
			TextPaint textPaint = createTextPaint();
			textPaint.setColor(0xffffa500);
			textPaint.setTextSize(textMetrics.textSize);
			// Square faces get a straight centred line near the top, with its baseline tickSize +
			// 1.3 × detailThreshold down.
			if (specs.isSquare)
				canvas.drawText(localTimeLabel.toString(), specs.centerX, tickSize + 1.3f * detailThreshold, textPaint);
			else {
				// Round faces get text on the upper half of a circle: just inside the numerals
				// with a wide margin, otherwise half a detailThreshold outside the outer ring.
				float bandRadius = specs.wideMargin ? (numeralRadius - 0.5f * detailThreshold) : (outerRingRadius + 0.5f * detailThreshold);
				RectF textRect = new RectF(specs.centerX - bandRadius, specs.centerY - bandRadius,
						specs.centerX + bandRadius, specs.centerY + bandRadius);
				Path textPath = new Path();
				// A sweep of +180 from 180° runs over the top, from 9 o'clock to 3 o'clock.
				textPath.addArc(textRect, 180, 180);
				canvas.drawTextOnPath(localTimeLabel.toString(), textPath, 0, 0, textPaint);
			}
		}

		if (specs.extraIcon != null) {
			Rect whole = new Rect(0, 0, specs.extraIcon.getWidth(), specs.extraIcon.getHeight());
			// The icon is an iconSize square, centred horizontally, with its top at the inner edge
			// of the inner ring's topmost part; extraDataRect keeps these drawn bounds.
			float top = specs.centerY - (innerRingRadius - ringWidth / 2);
			extraDataRect = new RectF(specs.centerX - textMetrics.iconSize / 2, top,
					specs.centerX + textMetrics.iconSize / 2, top + textMetrics.iconSize);
			canvas.drawBitmap(specs.extraIcon, whole, extraDataRect, new Paint(FILTER_BITMAP_FLAG));
		}
	}

	/**
	 * Draw the hour hand.
	 *
	 * @param canvas Canvas to draw on
	 * @param degrees float angle to rotate the drawing
	 */
	@Override
	public void drawHourHand(Canvas canvas, float degrees) {
		// Compass faces have no hands.
		if (specs.isCompassEnabled()) return;

		if (debugConfig.enabled) Log.v("OuroborosGraphics", "drawHourHand: " + handPath.isEmpty());
		// The path is built lazily; the reset block at the end of this method clears it so a later
		// call rebuilds it.
		if (handPath.isEmpty()) updatePaths(handRadius);

		final float shadowOffset = specs.radius / 40f;
		canvas.save();
		// The path lies along +y from the origin, and rotate turns it about the canvas origin.
		canvas.rotate(degrees);

		Paint paint = new Paint(ANTI_ALIAS_FLAG);
		// Low-bit ambient uses a plain white fill; in ambient a black hairline outline (stroke
		// width 0) is added.
		if (specs.isLowBitAmbient()) {
			paint.setColor(Color.WHITE);
			paint.setStyle(FILL);
			canvas.drawPath(handPath, paint);
			if (specs.ambient) {
				paint.setColor(Color.BLACK);
				paint.setStyle(STROKE);
				paint.setStrokeWidth(0);
				canvas.drawPath(handPath, paint);
			}
		} else {
			if (! specs.ambient)
				paint.setShadowLayer(shadowOffset, 0, 0, Color.BLACK & 0x80000000);
			// With burn-in protection in ambient, the fill is near-black and only a one-density
			// outline is drawn in primaryColor.
			if (specs.burnInProtection && specs.ambient) {
				paint.setColor( 0xff222222);
				paint.setStyle(FILL);
				canvas.drawPath(handPath, paint);

				paint.setColor(primaryColor);
				paint.setStyle(STROKE);
				paint.setStrokeWidth(density);
				canvas.drawPath(handPath, paint);
			} else {
				paint.setColor(primaryColor);
				paint.setStyle(FILL);
				canvas.drawPath(handPath, paint);
				if (specs.ambient) {
					paint.setColor(Color.BLACK);
					paint.setStyle(STROKE);
					paint.setStrokeWidth(0);
					canvas.drawPath(handPath, paint);
				}
			}
		}

		canvas.restore();

		//	Every tenth minute, rebuild both hand paths; otherwise rebuild the minute hand
		//	while it is within the chin's angle range.
		long millis = currentTimeMillis();
		// This runs only when a frame lands in the first second of a minute. Clearing both paths
		// on every tenth minute makes updatePaths recompute hourHandLength from computeHandRadius.
		// Other minutes whose angle, minute × 6, lies strictly inside the chin range clear only
		// facePath so the minute hand can be shortened; minute 31, for example, gives 186°.
		if (millis / 1000 % 60 == 0)  { // top of minute
			long remainder = millis / 60000 % 60;
			if (remainder % 10 == 0) { // every ten minutes
				handPath.reset();
				facePath.reset();
			} else if (remainder * 6 > specs.chinStartDegrees && remainder * 6 < specs.chinEndDegrees) {
				facePath.reset();
			}
		}
	}

	/**
	 * A fresh paint on each call lets callers change size and colour independently. Centre
	 * alignment makes x the label's midpoint, and anti-aliasing is turned off in low-bit ambient.
	 */
	private TextPaint createTextPaint() {
		TextPaint bandTextPaint = new TextPaint(ANTI_ALIAS_FLAG);
		bandTextPaint.setAntiAlias(! specs.isLowBitAmbient());
		bandTextPaint.setStyle(FILL_AND_STROKE);
		bandTextPaint.setStrokeWidth(0);
		bandTextPaint.setXfermode(new PorterDuffXfermode(SRC_OVER));
		bandTextPaint.setSubpixelText(true);
		bandTextPaint.setColor(0xfff5f5f5);
		bandTextPaint.setTextAlign(Paint.Align.CENTER);
		return bandTextPaint;
	}

	public Metrics computeTextSizes(CharSequence localTimeLabel) {
		// With detailThreshold 24: text is 33.6 on square faces and 31.2 otherwise; the icon is 48
		// with a wide margin or chin, else 60.
		Metrics metrics = new Metrics();
		if (specs.isSquare) {
			metrics.textSize = detailThreshold * 1.4f;
		} else
			metrics.textSize = detailThreshold * 1.3f;
		metrics.iconSize = detailThreshold * (specs.wideMargin || specs.hasChin() ? 2f : 2.5f);
		return metrics;
	}

	/**
	 * Draw a marker on the ring.
	 * 
	 * @param canvas Canvas to draw on
	 * @param markerType (0 = sun, otherwise moon)
	 */
	@Override
	public void drawLabels(Canvas canvas, int markerType) {
		// Both guards log a warning and return before any drawing.
		if (specs.dateTime == null) {
			Log.w("OuroborosGraphics", "drawMarker called with null specs.dateTime");
			return;
		}
		if (specs.getLocation() == null) {
			Log.w("OuroborosGraphics", "drawMarker called with null location (specs.here)");
			return;
		}

		if (debugConfig.enabled)
			Log.d("OuroborosGraphics", "drawMarker " + (markerType == 0 ? "sun" : "moon"));

		// acquire blocks until updateLock can be taken, and release hands it straight back, so the
		// marker waits for a current holder without keeping the lock while drawing. An interrupt
		// skips the wait and restores the thread's interrupt flag.
		try {
			specs.updateLock.acquire();
			specs.updateLock.release();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		AstroCalc.OrbitalPosition body;
		// The position is computed for specs' time and location.
		if (markerType == 0)
			body = new AstroCalc.SunPosition(specs.getTimeMillis(), specs.getLocation());
		else
			body = new AstroCalc.MoonPosition(specs.getTimeMillis(), specs.getLocation());

		float angle = (float) body.altitude();
		// The azimuth is turned into degrees; in compass mode the face rotation is subtracted, so
		// the bearing is relative to the rotated face.
		float bearing = (float) toDegrees(body.azimuth());
		if (specs.isCompassEnabled()) bearing -= specs.getRotation();

		if (markerType == 0) { // the Sun
			// The sun is placed on the outer ring at its bearing, carrying its altitude for
			// drawSunMarker's dimming.
			FaceCoords coords = specs.new ArcCoords(bearing, outerRingRadius);
			coords.setAltitude(angle);
			drawSunMarker(canvas, coords);
		} else { // the Moon
			MoonPhase phase;
			// In compass mode the phase uses this position's observer time; otherwise it uses the
			// moon stored in specs.
			if (specs.isCompassEnabled())
				phase = new MoonPhase(body.observerTime);
			else
				phase = new MoonPhase(specs.getMoon().observerTime);
			ArcCoords coords = specs.new ArcCoords(bearing, outerRingRadius);
			Paint imagePaint = new Paint(FILTER_BITMAP_FLAG);
			// SRC at alpha 200 of 255 replaces whatever lies under the moon bitmap instead of
			// blending with it.
			imagePaint.setXfermode(new PorterDuffXfermode(SRC));
			imagePaint.setAlpha(200);
			drawBitmapAtCoords(canvas, drawMoon(phase, imagePaint), coords, imagePaint);
		}
	}

	/*
	 * Draw the sun's marker on the ring, dimmed when the sun is below the horizon.
	 * 
	 * @param canvas Canvas to draw on
	 * @param coords Coordinates on the dictated arc
	 */
	private void drawSunMarker(Canvas canvas, FaceCoords coords) {
		Paint sunPaint = new Paint(FILTER_BITMAP_FLAG);
		// Compass mode uses the altitude stored on the coordinates, otherwise the sun in specs;
		// below −0.0145444099 the alpha drops to 192 of 255.
		double altitude = specs.isCompassEnabled() ? coords.getAltitude() : specs.getSun().altitude();
		if (altitude < -0.0145444099)
			sunPaint.setAlpha(192);
		drawIcon(canvas, new PointF(coords.getX(), coords.getY()), sunPaint);
	}

	private void drawIcon (Canvas canvas, PointF center, Paint paint) {
		if (! BitmapUtility.isUsable(iconBitmap))
			iconBitmap = decodeResource(resources, DrawableIds.sunIcon, new FileOperations.DecodeOptions());
		float iconRadius = (float) iconBitmap.getWidth() / 2;
		// Scaling about center keeps that point fixed while the bitmap, drawn centred at native
		// size, becomes 2.3 × tickRadius across. Radius 200 gives tickRadius 12 and an icon 27.6
		// px wide.
		float scale = tickRadius * 1.15f / iconRadius;
		canvas.save();
		canvas.scale(scale, scale, center.x, center.y);
		canvas.drawBitmap(iconBitmap, center.x - iconRadius, center.y - iconRadius, paint);
		canvas.restore();
	}

	private void drawCenterIcon(Canvas canvas) {
		int whichIcon = mirrorDisc ? DrawableIds.centerIconMirrored : DrawableIds.centerIcon;
		// Decoded on every call, then scaled about the face centre so its half-width equals
		// innerRingRadius, filling the inner ring.
		Bitmap iconBitmap = decodeResource(resources, whichIcon,  new FileOperations.DecodeOptions());
		float halfSide = (float) iconBitmap.getWidth() / 2;
		float scale = innerRingRadius / halfSide;
		canvas.save();
		canvas.scale(scale, scale, specs.centerX, specs.centerY );
		canvas.drawBitmap(iconBitmap, specs.centerX - halfSide,
				specs.centerY - halfSide, new Paint(FILTER_BITMAP_FLAG));
		canvas.restore();
	}

	/**
	 * Draw the minute hand.
	 * 
	 * @param canvas
	 *            Canvas to draw on
	 * @param degrees
	 *            float angle to rotate the drawing
	 */
	@Override
	public void drawMinuteHand(Canvas canvas, float degrees) {
		// Works like drawHourHand but uses secondaryColor and a wider shadow (radius/30); its
		// cached path is cleared only by the reset block in drawHourHand.
		if (specs.isCompassEnabled()) return;

		if (debugConfig.enabled) Log.v("OuroborosGraphics", "drawMinuteHand: " + facePath.isEmpty());
		if (facePath.isEmpty()) updatePaths(handRadius);

		final float shadowOffset = specs.radius / 30f;
		canvas.save();
		canvas.rotate(degrees);
		Paint paint = new Paint(ANTI_ALIAS_FLAG);
		if (specs.isLowBitAmbient()) {
			paint.setColor(secondaryColor);
			paint.setStyle(FILL);
			canvas.drawPath(facePath, paint);
			if (specs.ambient) {
				paint.setColor(Color.BLACK);
				paint.setStyle(STROKE);
				paint.setStrokeWidth(0);
				canvas.drawPath(facePath, paint);
			}
		} else {
			if (! specs.ambient)
				paint.setShadowLayer(shadowOffset, 0, 0, Color.BLACK & 0x80000000);
			if (specs.burnInProtection && specs.ambient) {
				paint.setColor(0xff222222);
				paint.setStyle(FILL);
				canvas.drawPath(facePath, paint);

				paint.setColor(secondaryColor);
				paint.setStyle(STROKE);
				paint.setStrokeWidth(density);
				canvas.drawPath(facePath, paint);
			} else {
				paint.setColor(secondaryColor);
				paint.setStyle(FILL);
				canvas.drawPath(facePath, paint);
				if (specs.ambient) {
					paint.setColor(Color.BLACK);
					paint.setStyle(STROKE);
					paint.setStrokeWidth(0);
					canvas.drawPath(facePath, paint);
				}
			}
		}

		canvas.restore();
	}

	@Override
	protected Bitmap drawMoon(MoonPhase phase, Paint moonPaint) {
		// Sets the paint to white before the base class draws, which also changes the paint the
		// caller passed in.
		moonPaint.setColor(Color.WHITE);
		return super.drawMoon(phase, moonPaint);
	}

	@Override
	public void updatePaths(float radius) {
		if (debugConfig.enabled) Log.d("OuroborosGraphics","loadHands");

		// The hands' length cap is outerRadius minus four tick sizes; this overwrites whatever
		// radius was passed in.
		final float handTouchGap = 4 * tickSize;
		radius = outerRadius - handTouchGap;

		// With inner 114, outer 160 and ringWidth 40 at noon, computeHandRadius gives 137, so the
		// length is min(140, 137 − 12) = 125 and the half-width 7.5. At 18:00 it is min(140, 148)
		// = 140, so the tip never passes the outer ring's inner edge.
		hourHandLength = Math.min(outerRingRadius - ringWidth / 2, Math.max(innerRingRadius, computeHandRadius())
				- ringWidth * 0.3f);
		handHalfWidth = Math.max(hourHandLength * 0.06f, 2);

		//	Construct the hour hand, a rectangle with semicircular ends.
		if (handPath.isEmpty()) {
			// Built only while empty, so a new hourHandLength takes effect only after a reset. The
			// body runs along +y to a round tip, and a semicircle centred on the pivot closes the
			// other end.
			handPath.moveTo(handHalfWidth, -hourHandLength * 0);
			handPath.lineTo(handHalfWidth, hourHandLength);
			handPath.arcTo(new RectF(-handHalfWidth, hourHandLength - handHalfWidth,
					handHalfWidth, hourHandLength + handHalfWidth), 0, 180);
			handPath.lineTo(-handHalfWidth, -hourHandLength * 0);
			handPath.arcTo(new RectF(-handHalfWidth, -hourHandLength * 0 - handHalfWidth,
					handHalfWidth, -hourHandLength * 0 + handHalfWidth), 180, 180);
			handPath.close();
		}

		//	Construct the minute hand, a narrower rectangle with semicircular ends.
		//	While it points into the chin, shorten it to end above the chin.
		minuteHandHalfWidth = 0.55f * handHalfWidth;
		// Continuing the example: a half-width of 4.125, and a length of min((125 + 7.5) × 1.5 −
		// 4.125, 198 − 16) = min(194.625, 182) = 182.
		minuteHandLength3 = Math.min((hourHandLength + handHalfWidth) * 1.5f - minuteHandHalfWidth, radius);

		if (specs.hasChin()) {
			long minutes = currentTimeMillis() / 60000 % 60;
			// Inside the chin range the length is capped so the tip's reach toward the chin stops
			// 2 × tickSize short of chinDistance. Minute 30 gives cos 0° and a cap of chinDistance
			// − 8 at tickSize 4; minute 27 divides by cos 18° ≈ 0.951. This uses the wall-clock
			// minute, not specs.dateTime.
			if (minutes * 6 > specs.chinStartDegrees && minutes * 6 < specs.chinEndDegrees) {
				minuteHandLength3 = (float) min(minuteHandLength3,
						(specs.chinDistance - 2 * tickSize) / cos(toRadians(180 - minutes * 6)));
			}
		}

		// With showMinuteHand false, facePath stays empty and the minute hand draws nothing.
		if (specs.showMinuteHand && facePath.isEmpty()) {
			facePath.moveTo(minuteHandHalfWidth, -minuteHandLength3 * 0);
			facePath.lineTo(minuteHandHalfWidth, minuteHandLength3);
			facePath.arcTo(new RectF(-minuteHandHalfWidth, minuteHandLength3 - minuteHandHalfWidth,
					minuteHandHalfWidth, minuteHandLength3 + minuteHandHalfWidth), 0, 180);
			facePath.lineTo(-minuteHandHalfWidth, -minuteHandLength3 * 0);
			facePath.arcTo(new RectF(-minuteHandHalfWidth, -minuteHandLength3 * 0 - minuteHandHalfWidth,
					minuteHandHalfWidth, -minuteHandLength3 * 0 + minuteHandHalfWidth), 180, 180);
			facePath.close();
		}
	}

	private void drawTicks(Canvas canvas) {
		Paint tickPaint = new Paint(ANTI_ALIAS_FLAG);
		tickPaint.setAntiAlias(! specs.isLowBitAmbient());
		tickPaint.setStyle(specs.ambient ? STROKE : FILL_AND_STROKE);
		tickPaint.setColor(secondaryColor);
		tickPaint.setStrokeCap(Paint.Cap.ROUND);
		// With a background, SRC_IN keeps tick pixels only where the face bitmap already has
		// pixels.
		if (specs.showBackground) tickPaint.setXfermode(new PorterDuffXfermode(SRC_IN));
		// The marker stroke width below depends on minuteHandHalfWidth, so updatePaths runs first
		// if it never has.
		if (minuteHandHalfWidth == 0) updatePaths(handRadius);

		Paint hourMarkerPaint = new Paint(tickPaint);
		hourMarkerPaint.setStrokeWidth(specs.ambient ? 2 : 2 * minuteHandHalfWidth);
		hourMarkerPaint.setStyle(STROKE);
		android.graphics.Path axis = new android.graphics.Path();
		// Compass mode has 16 positions, with even ones drawn as line marks and odd ones as dots.
		// Otherwise there are 12 positions, all drawn as lines, since every hour is divisible by a
		// step of 1.
		float step = specs.isCompassEnabled() ? 2 : 1, earthRotations = specs.isCompassEnabled() ? 16 : 12;

		int firstHour = 0;
		// Skip the zero-hour tick when the local time label is shown
		if (! specs.wideMargin && isDetailed() && ! TextUtils.isEmpty(getTimeText())) firstHour++;
		for (int hour = firstHour; hour < earthRotations; hour++) {
			// Skips the position where hour / step is 6 (hour 6, or hour 12 in compass mode) on
			// wide-margin faces with a chin.
			if (hour / step == 6 && specs.wideMargin && specs.hasChin()) continue;
			float angle = hour * 2f * (float) PI / earthRotations;
			float hourMarkerRadius = tickRadius3;
			float y = specs.getY(angle, hourMarkerRadius);
			// If the mark would reach below centerY + chinDistance, its radius is cut so that its
			// start projects to chinDistance − tickSize and its end stays within chinDistance.
			if (y + tickSize > specs.centerY + specs.chinDistance)
				hourMarkerRadius = (float) ((specs.chinDistance - tickSize) / cos((float) PI - angle));
			y = specs.getY(angle, hourMarkerRadius);
			//	Main marks are short line segments, the others are dots
			if (hour % step == 0) {
				axis.reset();
				axis.moveTo(specs.getX(angle, hourMarkerRadius), specs.getY(angle, hourMarkerRadius));
				axis.lineTo(specs.getX(angle, hourMarkerRadius + tickSize),
						specs.getY(angle, hourMarkerRadius + tickSize));
				canvas.drawPath(axis, hourMarkerPaint);
			} else {
				//	Dots only when they are large enough to see
				if (tickSize > 2)
				canvas.drawCircle(specs.getX(angle, hourMarkerRadius), y, tickSize / 2, tickPaint);
			}
		}
	}

	/**
	 * Draws one time span of the day as a band on a full-canvas layer: a repeating texture, a
	 * gradient tinted by sun altitude, end lines, horizon markers, a shaded span, the moon and the
	 * sun icon. The layer is composited twice. Event coordinates are computed once, in the
	 * constructor, against a private copy of specs.
	 */
	private class ArcDrawer {
		private final ClockSpecs specs;
		/**
		 * Decoded once per ArcDrawer and tiled in both directions.
		 */
		final BitmapShader sweepShader = new BitmapShader(
				BitmapFactory.decodeResource(context.getResources(), DrawableIds.arcTexture),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		private final int baseColor;
		private final FaceCoords sunriseCoords, moonriseCoords, middayCoords, riseEdgeCoords, setEdgeCoords,
				twilightStartCoords, twilightEndCoords;
		private Bitmap edgeBitmap;

		private ArcDrawer() {
			// The clone takes setRadius(innerRingRadius) and isSquare = false. The outer specs
			// stays unchanged and is still read for dayStart, dayEnd and the ambient flags.
			specs = (ClockSpecs) OuroborosGraphics.this.specs.clone();
			specs.isSquare = false;

			if (specs.isLowBitAmbient())
				baseColor = resources.getColor(ColorIds.arcLowBit);
			else
				baseColor = resources.getColor(ColorIds.arcNormal);

			specs.setRadius(innerRingRadius);
			// sunriseCoords is placed at the moon's observerTime and moonriseCoords at the sun's;
			// drawArc draws the moon at the former and the sun icon at the latter.
			sunriseCoords = specs.new FaceCoords(specs.getMoon().observerTime, innerRingRadius);
			moonriseCoords = specs.new FaceCoords(specs.getSun().observerTime, innerRingRadius);
			// middayCoords is anchored at the midpoint between dayStart and dayEnd.
			middayCoords = specs.new FaceCoords(AstroCalc.SunPosition.class, -0.5 * PI, OuroborosGraphics.this.specs.dayStart +
					(OuroborosGraphics.this.specs.dayEnd - OuroborosGraphics.this.specs.dayStart) / 2, innerRingRadius, 0);
			// The edge and twilight coordinates share moonriseCoords' time as their reference. The
			// altitude is −0.0145444099 for the edges and specs.twilightAltitude for twilight; the
			// last argument is 2 for riseEdge and twilightStart, and 3 for setEdge and
			// twilightEnd.
			riseEdgeCoords = specs.new FaceCoords(AstroCalc.SunPosition.class, -0.0145444099, moonriseCoords.getTime(), innerRingRadius, 2);
			setEdgeCoords = specs.new FaceCoords(AstroCalc.SunPosition.class, -0.0145444099, moonriseCoords.getTime(), innerRingRadius, 3);
			twilightStartCoords = specs.new FaceCoords(AstroCalc.SunPosition.class, specs.twilightAltitude, moonriseCoords.getTime(), innerRingRadius, 2);
			twilightEndCoords = specs.new FaceCoords(AstroCalc.SunPosition.class, specs.twilightAltitude, moonriseCoords.getTime(), innerRingRadius, 3);
		}

		private void drawArc(Canvas canvas, RectF disc, long t1, long t2) {
			// In simple ambient, layerCanvas stays the target canvas, so a thin gradient arc goes
			// straight onto it and the method returns before any layer work.
			Canvas layerCanvas = canvas;
			if (debugConfig.enabled) Log.d("OuroborosGraphics", "arc.draw() called with: disc = [" + disc + "]");

			Paint p = new Paint(ANTI_ALIAS_FLAG);
			p.setStyle(STROKE);
			Paint bitmapPaint = new Paint(ANTI_ALIAS_FLAG);
			// SRC_ATOP lets horizon markers appear only over pixels the band has already painted.
			bitmapPaint.setXfermode(new PorterDuffXfermode(SRC_ATOP));
			float radius = disc.width() / 2f;
			// Angles in degrees come from getArcAngle at this disc's radius; compass mode always
			// takes the whole circle from 0.
			float degreesStart = specs.isCompassEnabled() ? 0f : specs.new FaceCoords(t1, radius).getArcAngle();
			float degreesSweep = specs.isCompassEnabled() ? 360 : specs.new FaceCoords(t2, radius).getArcAngle() - degreesStart;

			Bitmap layer = null;
			if (OuroborosGraphics.this.specs.ambient && OuroborosGraphics.this.specs.simpleAmbient) {
				p.setStrokeWidth(density * 1.5f);
			} else {
				// The textured band is drawn first at full ring width; the gradient is later
				// stroked over it.
				layer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), ARGB_8888);
				layerCanvas = new Canvas(layer);
				p.setStrokeWidth(ringWidth);
				p.setShader(sweepShader);
				layerCanvas.drawArc(disc, degreesStart, degreesSweep, false, p);
			}

			//	Construct color array and corresponding float array of relative positions
			ArrayList<Integer> colors = new ArrayList<>();
			ArrayList<Float> normalizedPositions = new ArrayList<>();
			AstroCalc.OrbitalPosition start = new AstroCalc.SunPosition(t1, specs.getLocation());
			normalizedPositions.add(specs.isCompassEnabled() ? 0 : (float) Utils.normalizeDegrees(degreesStart) / 360f);
			colors.add(colorForAltitude(start.altitude()));

			List<FaceCoords> noteworthyParts = new ArrayList<>();
			if (twilightStartCoords.getTime() > t1 && twilightStartCoords.getTime() < t2)
				noteworthyParts.add(twilightStartCoords);
			if (riseEdgeCoords.getTime() > t1 && riseEdgeCoords.getTime() < t2)
				noteworthyParts.add(riseEdgeCoords);
			if (setEdgeCoords.getTime() > t1 && setEdgeCoords.getTime() < t2)
				noteworthyParts.add(setEdgeCoords);
			if (twilightEndCoords.getTime() > t1 && twilightEndCoords.getTime() < t2)
				noteworthyParts.add(twilightEndCoords);
			if (middayCoords.getAltitude() > specs.twilightAltitude && middayCoords.getTime() > t1 && middayCoords.getTime() < t2)
				noteworthyParts.add(middayCoords);
			else if (moonriseCoords.getAltitude() < -0.0145444099 && moonriseCoords.getTime() > t1 && moonriseCoords.getTime() < t2)
				noteworthyParts.add(moonriseCoords);
			// Sorting follows FaceCoords' natural order, so the interior stops are ordered before
			// they become SweepGradient positions.
			Collections.sort(noteworthyParts);
			for (FaceCoords noteworthyCoords : noteworthyParts) {
				// mirrorDisc turns each position p into 1 − p.
				normalizedPositions.add(mirrorDisc ? 1 - gradientPosition(noteworthyCoords) :
						gradientPosition(noteworthyCoords));
				colors.add(colorForAltitude(noteworthyCoords.getAltitude()));
			}
			AstroCalc.OrbitalPosition end = new AstroCalc.SunPosition(t2, specs.getLocation());
			// Example: a start of 300° with a sweep of 120° normalises the end to 60°, or 0.167,
			// which is below the start's 0.833, so it becomes 1.167.
			float normalizedEndPosition = specs.isCompassEnabled() ? 1f :
					(float) (Utils.normalizeDegrees((degreesStart + degreesSweep)) / 360);
			// keep the end position after the start when the arc wraps past 360 degrees
			if (normalizedEndPosition < normalizedPositions.get(0))
				normalizedEndPosition += 1;
			normalizedPositions.add(normalizedEndPosition);
			colors.add(colorForAltitude(end.altitude()));

			//	Convert ArrayLists to fixed-size arrays, paint it
			int[] colorArray = null;
			// The gradient is skipped when there are only two stops and the first is transparent
			// 0.
			if (colors.size() > 2 || colors.get(0) != 0) {
				colorArray = new int[colors.size()];
				for (int i = 0; i < colors.size(); i++) {
					colorArray[i] = colors.get(i);
				}
				float[] positionArray = new float[normalizedPositions.size()];
				for (int i = 0; i < normalizedPositions.size(); i++) {
					positionArray[i] = normalizedPositions.get(i);
				}
				// SweepGradient positions are fractions of a turn clockwise from 3 o'clock about
				// the disc centre. Partly transparent colours let the texture show through, and
				// transparent stops leave it plain.
				p.setShader(new SweepGradient(disc.centerX(), disc.centerY(), colorArray, positionArray));
				layerCanvas.save();
				if (specs.isCompassEnabled())
					layerCanvas.rotate(mirrorDisc ? 90f : -90f, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
				layerCanvas.drawArc(disc, degreesStart, degreesSweep, false, p);
				layerCanvas.restore();
			}

			// Simple ambient ends here, with only the thin gradient arc drawn.
			if (OuroborosGraphics.this.specs.ambient && OuroborosGraphics.this.specs.simpleAmbient) return;

			//	Add short lines across the ring at its ends in the end colors
			if (colorArray != null) {
				p.setShader(null);
				p.setStrokeWidth(1);
				// One-pixel radial lines cross the band at the ends of the disc's horizontal
				// diameter. When the start rounds to 0°, colorArray[0] goes at the right end and
				// the last colour at the left; otherwise the ends swap. Only fully opaque colours
				// are drawn.
				if (Math.round(degreesStart % 360) == 0) { // arc starts at 0 degrees
					int endColor = colorArray[0];
					if (Color.alpha(endColor) == 255) {
						p.setColor(endColor);
						layerCanvas.drawLine(disc.right - ringWidth / 2, disc.centerY(), disc.right + ringWidth / 2,
								disc.centerY(), p);
					}
					int startColor = colorArray[colorArray.length - 1];
					if (Color.alpha(startColor) == 255) {
						p.setColor(startColor);
						layerCanvas.drawLine(disc.left - ringWidth / 2, disc.centerY(), disc.left + ringWidth / 2,
								disc.centerY(), p);
					}
				} else {
					int endColor = colorArray[0];
					if (Color.alpha(endColor) == 255) {
						p.setColor(endColor);
						layerCanvas.drawLine(disc.left - ringWidth / 2, disc.centerY(), disc.left + ringWidth / 2,
								disc.centerY(), p);
					}
					int startColor = colorArray[colorArray.length - 1];
					if (Color.alpha(startColor) == 255) {
						p.setColor(startColor);
						layerCanvas.drawLine(disc.right - ringWidth / 2, disc.centerY(), disc.right + ringWidth / 2,
								disc.centerY(), p);
					}
				}
			}

			if (specs.showSunMarkers && ! specs.ambient) {
				if (! BitmapUtility.isUsable(edgeBitmap))
					edgeBitmap = decodeResource(resources, DrawableIds.horizonMarker, new FileOperations.DecodeOptions());
				float iconRadius = (float) edgeBitmap.getWidth() / 2;
				float scale = tickRadius * 1.15f / iconRadius;

				// riseEdge sits on the band's outer edge in compass mode and its inner edge
				// otherwise; setEdge is always on the outer edge. Markers show when their time is
				// within 450000 ms (7.5 min) beyond either end of the span.
				if (specs.isCompassEnabled())
					riseEdgeCoords.radius = ringWidth / 2 + radius;
				else
					riseEdgeCoords.radius = radius - ringWidth / 2;
				setEdgeCoords.radius = ringWidth / 2 + radius;
				for (FaceCoords coord : new FaceCoords[]{riseEdgeCoords, setEdgeCoords}) {
					if (coord.getTime() > t1 - 450000L && coord.getTime() < t2 + 450000L) {
						// Coordinates are computed about specs.centerX; subtracting its offset
						// from the disc centre moves the point onto a sideways-shifted disc.
						PointF center = new PointF((coord.getX() - (specs.centerX - disc.centerX())),
								coord.getY());
						layerCanvas.save();
						layerCanvas.scale(scale, scale, center.x, center.y);
						layerCanvas.rotate(- coord.getArcAngle(), center.x, center.y);
						layerCanvas.drawBitmap(edgeBitmap, center.x - iconRadius, center.y - iconRadius, bitmapPaint);
						layerCanvas.restore();
					}
				}
			}
			// The first composite carries texture, gradient and markers. Clearing the layer with
			// SRC then leaves it empty for the shading and icons, which the final drawBitmap
			// composites separately.
			canvas.drawBitmap(layer, 0, 0, null);
			layerCanvas.drawColor(0, SRC);

			//	Shade the span between the daylight start and end coordinates
			long daylightStart = specs.moonrise.getTime();
			long daylightEnd = specs.moonset.getTime();
			float daylightStartDegrees, daylightEndDegrees;
			if (specs.isCompassEnabled()) {
				daylightStartDegrees = specs.moonrise.getArcAngle();
				daylightEndDegrees = specs.moonset.getArcAngle();
			} else {
				// When the rise time is after the set time, the set moves a day later if it is
				// before t1; otherwise the rise moves a day earlier. Both are then clamped to [t1,
				// t2]. Rise 22:00, set 05:00, t1 03:00, t2 09:00: the rise becomes the previous
				// 22:00 and clamping leaves 03:00–05:00.
				if (daylightStart > daylightEnd)
					if (daylightEnd < t1)
						daylightEnd += 24 * HOUR_IN_MILLIS;
					else
						daylightStart -= 24 * HOUR_IN_MILLIS;
				daylightStart = Math.max(daylightStart, t1);
				daylightEnd = Math.min(daylightEnd, t2);
				daylightStartDegrees = specs.new FaceCoords(daylightStart, radius).getArcAngle();
				daylightEndDegrees = specs.new FaceCoords(daylightEnd, radius).getArcAngle();
			}
			Paint shadePaint = new Paint(ANTI_ALIAS_FLAG);
			shadePaint.setColor( 0xd0d0d0d0);
			shadePaint.setStyle(STROKE);
			shadePaint.setStrokeWidth(arcStrokeWidth);
			shadePaint.setStrokeCap(Paint.Cap.ROUND);
			// SRC makes the translucent light-grey stroke replace layer pixels instead of
			// blending.
			shadePaint.setXfermode(new PorterDuffXfermode(SRC));
			// Drawn only when showMoonPath is set and the span overlaps [t1, t2]. In compass mode,
			// when the latitude is below the moon's declination, the complementary arc is drawn
			// instead: from the end angle around 360 − (end − start) degrees.
			if (specs.showMoonPath && daylightStart <= t2 && daylightEnd >= t1)
				if (specs.isCompassEnabled() && specs.getLocation().getLatitude() < Math.toDegrees(specs.getMoon().decl))
					layerCanvas.drawArc(disc, daylightEndDegrees, 360f - (daylightEndDegrees - daylightStartDegrees),
						false, shadePaint);
				else
					layerCanvas.drawArc(disc, daylightStartDegrees, daylightEndDegrees - daylightStartDegrees,
						false, shadePaint);

			//	Clear a notch and draw the moon at its position on the arc
			if (! specs.ambient && sunriseCoords.getTime() > t1 - 450000L && sunriseCoords.getTime() < t2 + 450000L) {
				sunriseCoords.radius = radius;
				PointF center = new PointF((sunriseCoords.getX() - (specs.centerX - disc.centerX())),
						sunriseCoords.getY());
				shadePaint.setColor( 0);
				shadePaint.setStyle(FILL);
				layerCanvas.drawCircle(center.x, center.y, tickRadius + arcStrokeWidth, shadePaint);

				bitmapPaint.setXfermode(new PorterDuffXfermode(SRC_OVER));
				Bitmap sunriseBitmap = drawMoon(new MoonPhase(sunriseCoords.getTime()), bitmapPaint);
				bitmapPaint.setAlpha(200);
				drawBitmapAt(layerCanvas, sunriseBitmap, center, bitmapPaint);
			}

			// The sun icon sits at moonriseCoords under the same 7.5-minute window, only when
			// showSun is set.
			if (! specs.ambient && specs.showSun &&
					moonriseCoords.getTime() > t1 - 450000L && moonriseCoords.getTime() < t2 + 450000L) {
				moonriseCoords.radius = radius;
				PointF center = new PointF((moonriseCoords.getX() - (specs.centerX - disc.centerX())),
						moonriseCoords.getY());
				drawIcon(layerCanvas, center, new Paint(FILTER_BITMAP_FLAG));
			}

			// The second composite adds the shading and icons over the first.
			canvas.drawBitmap(layer, 0, 0, null);
		}

		/**
		 * Maps altitude to band colour: transparent 0 at or below twilightAltitude, and full
		 * baseColor at or above −0.0145444099. In between, the fraction passed to Utils.withAlpha
		 * rises linearly from 0 to 1; if twilightAltitude were −0.1, an altitude of −0.05 would
		 * give (−0.1 + 0.05) / (−0.1 + 0.0145444099) ≈ 0.585.
		 */
		private int colorForAltitude(double altitude) {
			double maxDim = specs.twilightAltitude;
			if (altitude <= maxDim) return 0;
			if (altitude >= -0.0145444099) return baseColor;
			return Utils.withAlpha(baseColor, (maxDim - altitude) / (maxDim - (-0.0145444099)));
		}

		/**
		 * Returns a SweepGradient position in turns. mirrorDisc adds 180° here, and drawArc then
		 * applies 1 − p, so 30° becomes 210/360 and then 150/360: a reflection about the 90°
		 * direction.
		 */
		private float gradientPosition(FaceCoords coords) {
			float angle = specs.isCompassEnabled() ? coords.getAngle() : coords.getArcAngle();
			return (float) Utils.normalizeDegrees(mirrorDisc ? angle + 180 : angle) / 360f;
		}
	}
}
