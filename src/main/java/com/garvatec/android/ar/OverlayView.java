/*
 * Draws an augmented-reality overlay of the sky: a horizon line carrying a bearing ribbon, a
 * vertical line carrying an elevation ribbon, the sun's and moon's paths for the local day with
 * half-hour ticks, their current icons, pointer boxes for bodies off screen, optional readouts and
 * a small compass disk. updateCelestials fills the body positions and 49-sample tracks, onResume
 * reads the camera preference and loads the readout icons, and onDraw runs prepareDial,
 * drawSkyTracks, drawBodyMarkers and drawNeedle in that order. Sky points map to pixels through
 * the shared pixelsPerDegree scale, while the public azimuth, pitch, tilt and heading fields set
 * the view's orientation.
 */
package com.garvatec.android.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;

import dev.raltelio.chrono.SavedPlace;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utils;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.graphics.ShadowGraphics;

import org.joda.time.DateTime;

/**
 * Sky positions in sunPoint, moonPoint and both tracks hold x = azimuth and y = altitude in
 * degrees. The three paints are shared by every draw method, and each method sets the style,
 * color, alpha and xfermode it needs rather than restoring the previous ones.
 */
public class OverlayView extends View
{
	private Resources res;
	private float density;
	private float largeTextSize;
	private float smallTextSize;
	private float shadowRadius;
	private int fieldMargin;
	private int fieldPadding;
	private float cornerRadius;
	/**
	 * Half the gray_fab_size dimension, set in prepareDial; both the compass disk and arrowPath
	 * are sized from it.
	 */
	private int radius; // compass radius
	/**
	 * Vertical center of the compass disk, written by drawNeedle and read by drawBodyMarkers on
	 * the following frame to place the device readout under the disk.
	 */
	private float labelY;
	/**
	 * Set to 15 dp in prepareDial; whole-hour ticks span twice this length and half-hour ticks
	 * span it once.
	 */
	private float tickLength;
	/**
	 * Chosen in prepareDial from the system 24-hour setting and used by drawHourTick as the
	 * modulus for hour labels.
	 */
	private int clockHours; // 12 or 24 hour time

	private static final BaseApplication.LoggingConfig debugConfig = BaseApplication.loggingConfig;

	/**
	 * Readout box size, set in prepareDial from largeTextSize, fieldPadding and the measured width
	 * of a three-digit reading.
	 */
	private int boxWidth;
	private int boxHeight;
	private int iconSize; // Sun and Moon icons
	private String northLabel;
	private FileOperations fileOperations;
	/**
	 * Screen rotation in degrees, added to every rotation of the sky, the needle and the pointer
	 * arrows.
	 */
	public int heading;
	
	/**
	 * Volatile, so a write from any thread is seen by the next onDraw.
	 */
	public volatile float azimuth;
	public volatile float pitch;
	public volatile float tilt;

	// preferences
	private SharedPreferences preferences;
	private boolean cameraMode;

	// custom needle (compass)
	private Path arrowPath;
	/**
	 * Color of the sun's track, ticks, needle arrow, pointer and readout; the moon uses white
	 * throughout.
	 */
	private final int hourHandColor;

	// sun & moon position calculations
	private PointF sunPoint;
	private PointF moonPoint;
	private Bitmap sunBitmap;
	private Bitmap moonIcon;
	/**
	 * Index i is the position i/2 hours after local midnight, so 49 entries run through the next
	 * midnight; filled by updateCelestials.
	 */
	private PointF[] sunTrack = new PointF[49];
	private PointF[] moonTrack = new PointF[49];
	private Bitmap elevationIcon;
	private Bitmap azimuthIcon;

	// drawing objects
	private Bitmap dialBitmap;
	private Bitmap dialTextBitmap;
	private int ribbonHeight;
	/**
	 * Built in updateCelestials from the current moon phase; drawn at the moon's screen point by
	 * drawSkyTracks.
	 */
	private Bitmap moonBitmap;
	/**
	 * Reset before each use by the draw methods.
	 */
	private Path horizonPath = new Path();
	private Path verticalPath = new Path();
	private Path sunPath = new Path();
	private Path moonPath = new Path();
	private Path tickPath = new Path();
	/**
	 * Set in drawSkyTracks: moonScreen receives the sun's screen point and sunScreen the moon's,
	 * and drawBodyMarkers reads them with that same pairing.
	 */
	private PointF moonScreen;
	private PointF sunScreen;
	private Paint fillPaint;
	private Paint linePaint;
	private TextPaint textPaint;
	private View fullscreenView;

	/**
	 * Read by prepareDial only while pixelsPerDegree is 0 or 40; when present, the scale comes
	 * from the camera's view angles.
	 */
	public Camera.Parameters cameraParameters = null;

	/**
	 * Set from the canvas size in prepareDial when no camera parameters are present.
	 */
	int viewWidth = 0;
	int viewHeight = 0;
	/**
	 * Screen pixels per degree of sky, used for both axes; 0 until the first prepareDial.
	 */
	private float pixelsPerDegree = 0;
	
	public OverlayView(Context context, AttributeSet attr)
    {
    	this(context, attr, 0);
    }

	public OverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without this, a View with no background may skip onDraw.
		setWillNotDraw(false);

		density = context.getResources().getDisplayMetrics().density;
		res = getResources();
	    largeTextSize = res.getDimensionPixelSize(R.dimen.camera_large_text);
	    smallTextSize = res.getDimensionPixelSize(R.dimen.camera_small_text);
	    shadowRadius = res.getDimensionPixelSize(R.dimen.camera_shadow);
		fieldMargin = res.getDimensionPixelSize(R.dimen.camera_field_margin);
		fieldPadding = res.getDimensionPixelSize(R.dimen.camera_field_padding);
		cornerRadius = res.getDimensionPixelSize(R.dimen.camera_field_corner);
		northLabel = res.getString(R.string.north_abbrev);
		hourHandColor = res.getColor(R.color.clock_primary);
		
		fileOperations = new FileOperations(context, null);
		preferences = BaseApplication.getPreferences(context);
		sunBitmap = BitmapFactory.decodeResource(res, R.drawable.sun_icon);
		moonIcon = BitmapFactory.decodeResource(res, R.drawable.ic_moon_outline);

		fillPaint = new Paint();
		fillPaint.setColor(context.getResources().getColor(R.color.text_box_background));
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setFilterBitmap(true);
		linePaint.setColor(0xffA8D1FF);
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setSubpixelText(true);
		textPaint.setStrokeWidth(0);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.SANS_SERIF);
		textPaint.setTextSize(largeTextSize);
		invalidate(); // call onDraw() asap

	}

	private void drawNeedle(Canvas canvas, float az, float elev)
	{
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint.setTextSize(largeTextSize);
		linePaint.setColor(0xffA8D1FF);
		linePaint.setTextAlign(Paint.Align.LEFT);
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		canvas.save();

		// The disk sits one radius plus margin from the left edge; vertically it is that same
		// distance from the top, or centered on fullscreenView when onResume found one.
		float x = (float)(radius + fieldMargin);
		if (fullscreenView == null)
			labelY = x;
		else
			labelY = fullscreenView.getTop() + fullscreenView.getHeight() / 2f;

		canvas.translate(x, labelY);
		canvas.drawCircle(0, 0, radius, fillPaint);
		linePaint.setStrokeWidth(1);
		// Drawn before the rotation, so the label stays upright at the disk's center.
		canvas.drawText(northLabel, -linePaint.measureText(northLabel) / 2f, largeTextSize / 2f - 4, linePaint);
		// Everything after this turns with the device (az and elev are the view azimuth and tilt
		// from onDraw); the three short ticks mark left, bottom and top, and the +x direction
		// carries the blue arrow.
		canvas.rotate( 90 + heading - ( az + elev ));
		linePaint.setStrokeWidth( 2 * density );
		canvas.drawLine( -( radius - 1 ), 0, -( radius - 5 * density ), 0, linePaint );
		canvas.drawLine( 0, radius - 1, 0, radius - 5 * density, linePaint );
		canvas.drawLine( 0, -( radius - 1 ), 0, -( radius - 5 * density ), linePaint );

		linePaint.setStrokeWidth(0);
		canvas.drawPath(arrowPath, linePaint);
		linePaint.setStyle(Paint.Style.FILL);
		if (sunPoint != null) {
			linePaint.setColor(hourHandColor);
			// Each body arrow is turned from the blue arrow by the body's azimuth and then turned
			// back, so the next arrow again starts from the blue arrow's direction.
			canvas.rotate(sunPoint.x);
			canvas.drawPath(arrowPath, linePaint);
			canvas.rotate(-sunPoint.x);
		}
		if (moonPoint != null) {
			linePaint.setColor(0xffffffff);
			canvas.rotate(moonPoint.x);
			canvas.drawPath(arrowPath, linePaint);
			canvas.rotate(-moonPoint.x);
		}
		
		canvas.restore();
	}

	/**
	 * Draws a rounded box of two right-aligned whole-degree rows, each with a tinted icon at its
	 * left. The azimuth parameter prints on the top row beside elevationIcon and the elevation
	 * parameter on the second row beside azimuthIcon; callers pass a body's azimuth first, so its
	 * altitude lands on top. Gravity.RIGHT anchors the box fieldMargin from the right edge, any
	 * other value fieldMargin from the left. "%3d" pads to three characters, so 5 shows as two
	 * spaces then 5°.
	 */
	@SuppressLint({"DefaultLocale", "RtlHardcoded"})
	private void drawReadout(Canvas canvas, float elevation, float azimuth, int gravity, int top, int color)
	{
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setPathEffect(null);
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		textPaint.setTextSize(largeTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(color);
		textPaint.clearShadowLayer();

		int left = gravity == Gravity.RIGHT ? canvas.getWidth() - (boxWidth + fieldMargin) : fieldMargin;
		RectF rect = new RectF(left, top, left + boxWidth, top + boxHeight);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);

		canvas.drawText(String.format("%3d°", Math.round(azimuth)), rect.right - fieldPadding / 2f, top + largeTextSize, textPaint);
		canvas.drawText(String.format("%3d°", Math.round(elevation)), rect.right - fieldPadding / 2f, top + fieldPadding + largeTextSize * 2, textPaint);

		// SRC_IN writes the color into the icon bitmaps, keeping their shape and replacing their
		// color; these are the copies onResume makes in camera mode, the only mode that calls this
		// method.
		new Canvas(elevationIcon).drawColor(color, PorterDuff.Mode.SRC_IN);
		new Canvas(azimuthIcon).drawColor(color, PorterDuff.Mode.SRC_IN);

		int x = left + fieldPadding / 2;
		int y = top + fieldPadding / 2;
		Rect bounds = new Rect(0, 0, elevationIcon.getWidth(), elevationIcon.getHeight());
		Rect rectIcon = new Rect(x, y, x + iconSize, y + iconSize);
		canvas.drawBitmap(elevationIcon, bounds, rectIcon, textPaint);
		// Moves the second icon down one text row plus padding, matching the second line of text.
		y += fieldPadding + largeTextSize;

		bounds = new Rect(0, 0, azimuthIcon.getWidth(), azimuthIcon.getHeight());
		rectIcon = new Rect(x, y, x + iconSize, y + iconSize);
		canvas.drawBitmap(azimuthIcon, bounds, rectIcon, linePaint);
	}

	/**
	 * Draws, inside one canvas rotation of 180 + heading - tilt about the view center, the horizon
	 * and vertical lines with their ribbons, both body tracks with hour ticks, and the two body
	 * icons. It also stores the bodies' screen points for drawBodyMarkers, so it must run before
	 * it. linePaint's path effect and both paints' alpha are reset at the end.
	 */
	private void drawSkyTracks(Canvas canvas,
							   float azimuth,
							   float pitch) {

		int apiLevel = Build.VERSION.SDK_INT;

		// Reduced modulo a full turn for the rotation below; drawBodyMarkers uses the unreduced
		// field, which gives the same angle.
		int heading = this.heading % 360;

		int skyAlpha = 72;
		fillPaint.setAlpha(skyAlpha);
		float lineWidth = 3f;
		fillPaint.setStrokeWidth(lineWidth);
		fillPaint.setStyle(Paint.Style.STROKE);
		linePaint.setAlpha(skyAlpha);
		linePaint.setStrokeWidth(2f);
		linePaint.setStyle(Paint.Style.STROKE);

		// draw compass
		float offset = (dialBitmap.getWidth() - viewWidth) / 2;
		int dialX = -(int)(offset + (pixelsPerDegree * (azimuth - 180)));

		linePaint.setColor(0xffA8D1FF);
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		canvas.save();
		canvas.rotate(180 + heading - tilt, viewWidth/2f, viewHeight/2f);
		// horizontal
		float y = viewHeight / 2f - pixelsPerDegree * pitch;
		horizonPath.reset();
		horizonPath.moveTo(-viewWidth, y);
		horizonPath.lineTo(viewWidth * 2, y);
		// Each line is stroked twice: a wider translucent fillPaint underlay, then the thinner
		// blue line.
		canvas.drawPath(horizonPath, fillPaint);
		canvas.drawPath(horizonPath, linePaint);
		canvas.drawBitmap(dialBitmap, dialX, y - ribbonHeight / 2f, linePaint);

		// vertical
		float x;
		if (azimuth < 90)
			x = viewWidth / 2f - pixelsPerDegree * azimuth;
		else if (azimuth < 270)
			x = viewWidth / 2f - pixelsPerDegree * (azimuth - 180);
		else
			x = viewWidth / 2f - pixelsPerDegree * (azimuth - 360);

		verticalPath.reset();
		verticalPath.moveTo(x, -viewHeight);
		verticalPath.lineTo(x, viewHeight * 2);
		canvas.drawPath(verticalPath, fillPaint);
		canvas.drawPath(verticalPath, linePaint);
		canvas.save();
		// A quarter turn about the two lines' crossing makes the text ribbon, drawn at the same
		// dialX, run along the vertical line.
		canvas.rotate(-90, x, y);
		canvas.drawBitmap(dialTextBitmap, dialX, y - ribbonHeight / 2f, linePaint);
		canvas.restore();

		// draw sky tracks
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		textPaint.setTextSize(smallTextSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setShadowLayer(shadowRadius, 0, 0, 0xff000000);

		// The first sample is compared with (0,0); if it lies more than a view width away, the
		// wrap branch only starts the still-empty path.
		PointF lastMoonLoc = new PointF(0,0);
		PointF lastSunLoc = new PointF(0,0);
		PointF moonLoc = null;
		PointF sunLoc = null;
		sunPath.reset();
		moonPath.reset();
		// A horizontal jump wider than the view between neighbouring samples marks a wrap of the
		// azimuth difference in toScreen; the piece so far is stroked and a new one starts, so no
		// segment crosses the whole screen.
		for (int i=0; i<49; i++) {
			if (moonTrack[i] != null) {
				moonLoc = toScreen(moonTrack[i], azimuth, pitch);
				if (Math.abs(lastMoonLoc.x - moonLoc.x) > viewWidth) {
					// draw the last section of the moon track
					if (!moonPath.isEmpty()) {
						fillPaint.setStrokeWidth(lineWidth * density);
						linePaint.setStrokeWidth(2f * density);
						linePaint.setColor(0xffffffff);
						canvas.drawPath(moonPath, fillPaint);
						canvas.drawPath(moonPath, linePaint);
					}

					moonPath.reset();
					moonPath.moveTo(moonLoc.x, moonLoc.y);
				} else if (moonPath.isEmpty()) {
					moonPath.moveTo(moonLoc.x, moonLoc.y);
				} else {
					moonPath.lineTo(moonLoc.x, moonLoc.y);
				}
				// Ticks follow the slope from the previous sample; at i == 1 that slope also
				// serves the midnight tick at sample 0, which has no predecessor. Samples sharing
				// an x give an infinite quotient, and atan turns that into a quarter turn.
				if (i > 0) {
					double angle = Math.atan((moonLoc.y - lastMoonLoc.y) / (moonLoc.x - lastMoonLoc.x));
					drawHourTick(canvas, moonLoc, i, angle, 0xffffffff);
					if (i == 1)
						drawHourTick(canvas, lastMoonLoc, 0, angle, 0xffffffff);
				}
				// Not updating at i = 48 leaves lastMoonLoc on sample 47, which the final-segment
				// redraw below pairs with moonLoc.
				if (i < 48)
					lastMoonLoc = moonLoc;
			}
			if (sunTrack[i] != null) {
				sunLoc = toScreen(sunTrack[i], azimuth, pitch);
				if (Math.abs(lastSunLoc.x - sunLoc.x) > viewWidth) {
					if (!sunPath.isEmpty()) {
						fillPaint.setStrokeWidth(3f * density);
						linePaint.setStrokeWidth(2f * density);
						linePaint.setColor(hourHandColor);
						canvas.drawPath(sunPath, fillPaint);
						canvas.drawPath(sunPath, linePaint);
					}
					sunPath.reset();
					sunPath.moveTo(sunLoc.x, sunLoc.y);
				} else if (sunPath.isEmpty()) {
					sunPath.moveTo(sunLoc.x, sunLoc.y);
				} else {
					sunPath.lineTo(sunLoc.x, sunLoc.y);
				}

				// Unlike the moon track, the sun's sample 0 gets no tick.
				if (i > 0)
					drawHourTick(canvas, sunLoc, i, Math.atan((sunLoc.y - lastSunLoc.y) / (sunLoc.x - lastSunLoc.x)), hourHandColor);
				if (i < 48)
					lastSunLoc = sunLoc;
			}
		}

		// The corner effect rounds the joints between half-hour vertices of the remaining pieces
		// into curves.
		fillPaint.setPathEffect(new CornerPathEffect(100 * density));
		fillPaint.setStrokeWidth(3f * density);
		linePaint.setPathEffect(new CornerPathEffect(100 * density));
		linePaint.setStrokeWidth(2f * density);

		if (!moonPath.isEmpty()) {
			linePaint.setColor(0xffffffff);
			canvas.drawPath(moonPath, fillPaint);
			canvas.drawPath(moonPath, linePaint);

			// draw last segment
			if (apiLevel < Build.VERSION_CODES.M && moonLoc != null) {
				linePaint.setPathEffect(null);
				moonPath.reset();
				moonPath.moveTo(lastMoonLoc.x, lastMoonLoc.y);
				moonPath.lineTo(moonLoc.x, moonLoc.y);
				canvas.drawPath(moonPath, linePaint);
			}

		}
		if (!sunPath.isEmpty()) {
			linePaint.setPathEffect(new CornerPathEffect(100 * density));
			linePaint.setColor(hourHandColor);
			canvas.drawPath(sunPath, fillPaint);
			canvas.drawPath(sunPath, linePaint);

			if (apiLevel < Build.VERSION_CODES.M && sunLoc != null) {
				linePaint.setPathEffect(null);
				sunPath.reset();
				sunPath.moveTo(lastSunLoc.x, lastSunLoc.y);
				sunPath.lineTo(sunLoc.x, sunLoc.y);
				canvas.drawPath(sunPath, linePaint);
			}

		}

		linePaint.setStyle(Paint.Style.FILL);
		// SRC replaces the pixels under each body icon instead of blending them with the tracks.
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		if (moonPoint != null) {
			sunScreen = toScreen(moonPoint, azimuth, pitch);
			float center = moonBitmap.getWidth() / 2f;
			canvas.drawBitmap(moonBitmap, sunScreen.x - center, sunScreen.y - center, linePaint);
		}
		if (sunPoint != null) {
			moonScreen = toScreen(sunPoint, azimuth, pitch);
			float center = sunBitmap.getWidth() / 2f;
			linePaint.setColor(hourHandColor);
			canvas.drawBitmap(sunBitmap, moonScreen.x - center, moonScreen.y - center, linePaint);
		}
		// Ends the rotated frame begun before the horizon was drawn.
		canvas.restore();
		linePaint.setPathEffect(null);
		linePaint.setAlpha(255);
		fillPaint.setAlpha(128);
	}

	/**
	 * In camera mode draws the device and body readouts; for each body whose screen point lies
	 * outside the canvas, draws a box with its icon and, below the icon, an arrow toward it. The
	 * sun's boxes start at the top and the moon's one box height plus a margin lower; in camera
	 * mode the pointer boxes sit left of the readouts.
	 */
	@SuppressLint("RtlHardcoded")
	private void drawBodyMarkers(Canvas canvas, float azimuth, float tilt, float elevation) {

		int left;

		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		if (cameraMode) {
			// labelY comes from drawNeedle, which runs after this method, so on the first frame it
			// is 0 and the device readout is skipped. The box shows the negated pitch on top and
			// the view azimuth below.
			if (labelY > 0)
				drawReadout(canvas, azimuth, -elevation, Gravity.LEFT, Math.round(labelY + radius + fieldPadding), 0xffA8D1FF);
			left = canvas.getWidth() - (boxWidth + iconSize + fieldPadding + fieldMargin * 2);
		} else {
			left = canvas.getWidth() - (iconSize + fieldPadding + fieldMargin);

			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setPathEffect(null);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		}

		if (sunPoint != null) {
			int y = fieldMargin;
			if (cameraMode)
				drawReadout(canvas, sunPoint.x, sunPoint.y, Gravity.RIGHT, y, hourHandColor);
			// moonScreen holds the sun's point here; a point exactly on an edge still counts as on
			// screen.
			if (moonScreen.x < 0 || moonScreen.x > canvas.getWidth() || moonScreen.y < 0 || moonScreen.y > canvas.getHeight()) {
				float center = iconSize / 2f;
				RectF rect = new RectF(left, y, left + iconSize + fieldPadding, y + boxHeight);
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);

				int x = left + fieldPadding / 2;
				y += fieldPadding / 2;
				Rect bounds = new Rect(0, 0, sunBitmap.getWidth(), sunBitmap.getHeight());
				Rect dest = new Rect(x, y, x + iconSize, y + iconSize);
				canvas.drawBitmap(sunBitmap, bounds, dest, linePaint);
				x -= fieldPadding / 2;
				// The pivot is centered under the icon, one icon plus padding lower, in the box's
				// second row; the triangle points along +x with its tip 2 dp short of the icon's
				// half width.
				float arrowX = x + center + fieldPadding / 2f;
				float arrowY = y + center + (iconSize + fieldPadding);
				float spacing = 2f;
				Path path = new Path();
				path.moveTo(arrowX + center - spacing * density, arrowY);
				path.lineTo(arrowX - .7f * center, arrowY - center / 2f);
				path.lineTo(arrowX - .7f * center, arrowY + center / 2f);
				path.close();
				linePaint.setStyle(Paint.Style.FILL_AND_STROKE );
				linePaint.setColor(hourHandColor);
				canvas.save();
				// atan2 gives the direction to the sun's point in drawSkyTracks' rotated frame;
				// heading - (tilt + 180) differs from that frame's 180 + heading - tilt by exactly
				// 360, so it applies the same turn. With heading and tilt 0, a point right of the
				// pivot gives -180, and the arrow points left, where that frame shows it.
				float angle = heading - (tilt + 180) + (float) Math.toDegrees(Math.atan2(moonScreen.y - arrowY, moonScreen.x - arrowX));
				canvas.rotate(angle, arrowX, arrowY);
				canvas.drawPath(path, linePaint);
				canvas.restore();
			}
		}
		if (moonPoint != null) {
			// Places the moon's boxes one box height plus a margin below the sun's.
			int y = 2*fieldMargin + boxHeight;
			if (cameraMode)
				drawReadout(canvas, moonPoint.x, moonPoint.y, Gravity.RIGHT, y, 0xffffffff);
			if (sunScreen.x < 0 || sunScreen.x > canvas.getWidth() || sunScreen.y < 0 || sunScreen.y > canvas.getHeight()) {
				float center = iconSize / 2f;
				RectF rect = new RectF(left, y, left + iconSize + fieldPadding, y + boxHeight);
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);

				int x = left + fieldPadding / 2;
				y += fieldPadding / 2;
				Rect bounds = new Rect(0, 0, moonIcon.getWidth(), moonIcon.getHeight());
				Rect dest = new Rect(x, y, x + iconSize, y + iconSize);
				canvas.drawBitmap(moonIcon, bounds, dest, linePaint);
				x -= fieldPadding / 2;
				float arrowX = x + center + fieldPadding / 2f;
				float arrowY = y + center + (iconSize + fieldPadding);
				float spacing = 2f;
				Path path = new Path();
				path.moveTo(arrowX + center - spacing * density, arrowY);
				path.lineTo(arrowX - .7f * center, arrowY - center / 2f);
				path.lineTo(arrowX - .7f * center, arrowY + center / 2f);
				path.close();
				linePaint.setStyle(Paint.Style.FILL_AND_STROKE );
				linePaint.setColor(0xffffffff);
				canvas.save();
				float angle = heading - (tilt + 180) + (float) Math.toDegrees(Math.atan2(sunScreen.y - arrowY, sunScreen.x - arrowX));
				canvas.rotate(angle, arrowX, arrowY);
				canvas.drawPath(path, linePaint);
				canvas.restore();
			}
		}
	}

	/**
	 * Draws one tick across a track at point, turned to angle in radians, with an hour label above
	 * whole-hour ticks; points more than a view width or height from the center are skipped. With
	 * clockHours 12, i = 30 gives 15 % 12 = 3 plus the pm string and i = 2 gives 1 plus am; with
	 * 24, i = 30 reads 15:00 and i = 48 reads 0:00.
	 */
	private void drawHourTick(Canvas canvas, PointF point, int i, double angle, int color) {

		if (Math.abs(point.x - viewWidth/2f) < viewWidth && Math.abs(point.y - viewHeight/2f) < viewHeight) {

			String hour = "";
			tickPath.reset();
			// Even indices are whole hours with long ticks and labels; odd ones are half-hour
			// marks with half-length ticks and no text.
			if (Utils.fractionalPart(i / 2f) == 0) {
				tickPath.moveTo(point.x, point.y - tickLength);
				tickPath.lineTo(point.x, point.y + tickLength);
				if (clockHours == 24)
					hour = i/2 % clockHours + ":00";
				else if (i == 0 || i == 48) // 12:00/00:00
					hour = res.getString(R.string.midnight);
				else if (i == 24)
					hour = res.getString(R.string.noon);
				else {
					hour = String.valueOf(i/2 % clockHours);
					if (i < 24)
						hour += res.getString(R.string.am);
					else
						hour += res.getString(R.string.pm);
				}
			} else {
				tickPath.moveTo(point.x, point.y - tickLength/2f);
				tickPath.lineTo(point.x, point.y + tickLength/2f);
			}

			fillPaint.setStrokeWidth(2f * density);
			linePaint.setStrokeWidth(1f * density);
			linePaint.setColor(color);
			textPaint.setColor(color);
			canvas.save();
			canvas.rotate((float)Math.toDegrees(angle), point.x, point.y);
			canvas.drawPath(tickPath, fillPaint);
			canvas.drawPath(tickPath, linePaint);
			canvas.drawText(hour, point.x, point.y - (tickLength + fieldMargin), textPaint);
			canvas.restore();
		}
	}

	/**
	 * Sets up the scale, box sizes, needle arrow and both ribbon bitmaps. It works only while
	 * pixelsPerDegree is 0 or 40; since 40 is also what it assigns without camera parameters, that
	 * case repeats the whole setup on each draw, while a camera-derived scale is computed once. It
	 * returns true on both paths.
	 */
	private boolean prepareDial(Canvas canvas) {

		if (pixelsPerDegree == 0 || pixelsPerDegree == 40) {
			if (cameraParameters == null) {
				pixelsPerDegree = 40;
				viewWidth = canvas.getWidth();
				viewHeight = canvas.getHeight();
			} else {
				// The larger of the two scales is kept. Example: a 1920 × 1080 canvas with view
				// angles 60 and 45 gives max(32, 24) = 32 pixels per degree.
				float width = Math.max(canvas.getHeight(), canvas.getWidth());
				float height = Math.min(canvas.getHeight(), canvas.getWidth());
				pixelsPerDegree = Math.max(width / cameraParameters.getHorizontalViewAngle(),
						height / cameraParameters.getVerticalViewAngle());
			}
			float w = textPaint.measureText(String.format("%3d°", 0));
			
			// The icon and each text row are largeTextSize high. Example: text 48 px, padding 16
			// and a 100-pixel reading give boxWidth 48 + 100 + 64 = 212 and boxHeight 2 × 64 =
			// 128.
			int height = iconSize = (int)largeTextSize;
			float width = iconSize + w + fieldPadding * 4;
			height += fieldPadding;
			boxWidth = (int)width;
			boxHeight = (int)(height * 2);

			clockHours = DateFormat.is24HourFormat(getContext()) ? 24 : 12;
			tickLength = density * 15;

			arrowPath = new Path();
			radius = res.getDimensionPixelSize(R.dimen.gray_fab_size) / 2;
			arrowPath.moveTo(radius - 1, 0);
			arrowPath.lineTo(radius - 9 * density, -3 * density);
			arrowPath.lineTo(radius - 9 * density, 3 * density);
			arrowPath.close();

			int elev = 70;
			int bearing = 5;
			// The factor 360 / (180 * 2) + 1 is 2, so each ribbon spans 720 degrees; at 40 pixels
			// per degree that is 28800 pixels wide, and 70 dp high.
			int bitmapWidth = (int)(360f * pixelsPerDegree * ((double)360/(180*2) + 1));
			ribbonHeight = (int)(elev * density);
			dialBitmap = Bitmap.createBitmap(bitmapWidth, ribbonHeight, Bitmap.Config.ARGB_8888);
			dialTextBitmap = Bitmap.createBitmap(bitmapWidth, ribbonHeight, Bitmap.Config.ARGB_8888);
			Canvas canBit = new Canvas(dialBitmap);
			Canvas canBit1 = new Canvas(dialTextBitmap);
			
			fillPaint.setStyle(Paint.Style.FILL);
			int y = (int)(15 * density);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setColor(0xffA8D1FF);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			textPaint.setColor(0xffA8D1FF);
			textPaint.setTextSize(smallTextSize);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setShadowLayer(shadowRadius, 0, 0, 0xff000000);

			// ticks and labels on both ribbons, covering two full turns
			Path path = new Path();
			String label = "";
			for (int i=0; i<=360*2; i+=bearing) {
				// Ribbon x = 0 is bearing 180, so bearing b lies (b + 180) mod 360 degrees along,
				// and each bearing appears at least twice across the two turns.
				int tick = (i + 180) % 360;
				float tickX = i*pixelsPerDegree;
				path.moveTo(tickX, y * 2 + 1);

				if (i % 15 == 0) {
					// long ticks
					path.lineTo(tickX, y * 2 + 15 * density);

					// bearing labels on the horizontal ribbon
					canBit.drawText(String.valueOf(tick) + "°", tickX, y * 2 + 35 * density, textPaint);

					// labels folded into -90..90 on the vertical ribbon
					if (tick < 90)
						label = String.valueOf(tick);
					else if (tick < 270)
						label = String.valueOf(tick - 180);
					else
						label = String.valueOf(tick - 360);
					// Example: tick 200 is labelled 20° and tick 300 -60°, the same fold the
					// vertical line's x uses in drawSkyTracks.
					canBit1.drawText(label + "°", tickX, y * 2 + 35 * density, textPaint);
				} else
					// short ticks
					path.lineTo(tickX, y * 2 + 10 * density);

				// path is never reset, so each pass strokes every tick added so far onto both
				// ribbons.
				canBit.drawPath(path, linePaint);
				canBit1.drawPath(path, linePaint);
				// Every multiple of 45 in i is also one in tick, so one of the eight cases always
				// sets label; compass points go only on the horizontal ribbon, above the ticks.
				if (i % 45 == 0) {
					switch (tick) {
					case 0:
						label = "N";
						break;
					case 45:
						label = "NE";
						break;
					case 90:
						label = "E";
						break;
					case 135:
						label = "SE";
						break;
					case 180:
						label = "S";
						break;
					case 225:
						label = "SW";
						break;
					case 270:
						label = "W";
						break;
					case 315:
						label = "NW";
						break;
					}
					canBit.drawText(label, tickX, y * 3 / 2f - 1, textPaint);
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Maps a sky point to pixels from the view's center: x by the normalized azimuth difference, y
	 * by altitude plus the elevation argument, both times pixelsPerDegree. Example: a 1080 × 1920
	 * view at 40 px per degree, view azimuth 180 and pitch 0 maps azimuth 190, altitude 10 to x =
	 * 540 + 400 = 940 and y = 960 - 400 = 560.
	 */
	private PointF toScreen(PointF point, float azimuth, float elevation) {

		float x = viewWidth /2f + (float) Utils.normalizeDegrees(point.x - azimuth) * pixelsPerDegree;
		float y = viewHeight /2f - (point.y + elevation) * pixelsPerDegree;
		return new PointF(x, y);
	}
	
	/** The body's place in the sky: x = azimuth, y = altitude, in degrees. */
	private PointF pointOf(AstroCalc.OrbitalPosition pos) {
		return new PointF((float) Math.toDegrees(pos.azimuth()), (float) Math.toDegrees(pos.altitude()));
	}

	/**
	 * Only a place whose isCoordinateOnly() is true gets positions; otherwise both points are
	 * cleared, which hides the body icons, needle arrows, readouts and pointers, while the track
	 * arrays keep their earlier contents.
	 */
	void updateCelestials(SavedPlace place) {
		if (place == null || !place.isCoordinateOnly()) {
			sunPoint = moonPoint = null; // no location set
			return;
		}

		Location loc = place.getLocation();
		// One instant drives the current positions, the moon phase and the choice of local day for
		// the tracks.
		long millis = ClockUtils.getOverrideTimeMillis();
		sunPoint = pointOf(new AstroCalc.SunPosition(millis, loc));
		moonPoint = pointOf(new AstroCalc.MoonPosition(millis, loc));

		int scaledSize = sunBitmap.getWidth() / 2;
		MoonPhase moonData = new MoonPhase(millis);
		// Below a 0.05 fraction the moon is a white ring; otherwise a phase icon turned for this
		// place, given a blurred black shadow.
		if (moonData.getFraction() < .05) {
			float margin = 2f;
			float lineWidth = margin * density;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(0xffffffff);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(lineWidth);
			p.setShadowLayer(shadowRadius, 0, 0, 0xff000000);
			int width = (int)(scaledSize + shadowRadius);
			moonBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
			Canvas canBit = new Canvas(moonBitmap);
			float center = width/2f;
			// Example: a 96-pixel sun icon, shadowRadius 6 and density 3 give width 48 + 6 = 54
			// and radius (54 - 12) / 2 = 21, leaving room for the stroke and shadow.
			float radius = (width - (lineWidth + shadowRadius)) / 2f;
			canBit.drawCircle(center, center, radius, p);
		} else {
			float angle = moonData.getOrientation(getContext(), loc);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			Bitmap temp = moonData.drawMoonIcon(scaledSize / 2f, paint, angle);
			moonBitmap = ShadowGraphics.createBlurredShadow(temp, shadowRadius, 0f, shadowRadius, 0xff000000);
		}

		// track positions at half-hour steps
		long t = new DateTime(millis, place.getTimeZone()).withTimeAtStartOfDay().getMillis();
		for (int i=0; i<49; i++) {
			AstroCalc.OrbitalPosition p = new AstroCalc.SunPosition(t, loc);
			sunTrack[i] = pointOf(p);
			p = new AstroCalc.MoonPosition(t, loc);
			moonTrack[i] = pointOf(p);
			t += 1800000L;
		}
	}

	void onPause()
	{
		if (debugConfig.enabled)
			Log.d("OverlayView", "onPause");
	}

	/**
	 * Must run before drawing in camera mode: it reads camera_az_el into cameraMode and loads the
	 * readout icons only when that is true. In layout mode 1 it casts the context to an Activity
	 * to find the fullscreen view the compass disk is centered on.
	 */
	void onResume()
	{
		if (debugConfig.enabled)
			Log.d("OverlayView", "onResume");
		if (GlobeActivity.getLayoutMode() == 1)
			fullscreenView = ((Activity)getContext()).findViewById(R.id.fullscreen);

		cameraMode = preferences.getBoolean("camera_az_el", false);
		if (cameraMode) {
			azimuthIcon = fileOperations.copyBitmap(BitmapFactory.decodeResource(res, R.drawable.ic_explore_white_48dp), true);
			elevationIcon = fileOperations.copyBitmap(BitmapFactory.decodeResource(res, R.drawable.ic_elevation_48dp), true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// All sizes scale by density, so a zero density stops drawing.
		if (density == 0)
			return;

		if (!prepareDial(canvas))
			return;

		// Clears to transparent with SRC so whatever lies beneath shows wherever nothing is drawn.
		canvas.drawColor(0, PorterDuff.Mode.SRC);
		canvas.save();

		// The order matters: drawSkyTracks stores the screen points drawBodyMarkers reads, and
		// drawNeedle sets the labelY drawBodyMarkers uses on the next frame.
		drawSkyTracks(canvas, azimuth, pitch);
		drawBodyMarkers(canvas, azimuth, tilt, pitch);
		drawNeedle(canvas, azimuth, tilt);
		canvas.restore();
	}

}
