/*
 * Draws a sun-path clock as a wide strip that is either scrolled by the time of day or, when
 * specs.isCompassEnabled() is true, indexed by compass heading. createFaceBitmap renders a cached
 * face once: the sun's altitude curve (and optionally the moon's) sampled across several days, a
 * filled daylight area, and an axis with hour or heading ticks. The per-frame methods then draw
 * the heading or time as text, sun and moon markers, and extra text with an icon over that face.
 * computePosition is the one mapping from a body position to canvas x/y, and every drawing path
 * goes through it. Shared mutable state includes textPaint, whose size and alignment
 * drawMinuteHand changes on each call, a lazily decoded sunBitmap, and a moonBitmap regenerated at
 * most hourly.
 */
package com.garvatec.android.clock;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvatec.android.R;

import java.util.Locale;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.FeatureUtils;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utils;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.AstroCalc;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * WaveGraphics draws the wave-style clock,
 * for both horizontal and scrolling layouts.
 */
public class WaveGraphics extends BaseClockGraphics
{
	/**
	 * Gates every Log.d/Log.v call in this class.
	 */
	private static final BaseApplication.LoggingConfig debugConfig = BaseApplication.loggingConfig;

	/**
	 * The leading space in the pattern is part of the drawn 12-hour time string; the am/pm marker
	 * is drawn separately with amPmFormat.
	 */
	private static final DateTimeFormatter spacedTimeFormat = DateTimeFormat
			.forPattern(" h:mm");
	private static final DateTimeFormatter twentyFourHourFormat = DateTimeFormat
			.forPattern("HH:mm");
	private static final DateTimeFormatter amPmFormat = DateTimeFormat
			.forPattern("a");
	private float density;
	/**
	 * 4 in compass mode, 6 otherwise; sets the face bitmap width and the tick counts in
	 * createFaceBitmap.
	 */
	private int segmentCount;
	private float smallStrokeWidth;
	
	// Text stuff
	private final Typeface typeface;
	/**
	 * Baseline of the large time or heading text, measured from the top in compass mode and
	 * shifted up by radius in the time layout.
	 */
	private float numeralBaseline;
	private float numeralSize;
	/**
	 * Width of "0" at numeralSize; positions the heading label and centers the heading digits when
	 * a label is present.
	 */
	private float digitWidth;
	/**
	 * Empty when the device reports no compass sensor; drawMinuteHand then centers the degrees on
	 * their measured width instead.
	 */
	private String headingLabel;
	/**
	 * Shared across frames; drawMinuteHand changes its size and alignment, so each branch there
	 * sets what it needs before drawing.
	 */
	private Paint textPaint;
	private Bitmap sunBitmap;
	private Bitmap moonBitmap;
	/** time in millis at which the moon bitmap was drawn */
	private long moonBitmapTime;
	/**
	 * Top y of the extra text, or of the icon when one is drawn; rewritten on every drawDial call.
	 */
	private float extraDataY;
	/** for scrolling layouts, x offset to center*/
    private float xOffset;
	
	WaveGraphics(Context context, final ClockSpecs specs)
	{
		super(context, specs);
		if (debugConfig.enabled)
			Log.d("WaveGraphics", "ctor: " + specs.width + " x "
					+ specs.height);
		density = specs.displayMetrics.density;
		typeface = Typeface.createFromAsset(context.getAssets(),
				specs.ambient ? "Roboto-Thin.ttf" : "Roboto-Light.ttf");
		if (FeatureUtils.hasFeature(context,
				PackageManager.FEATURE_SENSOR_COMPASS)) {
			headingLabel = context.getResources().getString(
					R.string.compassLabel);
		} else {
			headingLabel = "";
		}
		segmentCount = specs.isCompassEnabled() ? 4 : 6;
		// Face bitmap width in pixels, e.g. width 400 gives 800 in compass mode and 1200
		// otherwise.
		size = specs.width * segmentCount / 2;
		// The smaller of 20dp and 10% of radius, enlarged by 1.4 when below 8dp; e.g. density 2,
		// radius 60 gives min(40, 6) = 6, which is under 16, so 8.4.
		detailThreshold = Math.min(20 * specs.displayMetrics.density,
				specs.radius * .1F);
		if (detailThreshold < 8 * specs.displayMetrics.density) {
			detailThreshold *= 1.4F;
		}
		// The hands show the time as text and the sun and moon where they are, so they don't turn
		staticHands = false;
		// Used in this class as the corner radius of the rim and the vertical inset of the
		// background fill; zero when the noRotation resource is set.
		rotation = resources.getBoolean(R.bool.noRotation) ? 0
				: specs.radius / 11F;
		
	    xOffset = specs.width / 2F - specs.radius;
		faceRadius = specs.radius / 12F;
		smallStrokeWidth = specs.radius / 14F;
		tickRadius = Math.max(4 * density, specs.radius * .06F);
		// Smaller of 4dp and width/80; the rim stroke width and its offset step.
		progress = Math.min(4 * specs.displayMetrics.density, specs.width / 80F);
		numeralSize = specs.radius / 3F;
		numeralBaseline = specs.compact ? numeralSize * 1.2F :numeralSize * 1.3F;
		this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density
				/ 2, specs.displayMetrics.density / 2, Color.BLACK);
		textPaint.setTextSize(numeralSize);
		textPaint.setTextAlign(Align.RIGHT);
		// Half the width of the current time formatted as HH:MM; the time text is drawn with its
		// right edge at this x, which centers it on x = 0 under right alignment.
		hourHandLength = textPaint.measureText(String.format("%tR",
				System.currentTimeMillis())) / 2;
		digitWidth = textPaint.measureText("0");

		if (debugConfig.enabled)
			Log.d("WaveGraphics", "initDimensions @ " + hourHandLength);
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density / 2,
				specs.displayMetrics.density / 2, Color.BLACK);
		paint.setTextSize(numeralSize / 2);
		paint.setTextAlign(Align.LEFT);
	}

	/**
	 * Convert sun/moon altitude to y position on canvas.
	 * 
	 * @param altitude
	 *            radians
	 */
	private float altitudeToY(final double altitude)
	{
		// horizontal orientation scales the altitude linearly,
		// scrolling orientation uses its sine
		final double y = specs.isCompassEnabled() ? altitude * 1.6d
				/ (float) Math.PI : Math.sin(altitude) * 0.7d;
		// Higher altitude gives smaller y, so the body rises above centerY; e.g. radius 100,
		// detailThreshold 10, scrolling layout at altitude π/2: y = centerY - 80 * 0.7 = centerY -
		// 56.
		return specs.centerY - (specs.radius - (detailThreshold*2)) * (float) y;
	}

	/** 1-hour rate limit. */
	private void updateMoonBitmap()
	{
		// The absolute difference refreshes the bitmap when time jumps backward as well as forward
		// by more than an hour.
		if (moonBitmap == null
				|| Math.abs(moonBitmapTime - specs.getTimeMillis()) > DateUtils.HOUR_IN_MILLIS) {
			MoonPhase moon = new MoonPhase(specs.dateTime.getMillis());
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			moonBitmap = drawMoon(moon, paint);
			moonBitmapTime = specs.getTimeMillis();
		}
	}
	
	@Override
	public void updatePaths(float max)
	{
		if (debugConfig.enabled) Log.d("WaveGraphics",
				"loadHands() called with: maxHandLength = [" + max + "]");
	}

	private void configureTextPaint(TextPaint textPaint) {
		// Anti-aliasing and subpixel text are off in low-bit ambient mode; drawDial overrides the
		// size and alignment set below after calling this.
		textPaint.setAntiAlias(!specs.isLowBitAmbient());
		textPaint.setSubpixelText(!specs.isLowBitAmbient());
		textPaint.setFilterBitmap(false);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint
				.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density / 2,
				specs.displayMetrics.density / 2, Color.BLACK);
		textPaint.setTextSize(detailThreshold);
		textPaint.setTextAlign(Align.CENTER);
	}

	/**
	 * Determine canvas coordinates of a body at a supplied time.
	 * 
	 * @param pos
	 *            body's planetary coordinate
	 * @param tz
	 *            time zone for the location
	 * @return position in bitmap frame for day/night shading
	 */
	private PointF computePosition(final AstroCalc.OrbitalPosition pos, final DateTimeZone tz)
	{
		final PointF loc = new PointF();
		final double altitude = pos.altitude();
		float x;
		if (specs.isCompassEnabled()) {
			// celestial lon of here at specified time
			double lon = Utils.positiveRadians(pos.hourAngle()
					+ Math.toRadians(-specs.getLocation().getLongitude()));
			x = 2 * specs.width * (float) (lon / (2 * Math.PI));
		} else {
			long sunOffset = (pos.observerTime-specs.dayStart)+ DateUtils.DAY_IN_MILLIS + tz.getOffset(pos.observerTime)
					- tz.getOffset(specs.dayStart);
			x = specs.width * sunOffset / 86400000F;
		}
		loc.x = x;
		loc.y = altitudeToY(altitude);
		return loc;
	}
	
	@Override
	public void drawBackground(final Canvas canvas)
	{
		// The rim is inset by 0.75 × progress so a stroke of width progress stays inside the view;
		// e.g. progress 4 gives an inset of 3.
		if (specs.showRim) {
			final float borderWidth = progress/2 + progress/4;
			final float left =borderWidth;
			final float top =borderWidth;
			final float right = specs.width - borderWidth;
			final float bottom = specs.height - borderWidth;
			final RectF r = new RectF(left, top, right, bottom);
			final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			pathPaint.setStyle(Paint.Style.STROKE);
			pathPaint.setStrokeWidth(progress);
			pathPaint.setStrokeCap(Paint.Cap.ROUND);
			// The same rounded rectangle is stroked five times at small diagonal offsets in
			// different grays to form a bevelled edge; restore drops all the translations.
			canvas.save();
			canvas.translate(progress/4, -progress/4);
			pathPaint.setColor(0xff404040);
			canvas.drawRoundRect(r, rotation, rotation, pathPaint);
			canvas.translate(-progress/2, progress/2);
			pathPaint.setColor(0xff404040);
			canvas.drawRoundRect(r, rotation, rotation, pathPaint);
			canvas.translate(progress/4, -progress/4);
			canvas.translate(-progress/4, -progress/4);
			pathPaint.setColor(0xffc0c0c0);
			canvas.drawRoundRect(r, rotation, rotation, pathPaint);
			canvas.translate(progress/2, progress/2);
			pathPaint.setColor(0xff404040);
			canvas.drawRoundRect(r, rotation, rotation, pathPaint);
			canvas.translate(-progress/4, -progress/4);
			pathPaint.setColor(0xff808080);
			canvas.drawRoundRect(r, rotation, rotation, pathPaint);
			canvas.restore();
		}
	}
	
	@Override
	public void drawOverlay(Canvas canvas, final float rotation)
	{
		// In the time layout nothing is drawn here; compass mode draws the center line and the
		// heading text.
		if (specs.isCompassEnabled()) {
			drawHourHand(canvas, rotation);
			drawMinuteHand(canvas, rotation);
		}
	}
	
	@Override
    public void drawDial(final Canvas canvas) {
        // Lays out the extra text with a StaticLayout near the bottom edge, places the optional
        // icon to its left or alone in the center, and records the combined bounds in
        // extraDataRect.
        if (!isDetailed()) {
            // too small to do much
            return;
        }
        final String extraData = getTimeText();
        final Metrics metrics = measureExtraText(extraData);
        final float pad = metrics.iconSize * .1f;
        final boolean hasIcon = !specs.hideIcon
                && BitmapUtility.isUsable(specs.extraIcon);
        final float cx = specs.width / 2f;
        // Starts at the bottom edge; the non-compact layout may pull it up onto the arc.
        float cy = specs.height;
        float iconX;
        extraDataRect.setEmpty();
		if (TextUtils.isEmpty(extraData)) {
			// With no text, the icon is centered horizontally.
			iconX = cx - metrics.iconSize / 2;
        } else {
	        final TextPaint textPaint = new TextPaint();
	        configureTextPaint(textPaint);
	        if (debugConfig.enabled) Log.d("WaveGraphics", "drawExtraData: "
	                + extraData);
	
	        textPaint.setTextSize(metrics.textSize);
	        textPaint
	                .setTextAlign(hasIcon ? Align.LEFT : Align.CENTER);
	        // Available wrap width: compact uses the full width minus icon and two pads; otherwise
	        // 70% of the width minus the icon, e.g. width 400, icon 40 gives 240.
	        float extraWidth = specs.compact ? specs.width
	                - (metrics.iconSize + 2 * pad) : specs.width * .7f
	                - metrics.iconSize;
	        final StaticLayout staticLayout = new StaticLayout(extraData,
	                textPaint, (int) extraWidth, Layout.Alignment.ALIGN_NORMAL,
	                1.0f, 1.0f, true);
	        int lineCount = staticLayout.getLineCount();
	        if (lineCount <= 1) {
	            // if number of lines <= 1, then the text is not wrapped
	            // so, shrink to measured text width
	            extraWidth = textPaint.measureText(extraData);
	        }
	        // Caps cy where a circle of radius centerY, centered at centerY, is extraWidth wide;
	        // e.g. centerY 200, extraWidth 240: 200 + sqrt(40000 - 14400) = 360.
	        if (!specs.compact) {
	            // limit text width at top and bottom to stay on arc surface
	            cy = Math.min(cy, specs.centerY
	                    + (float) Math.sqrt(Math.pow(specs.centerY, 2)
	                            - Math.pow(extraWidth / 2, 2)));
	        }
	        if (hasIcon) {
	            // The vertical offset grows with the line count, so more lines start higher.
	            extraDataY = cy - metrics.textSize * (lineCount * .7f + 1.2f);
	        } else {
	            extraDataY = cy - metrics.textSize * (lineCount  + .6f);
	        }
	        // With an icon, the block of icon, pad and text is centered on cx and the left-aligned
	        // text starts after the icon: its left edge is cx - extraWidth/2 + (iconSize + pad)/2.
	        final float textCenterX = hasIcon ? cx - (extraWidth / 2 - (metrics.iconSize
	                + pad) / 2) : cx;
	        canvas.save();
	        canvas.translate(textCenterX, extraDataY);
	        staticLayout.draw(canvas);
	        canvas.restore();
	        // With an icon the text is left-aligned from textCenterX; without one it is centered
	        // there, so the rectangle's left edge differs.
	        extraDataRect.set(hasIcon ? textCenterX : textCenterX - extraWidth / 2, extraDataY,
	                textCenterX + (hasIcon ? extraWidth : extraWidth / 2), extraDataY + staticLayout.getHeight());
	        iconX = textCenterX - (metrics.iconSize + pad);
        }
		if (hasIcon) {
            // The icon sits pad above cy; extraDataY is overwritten with the icon's top.
            extraDataY = cy - pad - metrics.iconSize;
            Rect src = new Rect(0, 0, specs.extraIcon.getWidth(),
                    specs.extraIcon.getHeight());
            RectF dst = new RectF(iconX, extraDataY, iconX + metrics.iconSize, cy
                    - pad);
            canvas.drawBitmap(specs.extraIcon, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
            extraDataRect.union(dst);
        }
	}

	@Override
	protected Bitmap createFaceBitmap()
	{
		// Locks on this while the whole bitmap is built.
		synchronized (this) {
			if (debugConfig.enabled)
				Log.d("WaveGraphics", "drawFaceWithoutNumbers: " + specs.describe());
			final int color = specs.isLowBitAmbient() ? resources.getColor(R.color.darkFace)
					: resources.getColor(R.color.lightFace);
			Bitmap face = Bitmap.createBitmap(size, specs.height,
					Bitmap.Config.ARGB_8888);
			BitmapUtility.applyDensity(face, specs.displayMetrics.densityDpi);
			Canvas canvas = new Canvas(face);
			// Without a location only the axis and its labels are drawn
			if (specs.isLargeFace() && specs.getLocation() != null) {
				final Path path = new Path();
				final Path moonPath = new Path();
				final Path fillPath = new Path();
				final Paint orbitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				orbitPaint.setStyle(Paint.Style.STROKE);
				orbitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				long millis = specs.dateTime.withTimeAtStartOfDay().getMillis();
				// Samples every 10 minutes in compass mode or when gridMode is 0, otherwise every
				// 2; e.g. 2-minute sampling with 6 segments gives 3 × 720 = 2160 points, and
				// compass mode gives 2 × 144 = 288 points but uses only 144, one day. The loop
				// runs limit + 1 times to include the endpoint.
				final int minuteInterval = specs.isCompassEnabled() || specs.gridMode == 0 
						? 10 : 2;
				final long interval = minuteInterval*DateUtils.MINUTE_IN_MILLIS;
				final int points = segmentCount / 2 * (int) (DateUtils.DAY_IN_MILLIS / interval);
				final int limit = specs.isCompassEnabled() ? points/2 : points;
				if (!specs.isCompassEnabled()) {
					// scrolling layouts start one day earlier
					millis -= DateUtils.DAY_IN_MILLIS;
				}
				PointF sunPt = new PointF();
				PointF darkPt = new PointF();
				// Starting a full face width to the left makes the first sample count as a wrap,
				// so the fill path begins with moveTo.
				PointF prevSunPt = new PointF(-size, 0);
				boolean darkness = false;
				PointF moonPt = new PointF();
				PointF prevMoonPt = new PointF(-size, 0);
				// In the time layout, darkness is true for the sample right after a zone-offset
				// change, so that sample is skipped; northernHemisphere is true for the sample
				// after that, which restarts the sun and moon paths with moveTo instead of joining
				// across the jump. In compass mode both flags end up false after the first sample.
				boolean northernHemisphere = specs.isCompassEnabled();
				final DateTimeZone tz = specs.getZone();
				for (int i = 0; i < limit + 1; i++) {
					if (!darkness) {
						if (specs.showMoonPath) {
							moonPt = computePosition(new AstroCalc.MoonPosition(millis,
									specs.getLocation()), specs.getZone());
							if (northernHemisphere || Math
									.abs(prevMoonPt.x - moonPt.x) > size / 2F) {
								if (northernHemisphere) {
									moonPath.moveTo(moonPt.x, moonPt.y);
								} else {
									moonPath
											.lineTo(
													size
															* Math
																	.round(prevMoonPt.x
																			/ size),
													prevMoonPt.y);
									moonPath
											.moveTo(
													size
															* Math
																	.round(moonPt.x
																			/ size),
													moonPt.y);
								}
							}
							moonPath.lineTo(moonPt.x, moonPt.y);
						}
						sunPt = computePosition(
								new AstroCalc.SunPosition(millis, specs.getLocation()), specs.getZone());
						// Both x values are snapped to the nearest multiple of size, e.g. size
						// 1200: 1190 becomes 1200 and 10 becomes 0. These are the edges used when
						// the curve wraps.
						float x = size * Math.round(sunPt.x / size);
						float px = size * Math.round(prevSunPt.x / size);
						// A jump of more than half the face width means the curve wrapped. The
						// fill is then closed down to the axis at the old edge and reopened at the
						// new edge.
						if (Math.abs(prevSunPt.x - sunPt.x) > size / 2F) {
							if (path.isEmpty()) {
								fillPath.moveTo(x, sunPt.y);
							} else {
								// close off the filled area when wrapping around an edge
								fillPath.lineTo(px, sunPt.y);
								fillPath.lineTo(px, specs.centerY);
								fillPath.lineTo(x, specs.centerY);
								fillPath.lineTo(x, sunPt.y);
							}
						}
						if (northernHemisphere) {
							path.moveTo(sunPt.x, sunPt.y);
						} else if (Math.abs(prevSunPt.x - sunPt.x) > size / 2F) {
							path.lineTo(px, sunPt.y);
							// pre-generate path that wraps around left edge
							path.moveTo(x, sunPt.y);
						}
						path.lineTo(sunPt.x, sunPt.y);
						fillPath.lineTo(sunPt.x, sunPt.y);
						if (i < limit) {
							prevSunPt = sunPt;
							prevMoonPt = moonPt;
						}
					}
					boolean minuteTick;
					if (specs.isCompassEnabled()) {
						millis += interval;
						minuteTick = darkness;
						darkness = false;
					} else {
						// Advances millis by one interval and reports whether the zone offset
						// differs before and after it.
						minuteTick = (tz.getOffset(millis) != tz.getOffset(millis += interval));
					}
					northernHemisphere = darkness;
					darkness = minuteTick;
				}
				// Shifts the face by the change in zone offset since dayStart, at one day per
				// width; e.g. an offset 1 h smaller now, with width 480, gives 3600000 / 180000 =
				// 20 px.
				float offset = specs.isCompassEnabled() ? 0 : (float) (tz.getOffset(specs.dayStart)
						- tz.getOffset(specs.getTimeMillis())) / (DateUtils.DAY_IN_MILLIS / specs.width);
				canvas.save();
				canvas.translate(offset, 0);
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				// Simple ambient mode skips the daylight fill.
				if (!specs.ambient || !specs.simpleAmbient) {
					if (!specs.isCompassEnabled()) {
						// In the time layout the fill is closed along the axis.
						fillPath.lineTo(sunPt.x, specs.centerY);
						fillPath.lineTo(darkPt.x, specs.centerY);
					}
					fillPath.close();
					paint.setColor(color);
					canvas.drawPath(fillPath, paint);
					Paint maskPaint = new Paint();
					maskPaint.setStyle(Paint.Style.FILL);
					maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					// SRC_IN keeps only pixels already drawn and paints them in maskPaint's
					// default opaque black. The part of the fill below the axis is thereby
					// darkened.
					canvas.drawRect(0,specs.centerY,canvas.getWidth(),canvas.getHeight(),maskPaint);
				}
				orbitPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.SRC_OVER));
				if (specs.showMoonPath && !moonPath.isEmpty()) {
					orbitPaint.setColor(specs.ambient || !specs.showMoon ? 0x66ffffff : 0xaaffffff);
					orbitPaint.setStrokeWidth(1.5f*density);
					canvas.drawPath(moonPath, orbitPaint);
				}
				// Sun glow: below -12° (−π/15) three strokes at alpha 0x20 (3×, 2× and 1× width);
				// between -12° and -6° two strokes at 0x30; above -6° one stroke at 0x60. A thin
				// opaque line is always drawn last, in ambient mode too.
				if (!path.isEmpty()) {
					orbitPaint.setColor(primaryColor);
					if (!specs.ambient) {
						if (specs.sunAltitude < -Math.PI/15f) {
							orbitPaint.setAlpha(0x20);
							orbitPaint.setStrokeWidth(smallStrokeWidth*3);
							canvas.drawPath(path, orbitPaint);
						} else {
							orbitPaint.setAlpha(0x30);
						}
						if (specs.sunAltitude < -Math.PI/30f) {
							orbitPaint.setStrokeWidth(smallStrokeWidth*2);
							canvas.drawPath(path, orbitPaint);
						} else {
							orbitPaint.setAlpha(0x60);
						}
						orbitPaint.setStrokeWidth(smallStrokeWidth);
						canvas.drawPath(path, orbitPaint);
					}
					orbitPaint.setAlpha(0xff);
					orbitPaint.setStrokeWidth(density);
					canvas.drawPath(path, orbitPaint);
				}
				if (specs.showBackground && !specs.ambient) {
					paint.setColor(0xff102033);
					// DST_OVER paints only behind existing pixels, inset vertically by rotation.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
					canvas.drawRect(0,rotation,canvas.getWidth(),canvas.getHeight()-rotation,paint);
				}
			}
			// restoreToCount(1) below undoes this save and the earlier offset save together,
			// whichever ran.
			canvas.save();
			// move origin to midpoint for numbers
			canvas.translate(0, specs.centerY);
			final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
					| Paint.SUBPIXEL_TEXT_FLAG);
			textPaint.setStrokeWidth(specs.displayMetrics.density);
			textPaint.setColor(specs.ambient? Color.LTGRAY : Color.WHITE);
			// draw horizontal axis
			canvas.drawLine(0, 0, canvas.getWidth(), 0, textPaint);
			if (!specs.ambient) {
				textPaint.setStrokeWidth(1);
				textPaint.setTextSize(detailThreshold);
				textPaint.setTextAlign(Align.CENTER);
				textPaint.setTypeface(typeface);
				if (specs.isCompassEnabled()) {
					// draw tick marks and labels
					for (int i = 0; i < segmentCount*16; i++) {
						float x = (i)*faceRadius*1.5f;
						float tickLength = detailThreshold/2;
						if (specs.showNumerals && (i % 4 == 0)) {
							final String label = labels[(i/4) % 8];
							tickLength *= 2;
							textPaint.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density / 2,
									specs.displayMetrics.density / 2, Color.BLACK);
							canvas.drawText(label,x,0+detailThreshold+tickLength,textPaint);
							textPaint.clearShadowLayer();
						} else if (specs.showNumerals && (i % 2 == 0)) {
							tickLength *= 1.5;
						}
						canvas.drawLine(x,-tickLength,x,tickLength,textPaint);
					}
				} else if (specs.isLargeFace()) {
					float tickLength = detailThreshold/2.5f;
					// One tick per hour at faceRadius spacing, 144 across the face, labeled every
					// 3 hours. 12-hour labels give i = 15 → "3" and i = 24 → "12"; 24-hour labels
					// give 15 → "15" and 24 → "0".
					for (int i = 0; i < segmentCount*24; i++) {
						float x = i*faceRadius;
						canvas.drawLine(x,-tickLength,x,tickLength,textPaint);
						if (specs.showNumerals && (i % 3 == 0)) {
							String label = specs.hourFormat == 12 ? i % 12 == 0
									? "12" : String.valueOf(i % 12) : String
									.valueOf(i % 24);
							textPaint.setShadowLayer(specs.displayMetrics.density, specs.displayMetrics.density / 2, specs.displayMetrics.density / 2, Color.BLACK);
							canvas.drawText(label,x,0+detailThreshold+tickLength,textPaint);
							textPaint.clearShadowLayer();
						}
					}
				}
			}
			canvas.restoreToCount(1);
			return face;
		}
	}

	@Override
	public float getHourHandAngle(int hour, float minute, int second) {
		// Always 0.
		return 0;
	}

	@Override
	public float toAngle(float x) {
		// Always 0 for any x.
		return 0;
	}
	
	@Override
	public void drawHourHand(final Canvas canvas, float rotation)
	{
		final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStrokeWidth(specs.displayMetrics.density);
		if (specs.isCompassEnabled()) {
        	// Compass mode draws a vertical line at centerX from just below the heading text to
        	// the bottom, moved inward by progress when the rim is shown.
        	float top = numeralBaseline + density;
        	float bottom = specs.height - density;
        	if (specs.showRim) {
        		top += progress;
        		bottom -= progress;
        	}
    		linePaint.setColor(0x80ffffff);
        	canvas.drawLine(specs.centerX, top, specs.centerX, bottom, linePaint);
		} else if (specs.getLocation() != null) {
			// draw day/night boundary indicator
			float altitudeY = 0;
			if (specs.showAltitude) {
				// Starts just below the time text, which is drawn at numeralBaseline - radius.
				altitudeY = numeralBaseline+density-specs.radius;
			}
			PointF sunPos = computePosition(new AstroCalc.SunPosition(specs.getTimeMillis(), specs.getLocation()), specs.getZone());
			// Markers are drawn at x = 0 with y measured from centerY, so positive y is below the
			// axis.
			sunPos.y -= specs.centerY;
			// The altitude line reaches at least the axis and extends down to a body that is below
			// it.
			float end = Math.max(0, sunPos.y);
			// draw sun
			if (!specs.ambient) {
				if (sunBitmap == null) {
					sunBitmap = BitmapFactory.decodeResource(resources,
							R.drawable.sun_icon, new FileOperations.DecodeOptions());
					sunBitmap.setDensity(canvas.getDensity());
				}
				float radius = sunBitmap.getWidth()/2F;
				// Scales the bitmap so its radius becomes 2 × tickRadius about the sun's center;
				// e.g. a 64-px bitmap with tickRadius 8 gives 16/32 = 0.5.
				float zoom = (tickRadius*2)/radius;
				linePaint.setFilterBitmap(true);
				canvas.save();
				canvas.scale(zoom, zoom, 0, sunPos.y);
				canvas.drawBitmap(sunBitmap,-radius,sunPos.y-radius,linePaint);
				canvas.restore();
			}
		    PointF moonPos=null;
			if (specs.showMoon) {
				moonPos = computePosition(new AstroCalc.MoonPosition(specs.getTimeMillis(), specs.getLocation()), specs.getZone());
				moonPos.y -= specs.centerY;
				end = Math.max(end, moonPos.y);
				if (debugConfig.enabled) Log.v("WaveGraphics", "moon y = "+moonPos.y);
			}
			if (specs.showAltitude) {
				linePaint.setColor(0x80ffffff);
				canvas.drawLine(0,(float)altitudeY,0,(float)end, linePaint);
				linePaint.setColor(Color.WHITE);
			}
			
			// draw moon
			if (specs.showMoon && !specs.ambient) {
				// moonPos is set here because this branch needs showMoon, which also computed it
				// above.
				updateMoonBitmap();
				moonBitmap.setDensity(canvas.getDensity());
				float radius = moonBitmap.getWidth()/2F;
				canvas.drawBitmap(moonBitmap,-radius,moonPos.y-radius,linePaint);
			}
		}
	}

	@Override
	public void drawLabels(Canvas canvas, final int hand)
	{
		if (specs.dateTime == null) {
			Log.w("WaveGraphics", "drawMarker called with null specs.dateTime");
			return;
		}
		if (specs.getLocation() == null) {
			Log.w("WaveGraphics", "drawMarker called with null location (specs.here)");
			return;
		}
		if (debugConfig.enabled)
			Log.d("WaveGraphics", "drawMarker "
					+ (hand == 0 ? "sun" : "moon"));
		Paint paint;
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (hand == 0) {
			PointF loc = computePosition(new AstroCalc.SunPosition(specs.getTimeMillis(), specs.getLocation()), specs.getZone());
			loc.x = (loc.x+specs.centerX) % canvas.getWidth();
			if (sunBitmap == null) {
				sunBitmap = BitmapFactory.decodeResource(resources,
						R.drawable.sun_icon, new FileOperations.DecodeOptions());
				sunBitmap.setDensity(canvas.getDensity());
			}
			float radius = sunBitmap.getWidth()/2F;
			float zoom = (tickRadius*2)/radius;
			canvas.save();
			canvas.scale(zoom, zoom, loc.x, loc.y);
			canvas.drawBitmap(sunBitmap,loc.x-radius,loc.y-radius,paint);
			canvas.restore();
		} else if (hand == 1) {
			PointF loc = computePosition(new AstroCalc.MoonPosition(specs.getTimeMillis(), specs.getLocation()), specs.getZone());
			loc.x = (loc.x+specs.centerX) % canvas.getWidth();
			updateMoonBitmap();
			moonBitmap.setDensity(canvas.getDensity());
			// Converts the moon's center to the bitmap's top-left corner.
			loc.x -= moonBitmap.getWidth()/2F;
			loc.y -= moonBitmap.getHeight()/2F;
			while (loc.x > canvas.getWidth()) {
				loc.x -= canvas.getWidth();
			}
			canvas.drawBitmap(moonBitmap, loc.x, loc.y, paint);
		}
	}

	@Override
	public void drawExtras(final Canvas canvas) {
	}
	
	@Override
	public void drawMinuteHand(final Canvas canvas, float rotation)
	{
		if (specs.isCompassEnabled()) {
			// Heading in whole degrees, truncated after normalizing with positiveDegrees.
			final String degrees = String.format(Locale.US,"%d",	(int) Utils.positiveDegrees(rotation));
			final float halfDigitWidth;
			// With a label, the last digit is centered over centerX and the small label sits to
			// its right; without one, the whole number is centered.
			if (!TextUtils.isEmpty(headingLabel)) {
				textPaint.setTextSize(numeralSize/3);
				textPaint.setTextAlign(Align.LEFT);
				canvas.drawText(headingLabel, specs.centerX+digitWidth/2+density*2,
						numeralBaseline, textPaint);
				textPaint.setTextSize(numeralSize);
				halfDigitWidth = digitWidth/2;
			} else {
				textPaint.setTextSize(numeralSize);
				halfDigitWidth = textPaint.measureText(degrees)/2;
			}
			// center the label on the x position
			textPaint.setTextAlign(Align.RIGHT);
			canvas.drawText(degrees, specs.centerX + halfDigitWidth,
					numeralBaseline, textPaint);
			textPaint.setTextAlign(Align.LEFT);
			canvas.drawText("\u00b0", specs.centerX + halfDigitWidth,
					numeralBaseline,textPaint);
		} else {
			// 24-hour text is used unless hourFormat is 12 or locale formatting is on with a
			// 12-hour system setting.
			if (specs.hourFormat != 12 && (!specs.localeFormat || DateFormat.is24HourFormat(context))) {
				String timeStr = twentyFourHourFormat.print(specs.dateTime);
				canvas.drawText(timeStr,
						hourHandLength, numeralBaseline - specs.radius, textPaint);
				if (debugConfig.enabled) Log.d("WaveGraphics", "drawMinuteHand: "
						+ timeStr + " @ " + hourHandLength);
			} else {
				String timeStr = spacedTimeFormat.print(specs.dateTime);
				textPaint.setTextSize(numeralSize);
				canvas.drawText(timeStr,
						hourHandLength, numeralBaseline - specs.radius, textPaint);
				if (debugConfig.enabled) Log.d("WaveGraphics", "drawMinuteHand: "
						+ timeStr + " @ " + hourHandLength);
				if (!specs.ambient) {
					String periodStr = amPmFormat.print(specs.dateTime);
					textPaint.setTextSize(numeralSize/2);
					// The am/pm marker is drawn at half size, 3dp left of the time's left edge.
					canvas.drawText(periodStr,
							-(hourHandLength+density*3), numeralBaseline - specs.radius, textPaint);
				}
			}
		}
	}

	/**
	 * text must be non-null because length() is read first. Text size is 1.2, 1.1 or 1.0 ×
	 * detailThreshold for under 16, under 32, or longer text, then × 0.9 when not compact. The
	 * icon is 3× the text size for empty text, else 2×. For example, detailThreshold 10 and 20
	 * characters, not compact: 11 → 9.9, icon 19.8.
	 */
	public Metrics measureExtraText(CharSequence text) {
		Metrics metrics = new Metrics();
		if (text.length() < 16) {
			metrics.textSize = detailThreshold * 1.2f;
		} else if (text.length() < 32) {
			metrics.textSize = detailThreshold * 1.1f;
		} else {
			metrics.textSize = detailThreshold;
		}
		if (!specs.compact) {
			// vertical label and height need to be inset below face
			metrics.textSize *= .9f;
		}
		if (TextUtils.isEmpty(text)) {
			metrics.iconSize = metrics.textSize * 3.0f;
		} else {
			metrics.iconSize = metrics.textSize * 2.0f;
		}
		return metrics;
	}

	@Override
	public Point getOffset() {
		Point pt = super.getOffset();
		// The time layout scrolls by hours since dayStart at faceRadius per hour, plus radius -
		// xOffset; e.g. 6 h with faceRadius 10 adds 60 px before that constant.
		if (!specs.isCompassEnabled()) {
			pt.x += (specs.getTimeMillis()-specs.dayStart)
				/(float)DateUtils.HOUR_IN_MILLIS*faceRadius+specs.radius-xOffset;
		}
		return pt;
	}

	@Override
	public int getBackgroundColor() {
		// The same color as the background fill drawn by createFaceBitmap.
		return 0xff102033;
	}
}
