package com.garvatec.android.clock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.garvatec.android.res.ColorIds;
import com.garvatec.android.res.DimenIds;
import com.garvatec.android.res.StringIds;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.FileOperations;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.graphics.ShadowGraphics;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;

public abstract class BaseClockGraphics {

	public final FileOperations fileOps;

	public int drawOrder;
	public int size;
	public float rotation = 0;
	protected float faceRadius, minuteHandLength, hourHandLength, secondHandLength, tickRadius,
	detailThreshold;
	public float maxRadius, handRadius;
	public float progress = 0;
	protected final Context context;
	protected Resources resources;

	protected String []labels;
	protected int primaryColor, secondaryColor;
	protected Paint paint;

	public Path handPath = new Path();
	public Path facePath = new Path();
	/** The hands look alike at every time, so a hand drawn once may be turned instead (the watch face caches them) */
	public boolean staticHands = true;
	/** Where {@link #drawDial} last put the extra icon and its text laid out in a box: the watch face's complication tap area */
	protected RectF extraDataRect = new RectF(0, 0, 0, 0);


	private static final BaseApplication.LoggingConfig logFlags = BaseApplication.loggingConfig;

	BaseClockGraphics(Context context, ClockSpecs specs) {
		this.context = context.getApplicationContext();
		resources = this.context.getResources();
		fileOps = new FileOperations(this.context, null);
		this.specs = specs;
		labels = new String[] {
				this.resources.getString(StringIds.face_label_1),
				this.resources.getString(StringIds.face_label_2),
				this.resources.getString(StringIds.face_label_3),
				this.resources.getString(StringIds.face_label_4),
				this.resources.getString(StringIds.face_label_5),
				this.resources.getString(StringIds.face_label_6),
				this.resources.getString(StringIds.face_label_7),
				this.resources.getString(StringIds.face_label_8),
		};
		primaryColor = this.resources.getColor(ColorIds.primary);
		secondaryColor = this.resources.getColor(ColorIds.secondary);
		maxRadius = Math.min(specs.radius*.875f, specs.height-specs.centerY);

		// Anti-aliased paint with bitmap filtering
		paint = new Paint (Paint.ANTI_ALIAS_FLAG);
		paint.setColor(this.resources.getColor(ColorIds.stroke));
		paint.setStrokeWidth(this.resources.getDimension(DimenIds.stroke_width));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setFilterBitmap(true);
		size = specs.width;
	}

	/** Size of the extra text and of the square that holds the extra icon */
	public static class Metrics {
		public float textSize;
		public float iconSize;
	}

	protected ClockSpecs specs;

	/**
	 * Update the paths based on current settings
	 * @param radius cf specs.radius
	 */
	public abstract void updatePaths(float radius);

	/**
	 * Create and draw the clock face and any unchanging hand/time graphics (but not the hands themselves)
	 * @return Bitmap containing complete background art, OR null if not cached and called on the main thread
	 */
	@SuppressLint("WrongThread")
	public Bitmap createFace() {
		// Only the thread name is checked; on the main thread the face comes from the cache alone,
		// so the result can be null there.
		boolean mainThread = "main".equals(Thread.currentThread().getName());
		return drawFace(mainThread, true);
	}

	public Bitmap drawFace(boolean cacheOnly, boolean fresh) {
		try {
			if (specs.dateTime == null && !specs.isStaticFace()) throw new IllegalStateException("drawFace called with null time (specs.dateTime)");
			// Any time within the first day after the epoch (up to 86,400,000 ms) counts as unset.
			if (specs.getTimeMillis() <= 24*60*60*1000) throw new IllegalStateException("drawFace called with time == 0");
		} catch (IllegalStateException e) {
			// Debug builds crash on bad state; release builds log it and return a blank
			// transparent bitmap of the full spec size instead.
			if (BaseApplication.DEBUG) throw e;
			Log.e("BaseClockGraphics", "drawFace crashed during validation", e);
			return Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
		}
		if (logFlags.enabled) {
			if (specs.getLocation() != null) {
				Log.v("BaseClockGraphics", "drawFace Here: " + specs.getLocation().getLatitude() + ", " + specs.getLocation().getLongitude());
			}
			Log.v("BaseClockGraphics", "drawFace Now: " + specs.dateTime);
		}
		String key = specs.getCacheKey();
		// cachedKey is set to the cache path before reading, so it names the file even when
		// nothing is read.
		String file = (String) (cachedKey = fileOps.getCachePath(key));
		Bitmap cachedFace = cacheEnabled && !TextUtils.isEmpty(file) ?
				fileOps.readBitmap(cachedKey, false, null) : null;

				if (cachedFace != null) {
					return cachedFace;
				}
				// With cacheOnly set, a cache miss returns null without drawing anything.
				if (cacheOnly) {
					return null;
				}
				if (logFlags.enabled) Log.d("BaseClockGraphics", "drawFace: "+key);
				// Specs are refreshed only on the drawing path, never when the cached face is
				// returned.
				specs.refresh();
				Bitmap face = cachedFace = createFaceBitmap();
				if (!BitmapUtility.isValid(cachedFace)) {
					// An invalid bitmap clears cachedKey, but it is still returned to the caller.
					cachedKey = "";
				} else {
					// Extras are drawn onto the same bitmap before it is written, so the cached
					// file includes them only when fresh was set.
					if (fresh && specs.showNumerals && isDetailed()) drawExtras(new Canvas(cachedFace));
					ClockSpecs.prepareCache(fileOps);
					// cachedKey takes whatever the write returns, not the path read earlier.
					cachedKey = fileOps.writeBitmap(key, face);
				}
				return face;
	}
	protected abstract Bitmap createFaceBitmap();
	public CharSequence cachedKey;

	/**
	 * Draw the fixed 24-hour labels, tick marks, and fixed hour labels
	 * @param canvas
	 * @param factor multiplier for label positions
	 * @see BaseClockGraphics#drawDial(Canvas)
	 */
	public abstract void drawLabels(Canvas canvas, int factor);

	/**
	 * Draw the frame/dial/decorations/"background" of the clock (practically everything except the hands themselves)
	 * @param canvas canvas to draw on, in bitmap coordinates (the face center is specs.centerX, specs.centerY)
	 */
	public abstract void drawDial(Canvas canvas);

	/**
	 * Draw additional details if they don't crowd out visible primary elements
	 * @param canvas canvas to draw on, in bitmap coordinates (the face center is specs.centerX, specs.centerY)
	 */
	public abstract void drawExtras(Canvas canvas);

	/**
	 * (Re)draw the hands
	 * @param canvas canvas to draw on, with origin on face center
	 * @param hoursOnDial normal is 12 or 24
	 */
	public void drawHands(Canvas canvas, Integer hoursOnDial) {
		DateTime dateTime = specs.dateTime;
		if (dateTime == null) {
			Log.w("BaseClockGraphics", "drawHands called with null specs.dateTime");
			return;
		}
		if (logFlags.enabled) Log.d("BaseClockGraphics","drawHands: "+dateTime);
		// A null hoursOnDial falls back to the dial setting in specs.
		float hourDeg = getHourAngle(dateTime, hoursOnDial == null ? specs.hourFormat : hoursOnDial);
		float minuteDeg = getMinuteHandAngle(dateTime);
		// Hand paths are built lazily from specs.radius the first time hands are drawn.
		if (handPath.isEmpty()) updatePaths(specs.radius);
		canvas.save();
		// The hand methods draw around the origin, so it is moved to the face center here and
		// restored afterwards.
		canvas.translate(specs.centerX, specs.centerY);
		// The hand drawn second lands on top: with drawOrder 0 the hour hand covers the minute
		// hand.
		if (drawOrder == 0) {
			if (specs.showMinuteHand) drawMinuteHand(canvas, minuteDeg);
			drawHourHand(canvas, hourDeg);
		} else {
			drawHourHand(canvas, hourDeg);
			if (specs.showMinuteHand) drawMinuteHand(canvas, minuteDeg);
		}
		canvas.restore();
	}

	public abstract void drawMinuteHand(Canvas canvas, float degrees);

	public abstract void drawHourHand(Canvas canvas, float degrees);

	public float getHourHandAngle(int wholeHours, float minutes, int hoursOnDial) {
		// Each hour is 360/hoursOnDial degrees. Example: 15:30 on a 24-hour dial gives 15.5 /
		// (24/360) = 232.5, minus 180 = 52.5. Only an inverted 24-hour dial skips the -180 offset.
		// Minutes arrive as whole minutes, so seconds are ignored.
		float degrees = (wholeHours + minutes/60)/(hoursOnDial/360f) + (!specs.inverted || hoursOnDial != 24 ? -180 : 0);
		if (logFlags.enabled) Log.v("BaseClockGraphics", "getHourHandAngle: "+degrees+" from "+wholeHours);
		return degrees;
	}

	public float getHourAngle(DateTime dateTime, int hoursOnDial) {
		return getHourHandAngle(dateTime.getHourOfDay(), dateTime.getMinuteOfHour(), hoursOnDial);
	}

	public float getMinuteHandAngle(DateTime dateTime) {
		return toAngle(dateTime.getMinuteOfHour());
	}

	public static final boolean cacheEnabled = true;

	public float toAngle(float progress) {
		// Dividing by 1/6 multiplies by 6, giving 6 degrees per minute. Example: minute 15 gives
		// 90 - 180 = -90.
		return progress / (1f / 6f) - 180;
	}

	protected void drawBitmapAt(Canvas canvas, Bitmap bitmap, PointF point, Paint paint) {
		// This sets filtering on the caller's paint, which stays set after the call.
		paint.setFilterBitmap(true);
		canvas.save();
		// On an inverted live face the bitmap is turned 180 degrees about its own anchor point.
		if (specs.inverted && !specs.isStaticFace()) {
			canvas.rotate(-180, point.x, point.y);
		}
		canvas.translate(point.x, point.y);
		// The negative half-size offsets center the bitmap on the point.
		canvas.drawBitmap(bitmap, bitmap.getWidth()/-2f, bitmap.getHeight()/-2f, paint);
		canvas.restore();
	}

	protected void drawBitmapAtCoords(Canvas c, Bitmap bitmap, ClockSpecs.FaceCoords coords, Paint paint) {
		drawBitmapAt(c, bitmap, new PointF(coords.getX(), coords.getY()), paint);
	}

	protected String formatTime(Context context, DateTime time) {
		return DateUtils.formatDateTime(context, time, 524314);
	}

	protected String getTimeText() {
		return specs.showDate ? formatTime(context, specs.dateTime) : specs.customText == null ? "" : specs.customText.toString();
	}

	protected Bitmap drawMoon(MoonPhase moon, Paint paint) {
		if (logFlags.enabled) Log.d("BaseClockGraphics", "drawMoon, fraction = "+moon.phase);
		// Draw the moon, its lit side turned as seen from the clock's place
		float radius = moon.getOrientation(context, specs.getLocation());
		// A translucent paint switches to a plain shadowed disc instead of the moon icon.
		Bitmap moonBmp = paint.getAlpha() < 0xff ? ShadowGraphics.drawSphericalShadow(null, tickRadius, ShadowGraphics.ShadowGradientType.NONE, ShadowGraphics.ShadowBitmapStyle.DISC, radius, moon.phase, 35) :
			moon.drawMoonIcon(tickRadius, paint, radius);
		return moonBmp;
	}

	public Point getOffset() {
		return new Point();
	}

	/**
	 * Draw a background layer under the face, extending past the bounds.
	 * @param c Canvas to draw on from (0,0) to (size,size)
	 */
	public void drawBackground(Canvas c) {
		// Default does nothing
	}

	/**
	 * Draw an overlay layer over the face, extending past the bounds.
	 * @param c Canvas to draw on from (0,0) to (size,size)
	 * @param progress a value from 0 to 1 indicating the degree to which the overlay effect is completed
	 */
	public void drawOverlay(Canvas c, float progress) {
		// Default does nothing
	}

	/**
	 * @return background color
	 */
	public int getBackgroundColor() { return Color.BLACK; }

	public boolean hasVisibleText() {
		if (BitmapUtility.isValid(specs.extraIcon)) return true;
		return isDetailed() && (specs.showDate || !TextUtils.isEmpty(specs.customText));
	}

	public boolean isDetailed() {
		// Extras and time text count only at a detail threshold of 8 or more.
		return detailThreshold >= 8;
	}

	/** Whether a tap at (x, y) falls on the extra icon or text */
	public boolean isComplicationTap(int x, int y) {
		return extraDataRect.contains(x, y);
	}

	/** How many characters of extra text fit on one line beside the icon: digits of detail size across 60% of the width, where the labels wrap */
	public int getComplicationMaxChars() {
		Paint textPaint = new Paint();
		textPaint.setTextSize(detailThreshold);
		return Math.max(1, (int) (specs.width * 0.6f / textPaint.measureText("0")));
	}

	/** Where the system's status icons go: the top, unless the extra icon and text sit in the top half */
	public int getStatusGravity() {
		return Gravity.CENTER_HORIZONTAL | (!extraDataRect.isEmpty() && extraDataRect.centerY() < specs.centerY ? Gravity.BOTTOM : Gravity.TOP);
	}

	/** Draws a second hand from the face center out to length: at the whole second, or further on when it sweeps. */
	public void drawSecondHand(float seconds, Canvas canvas, float length) {
		if (!specs.isTicking()) seconds += System.currentTimeMillis() % 1000 / 1000f;
		double radians = Math.toRadians(seconds * 6);
		Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		handPaint.setColor(primaryColor);
		handPaint.setStrokeWidth(Math.max(1, specs.radius / 100));
		canvas.drawLine(specs.centerX, specs.centerY, specs.centerX + (float) Math.sin(radians) * length,
				specs.centerY - (float) Math.cos(radians) * length, handPaint);
	}

	/**
	 * The pixels the minute hand drawn at angle 0 around (0, 0) covers, and the pivot. Top and bottom
	 * are in the hand's frame, with y growing toward its tip: top is the largest y, bottom the smallest.
	 */
	public Rect getMinuteHandBounds() {
		return getHandBounds(false);
	}

	public Rect getHourHandBounds() {
		return getHandBounds(true);
	}

	private Rect getHandBounds(boolean hourHand) {
		// Drawn on a scratch bitmap with the pivot in the middle and the whole face around it
		int half = Math.max(specs.width, specs.height), side = 2 * half;
		Bitmap scratch = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scratch);
		canvas.translate(half, half);
		if (hourHand) drawHourHand(canvas, 0f); else drawMinuteHand(canvas, 0f);
		int[] pixels = new int[side * side];
		scratch.getPixels(pixels, 0, side, 0, 0, side, side);
		scratch.recycle();
		int left = half, right = half + 1, minY = half, maxY = half + 1;
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] >>> 24 == 0) continue;
			left = Math.min(left, i % side);
			right = Math.max(right, i % side + 1);
			minY = Math.min(minY, i / side);
			maxY = Math.max(maxY, i / side + 1);
		}
		return new Rect(left - half, maxY - half, right - half, minY - half);
	}
}
