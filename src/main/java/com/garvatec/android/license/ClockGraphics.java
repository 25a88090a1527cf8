/*
 * Renders a sun-and-moon clock face and its moving parts onto Android bitmaps and canvases, taking
 * time, location, geometry and the solar and lunar transits from one shared ClockSpecs. drawFace
 * builds the face in layers: black mask disc, rotated star field, day and twilight sky, noon sun,
 * moon path and moon, sunrise and sunset icons, bullets, numbers or compass letters, and rim. It
 * reuses a cached file through TerraFileOps when one loads and saves a new one after drawing.
 * drawHands and drawPointer draw onto a canvas the caller supplies. The specs.whileLoading
 * semaphore guards reads of the specs, and initMoon must run before the moon rise and set fields
 * are used; the drawing methods call it themselves.
 */
package com.garvatec.android.license;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;

/**
 * Each instance is bound to the ClockSpecs given to the constructor, and all geometry, time and
 * location come from it. The moon rise and set fields are the only moon state kept here between
 * calls.
 */
public class ClockGraphics {

    /**
     * Static, but assigned in the constructor from the runtime class name, so it is null until a
     * first instance exists.
     */
    private static String TAG;
    private static final boolean DOLOG = false;

    /**
     * When true, drawFace first tries to load a cached face bitmap under the current face file
     * name and returns it instead of redrawing.
     */
    public static final boolean CACHE_FACE = true;

    /**
     * Values for the which argument of drawPointer. It tests only for POINTER_SUN, so any other
     * value draws the moon.
     */
    public static final int POINTER_SUN = 0;
    public static final int POINTER_MOON = 1;

    /**
     * Altitudes passed to FaceCoords for rise and set searches, and compared with a body's
     * altitude in drawPointer to decide whether it is above the horizon.
     */
    public static final double SUN_RISE_SET_ALT = AstroCalc.ALT_LOWER_LIMB;
    public static final double MOON_RISE_SET_ALT = AstroCalc.ALT_MOON_USNO;

    /**
     * Sky colors: the radial shader in drawFace keeps DAY_SKY_COLOR out to 75 percent of the
     * radius and blends to DAY_SKY_COLOR_EDGE at the rim.
     */
    public static final int DAY_SKY_COLOR = Color.rgb(79, 164, 255);
    public static final int DAY_SKY_COLOR_EDGE = Color.rgb(159, 210, 225);
    public static final int SUN_RISE_SET_COLOR = Color.rgb(252, 218, 111);

    public static final int HOUR_HAND_COLOR = Color.rgb(252, 236, 131);
    private static final int MINUTE_HAND_COLOR = Color.rgb(235, 235, 235);
    private static final int HAND_BORDER_COLOR = Color.rgb(20, 20, 20);
    private static final int MOON_POINTER_COLOR = Color.rgb(172, 172, 172);
    private static final int NUMBER_SHADOW_COLOR = Color.argb(0x48, 0, 0, 0);

    /**
     * Translucent alpha for the moon and the pointer markers. drawMoon also treats this exact
     * value as the signal to draw the phase bitmap without a backing disc, so any other alpha
     * gives the opaque variant.
     */
    public static final int MOON_ALPHA = 0xE0;

    private static final float PI = (float) Math.PI;

    private ClockSpecs specs;
    private DisplayMetrics metrics;
    private Resources resources;
    /**
     * Public. After drawFace, foundName holds one of three things: the cached file name it found,
     * the name returned by saveBitmap, or an empty builder when nothing was saved.
     */
    public TerraFileOps fileOps;
    public StringBuilder foundName;

    /**
     * The constructor sets this to alpha 0 with SRC transfer mode. Anything it draws replaces
     * pixels with transparent ones, so it works as an eraser for moon masks, twilight cut-outs and
     * the area outside the face.
     */
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockGraphics(Context context, ClockSpecs specs) {
        // Resources, the file helper and the window service all come from the application context,
        // not from the context that was passed in.
        TAG = this.getClass().getSimpleName();
        this.specs = specs;
        context = context.getApplicationContext();
        resources = context.getResources();
        fileOps = new TerraFileOps(context);

        metrics = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowMgr.getDefaultDisplay().getMetrics(metrics);

        // Moon rise and set share the same radius on the face
        moonRiseCoords = Objects.requireNonNull(specs).new FaceCoords("rise",
            MOON_RISE_SET_ALT, specs.moonRiseSetRadius);
        // Objects.requireNonNull above throws at once if specs is null. Both coordinates are only
        // created here; initMoon later recomputes them and may replace them with new objects.
        moonSetCoords = specs.new FaceCoords("set", MOON_RISE_SET_ALT, specs.moonRiseSetRadius);

        // Prep moon path maskPaint
        maskPaint.setAlpha(0);
        maskPaint.setStrokeWidth(0);
        // SRC mode matters here. With the default SRC_OVER, an alpha-0 paint would leave the
        // destination unchanged instead of clearing it.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        maskPaint.setStyle(Paint.Style.FILL);

        // CW direction corresponds to hours/azimuth sequence
        compassAbbrevs[0] = resources.getString(R.string.north_abbrev);
        // Index i holds the abbreviation for i * 45 degrees clockwise from north. This matches the
        // label loop in drawFace, which places label i at i * 2π/8 radians.
        compassAbbrevs[1] = resources.getString(R.string.northeast_abbrev);
        compassAbbrevs[2] = resources.getString(R.string.east_abbrev);
        compassAbbrevs[3] = resources.getString(R.string.southeast_abbrev);
        compassAbbrevs[4] = resources.getString(R.string.south_abbrev);
        compassAbbrevs[5] = resources.getString(R.string.southwest_abbrev);
        compassAbbrevs[6] = resources.getString(R.string.west_abbrev);
        compassAbbrevs[7] = resources.getString(R.string.northwest_abbrev);
    }

    /**
     * Field initializers run before the constructor body wherever they appear in the source. So
     * this array exists, and these null defaults are applied, before the constructor fills them
     * in.
     */
    private String[] compassAbbrevs = new String[8];
    public ClockSpecs.FaceCoords moonRiseCoords = null;
    public ClockSpecs.FaceCoords moonSetCoords = null;

    // Find the moon's rise and set points relative to the current lunar transit
    public synchronized void initMoon() {
        // Rise and set are both searched from the transit's observer time. The shifts below move
        // the transit first and then search again from its new time.
        AstroCalc.MoonPosition transit = specs.getLunarTransit();
        Location location = specs.getLocation();

        moonRiseCoords.findTransition(AstroCalc.MoonPosition.class, transit.observerTime, false);
        moonSetCoords.findTransition(AstroCalc.MoonPosition.class, transit.observerTime, false);

        // If necessary, shift by one day to get transit (and rise and set) within range
        if (specs.type == 12) {
            // On a 12-hour face, if the moon set lands before faceStart, the whole
            // rise-transit-set cycle is found again one day (86,400,000 ms) later. If the rise
            // lands after faceEnd, it is found one day earlier. Only one shift is tried, so a
            // cycle still outside the window stays there.
            if (moonSetCoords.getTime() < specs.faceStart) {
                transit.findTransit(specs.faceStart + (24 * 60 * 60 * 1000), specs.faceEnd + (24 * 60 * 60 * 1000), location);
                moonRiseCoords.findTransition(AstroCalc.MoonPosition.class, transit.observerTime, false);
                moonSetCoords.findTransition(AstroCalc.MoonPosition.class, transit.observerTime, false);
            } else if (moonRiseCoords.getTime() > specs.faceEnd) {
                transit.findTransit(specs.faceStart - (24 * 60 * 60 * 1000), specs.faceEnd - (24 * 60 * 60 * 1000), location);
                moonRiseCoords.findTransition(AstroCalc.MoonPosition.class, transit.observerTime, false);
                moonSetCoords.findTransition(AstroCalc.MoonPosition.class, transit.observerTime, false);
            }
        } else {
            // On a 24-hour face, rise and set are adjusted independently. When a replacement is
            // kept, the field is pointed at a new FaceCoords rather than updated, so anyone
            // holding the old object keeps its earlier values.
            if (moonRiseCoords.getTime() < specs.faceStart) {
                // Rise is before the face starts; use the next day's rise if it falls within the face
                ClockSpecs.FaceCoords testCoords = specs.new FaceCoords("rise",
                    MOON_RISE_SET_ALT, specs.moonRiseSetRadius);
                testCoords.findTransition(AstroCalc.MoonPosition.class,
                    transit.observerTime + (24 * 60 * 60 * 1000), false);
                if (testCoords.getTime() < specs.faceEnd) {
                    moonRiseCoords = testCoords;
                }
            }
            if (moonSetCoords.getTime() > specs.faceEnd) {
                // Set is after the face ends; use the previous day's set if it falls within the face
                ClockSpecs.FaceCoords testCoords = specs.new FaceCoords("set",
                    MOON_RISE_SET_ALT, specs.moonRiseSetRadius);
                testCoords.findTransition(AstroCalc.MoonPosition.class,
                    transit.observerTime - (24 * 60 * 60 * 1000), false);
                if (testCoords.getTime() > specs.faceStart) {
                    moonSetCoords = testCoords;
                }
            }
        }
    }

    private float getMinuteHandAngle() {
        // Dividing by 60/360 multiplies the minute by 6 degrees. Subtracting 180 makes a hand
        // drawn along +y point up at minute 0. Example: minute 15 gives 90 - 180 = -90, which
        // points to the right.
        return (specs.getCalendar().get(Calendar.MINUTE) / (60.0f / 360.0f) - 180.0f);
    }

    private float getHourHandAngle() {
        // Degrees per hour are 360 / type: 30 on a 12-hour face and 15 on a 24-hour face. Example
        // at 06:30 on a 24-hour face: 6.5 * 15 - 180 = -82.5, and noonOnTop adds 180 to give 97.5,
        // so noon (180 - 180 + 180) points up instead of midnight. On a 12-hour face, HOUR_OF_DAY
        // 15 gives 270, the same direction as the -90 of 3 o'clock.
        float angle = (specs.getCalendar().get(Calendar.HOUR_OF_DAY)
                +specs.getCalendar().get(Calendar.MINUTE)/60f) / (specs.type / 360f) - 180.0f;
        if (specs.noonOnTop) {
            angle+=180f;
        }
        return angle;
    }

    /* Draw the clock hands */
    public void drawHands(Canvas canvas) {
        // Returns without drawing when no calendar is set. The semaphore below is held only while
        // the angles are read; an interrupt restores the flag and skips this frame.
        if (specs.getCalendar() == null) {
            Log.w(TAG, "drawHands called with null specs.getCalendar()");
            return;
        }

        float hourHandAngle, minuteHandAngle;
        try {
            specs.whileLoading.acquire();
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        try {
            hourHandAngle = getHourHandAngle();
            minuteHandAngle = getMinuteHandAngle();
        } finally {
            specs.whileLoading.release();
        }

        // Paints and paths are created fresh on each call, so nothing drawn here depends on an
        // earlier frame.
        final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handPaint.setStrokeWidth(0.5f);

        final Path minutePath = new Path();
        final Path hourPath = new Path();
        final Path handShadowPath = new Path();

        // Paint for the drop shadows of the hands
        final Paint handBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handBorderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        handBorderPaint.setStrokeWidth(1);

        // Hand sizes scale with outerRadius and have pixel minimums. At outerRadius 100 the minute
        // hand is 3 wide and 75 long. Without a minute hand, the hour hand grows to 70 percent of
        // the radius.
        final float handWidth = Math.max(1.5f, specs.outerRadius * 0.03f);
        final float length = specs.outerRadius * 0.75f;

        final float hourHandWidth;
        final float hourHandLength;
        if (specs.showMinuteHand) {
            hourHandWidth = Math.max(2.5f, specs.outerRadius * 0.05f);
            hourHandLength = specs.outerRadius * 0.5f;
        } else {
            hourHandWidth = Math.max(2.0f, specs.outerRadius * 0.04f);
            hourHandLength = specs.outerRadius * 0.7f;
        }

        // Hands are kites pointing along +y: a tail point behind the pivot, the widest part at the
        // pivot, and a taper to a 2-pixel tip one pixel past the length. The canvas rotation turns
        // +y toward the hand's angle.
        if (hourPath.isEmpty()) {
            hourPath.moveTo(0, -hourHandWidth);
            hourPath.lineTo(hourHandWidth, 0);
            hourPath.lineTo(1, hourHandLength);
            hourPath.lineTo(0, hourHandLength + 1);
            hourPath.lineTo(-1, hourHandLength);
            hourPath.lineTo(-hourHandWidth, 0);
            hourPath.close();
        }

        // The minute tail reaches twice handWidth behind the pivot, while the hour tail reaches
        // one hourHandWidth.
        if (specs.showMinuteHand && minutePath.isEmpty()) {
            minutePath.moveTo(0, -2 * handWidth);
            minutePath.lineTo(handWidth, 0);
            minutePath.lineTo(1, length);
            minutePath.lineTo(0, length + 1);
            minutePath.lineTo(-1, length);
            minutePath.lineTo(-handWidth, 0);
            minutePath.close();
        }

        // Drop shadows and the four-face shading appear only when outerRadius exceeds 50. Smaller
        // faces get a HAND_BORDER_COLOR outline instead, in the else branches below.
        if (specs.outerRadius > 50) {
            if (specs.showMinuteHand) {
                // Draw minute hand shadow.
                handBorderPaint.setColor(Color.argb(36, 0, 0, 0));
                // The minute shadow is offset 1.5 pixels down and right and is drawn first. The
                // hour shadow, darker at alpha 72 and offset 1 pixel, therefore lies on top of it.
                canvas.save();
                canvas.translate(specs.cX + 1.5f, specs.cY + 1.5f);
                canvas.rotate(minuteHandAngle);
                canvas.drawPath(minutePath, handBorderPaint);
                canvas.restore();
            }

            // Draw hour hand shadow.
            handBorderPaint.setColor(Color.argb(72, 0, 0, 0));
            canvas.save();
            canvas.translate(specs.cX + 1f, specs.cY + 1f);
            canvas.rotate(hourHandAngle);
            canvas.drawPath(hourPath, handBorderPaint);
            canvas.restore();
        }

        // Draw hour hand.
        canvas.save();
        // The shading triangles below are drawn while this translate and rotate are still active,
        // so they share the hand's frame. The restore after them ends it.
        canvas.translate(specs.cX, specs.cY);
        canvas.rotate(hourHandAngle);
        handPaint.setColor(HOUR_HAND_COLOR);
        handPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(hourPath, handPaint);

        // Shading of each side of a hand depends on its orientation
        final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadePaint.setStrokeWidth(0.5f);
        shadePaint.setColor(Color.BLACK);
        // Each face gets alpha 32 * (1 + sin(offset + handAngle)), which ranges from 0 to 64.
        // Example: an hour angle of -90 gives sin(0) = 0 for the first face (alpha 32) and
        // sin(90°) = 1 for the second (alpha 64).
        final int baseAlpha = 32;

        if (specs.outerRadius > 50) {
            // The four faces are the +x blade half, the -x blade half, the -x tail half and the +x
            // tail half, with phase offsets of 90, 180, 270 and 0 degrees. Faces whose offsets
            // differ by 180 get alphas that add up to 64.
            shadePaint.setAlpha((int) (baseAlpha * (1 + Math.sin(Math.toRadians(90 + hourHandAngle)))));
            handShadowPath.moveTo(0,0);
            handShadowPath.lineTo(hourHandWidth, 0);
            handShadowPath.lineTo(1, hourHandLength);
            handShadowPath.lineTo(0, hourHandLength + 1);
            handShadowPath.close();
            canvas.drawPath(handShadowPath, shadePaint);

            shadePaint.setAlpha((int) (baseAlpha * (1 + Math.sin(Math.toRadians(180 + hourHandAngle)))));
            handShadowPath.reset();
            handShadowPath.moveTo(0,0);
            handShadowPath.lineTo(0, hourHandLength + 1);
            handShadowPath.lineTo(-1, hourHandLength);
            handShadowPath.lineTo(-hourHandWidth, 0);
            handShadowPath.close();
            canvas.drawPath(handShadowPath, shadePaint);

            shadePaint.setAlpha((int) (baseAlpha * (1 + Math.sin(Math.toRadians(270 + hourHandAngle)))));
            handShadowPath.reset();
            handShadowPath.moveTo(0,0);
            handShadowPath.lineTo(-hourHandWidth, 0);
            handShadowPath.lineTo(0, -hourHandWidth);
            handShadowPath.close();
            canvas.drawPath(handShadowPath, shadePaint);

            shadePaint.setAlpha((int) (baseAlpha * (1 + Math.sin(Math.toRadians(hourHandAngle)))));
            handShadowPath.reset();
            handShadowPath.moveTo(0, 0);
            handShadowPath.lineTo(0, -hourHandWidth);
            handShadowPath.lineTo(hourHandWidth, 0);
            handShadowPath.close();
            canvas.drawPath(handShadowPath, shadePaint);
        } else {
            handPaint.setColor(HAND_BORDER_COLOR);
            handPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(hourPath, handPaint);
        }
        canvas.restore();

        // Draw minute hand.
        if (specs.showMinuteHand) {
            if (specs.outerRadius > 50) {
                canvas.save();
                // This second minute pass reuses handBorderPaint, still alpha-72 black from the
                // hour shadow, offset only 0.5 pixel. It darkens the edge just under the minute
                // fill drawn next.
                canvas.translate(specs.cX + 0.5f, specs.cY + 0.5f);
                canvas.rotate(minuteHandAngle);
                canvas.drawPath(minutePath, handBorderPaint);
                canvas.restore();
            }

            canvas.save();
            canvas.translate(specs.cX, specs.cY);
            canvas.rotate(minuteHandAngle);
            handPaint.setColor(MINUTE_HAND_COLOR);
            handPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(minutePath, handPaint);

            // Same four-face shading as the hour hand, using the minute hand's width, length, tail
            // and angle.
            if (specs.outerRadius > 50) {
                shadePaint.setAlpha((int) (baseAlpha * (1 + Math.sin(Math.toRadians(90 + minuteHandAngle)))));
                handShadowPath.reset();
                handShadowPath.moveTo(0, 0);
                handShadowPath.lineTo(handWidth, 0);
                handShadowPath.lineTo(1, length);
                handShadowPath.lineTo(0, length + 1);
                handShadowPath.close();
                canvas.drawPath(handShadowPath, shadePaint);

                shadePaint.setAlpha((int) (baseAlpha * (1 + Math.sin(Math.toRadians(180 + minuteHandAngle)))));
                handShadowPath.reset();
                handShadowPath.moveTo(0, 0);
                handShadowPath.lineTo(0, length + 1);
                handShadowPath.lineTo(-1, length);
                handShadowPath.lineTo(-handWidth, 0);
                handShadowPath.close();
                canvas.drawPath(handShadowPath, shadePaint);

                shadePaint.setAlpha((int) (baseAlpha * (1 + Math.sin(Math.toRadians(270 + minuteHandAngle)))));
                handShadowPath.reset();
                handShadowPath.moveTo(0, 0);
                handShadowPath.lineTo(-handWidth, 0);
                handShadowPath.lineTo(0, -2 * handWidth);
                handShadowPath.close();
                canvas.drawPath(handShadowPath, shadePaint);

                shadePaint.setAlpha((int) (baseAlpha * (1 + Math.sin(Math.toRadians(0 + minuteHandAngle)))));
                handShadowPath.reset();
                handShadowPath.moveTo(0, 0);
                handShadowPath.lineTo(0, -2 * handWidth);
                handShadowPath.lineTo(handWidth, 0);
                handShadowPath.close();
                canvas.drawPath(handShadowPath, shadePaint);
            } else {
                handPaint.setColor(HAND_BORDER_COLOR);
                handPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(minutePath, handPaint);
            }
            canvas.restore();
        }

    }

    // Draw the moon's path across the face
    private void drawMoonPath(Canvas canvas, ClockSpecs.FaceCoords moonCoords, float moonCenterRadius,
                              PorterDuff.Mode xferMode, boolean maskCoords) {
        // Check if necessary
        if (!specs.getCompassMode() && !specs.moonPath) {
            // Nothing is drawn unless compass mode or the moonPath option is on.
            return;
        }
        // Two more exits follow. The first is a set at or before faceStart together with a rise at
        // or after faceEnd. The second is an ordinary rise-before-set cycle that lies entirely
        // after faceEnd or entirely before faceStart.
        if (moonSetCoords.getTime() <= specs.faceStart && moonRiseCoords.getTime() >= specs.faceEnd) {
            return;
        }
        if (moonRiseCoords.getTime() < moonSetCoords.getTime()
                && (moonRiseCoords.getTime() > specs.faceEnd || moonSetCoords.getTime() < specs.faceStart)) {
            return;
        }

        // Prep the Paint
        final Paint moonpath = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The path stroke is alpha-96 light gray with the width from specs. SRC mode makes
        // overlapping parts of the path replace each other on the scratch bitmap instead of
        // building up.
        moonpath.setARGB(96, 221, 221, 221);
        moonpath.setStrokeWidth(specs.moonPathWidth);
        moonpath.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        moonpath.setStyle(Paint.Style.STROKE);
        // oval covers the whole bitmap and is used only for the wedge masks below.
        final RectF oval = new RectF(0, 0, specs.size, specs.size);
        // Switch to azimuth for compass mode
        if (specs.getCompassMode()) {
            // Compass mode overwrites the clock angles of the shared moonRiseCoords and
            // moonSetCoords with azimuths in degrees. Each azimuth is computed at that event's own
            // time and altitude.
            AstroCalc.MoonPosition moonPos = new AstroCalc.MoonPosition();
            Location where = specs.getLocation();
            moonPos.calculate(moonRiseCoords.getTime(), specs.getLocation());
            moonRiseCoords.setClockAngle((float) Math.toDegrees(moonPos.azimuth(moonRiseCoords.alt)));
            moonPos.calculate(moonSetCoords.getTime(), where);
            moonSetCoords.setClockAngle((float) Math.toDegrees(moonPos.azimuth(moonSetCoords.alt)));
        }
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(xferMode));
        // The path goes into a full-size scratch bitmap so parts of it can be erased with
        // maskPaint before it is composited onto canvas with the caller's xferMode. The bitmap is
        // recycled at the end of the method.
        Bitmap moonBitmap = Bitmap.createBitmap(specs.size, specs.size, Bitmap.Config.ARGB_8888);
        Canvas moonCanvas = new Canvas(moonBitmap);

        // Check for simple circle first
        if (moonSetCoords.getTime() - moonRiseCoords.getTime() > (24 * 60 * 60 * 1000)) {
            // A gap of more than one day (86,400,000 ms) between rise and set makes the path a
            // full circle of moonCenterRadius around the face center.
            moonCanvas.drawCircle(specs.cX, specs.cY, moonCenterRadius, moonpath);
            canvas.drawBitmap(moonBitmap, 0, 0, paint);
        } else {
            // Java binds && tighter than ||. So the single-arc branch runs in either of two cases.
            // One is when the moon point, at least one of rise or set, and a rise-to-set angle gap
            // under 360 all hold. The other is when the set angle is below 210 and the rise angle
            // above -30, whatever is visible.
            if (moonCoords.isVisible() && (moonRiseCoords.isVisible() || moonSetCoords.isVisible())
                    && Math.abs(moonSetCoords.getClockAngle() - moonRiseCoords.getClockAngle()) < 360
                    || moonSetCoords.getClockAngle() < 210 && moonRiseCoords.getClockAngle() > -30) {
                // The center returned by findArc, with its distance to moonCoords as radius,
                // defines the circle. A null result falls back to a straight segment from rise to
                // set.
                ClockSpecs.FaceCoords centerCoords = specs.findArc(moonRiseCoords, moonSetCoords, moonCoords);
                if (centerCoords == null) {
                    // No arc center found, so straight line
                    moonCanvas.drawLine(moonRiseCoords.getX(), moonRiseCoords.getY(),
                            moonSetCoords.getX(), moonSetCoords.getY(), moonpath);
                } else {
                    float radius = (float) Math.hypot(
                        centerCoords.getX() - moonCoords.getX(), centerCoords.getY() - moonCoords.getY());
                    moonCanvas.drawCircle(centerCoords.getX(), centerCoords.getY(), radius, moonpath);
                }
                // Mask out the parts of the path outside the face's time range
                if (!specs.getCompassMode()) {
                    // Wedges drawn with useCenter true and the eraser paint clear the path outside
                    // the face's time range. Canvas angle is clock angle minus 90, because canvas
                    // 0 degrees is at three o'clock. Example: a normalized rise angle of 300
                    // erases from 210 through 268 degrees.
                    if (moonRiseCoords.getTime() < specs.faceStart) {
                        float startAngle = (float) Utility.normalizeDegrees(moonRiseCoords.getClockAngle()) - 90;
                        float sweepAngle = 268 - startAngle;
                        moonCanvas.drawArc(oval, startAngle, sweepAngle, true, maskPaint);
                    }
                    // The set mask starts at 268 and sweeps clockwise by the normalized set angle.
                    // Example: a set angle of 40 clears 268 through 308 degrees.
                    if (moonSetCoords.getTime() > specs.faceEnd) {
                        float startAngle = 268;
                        float sweepAngle = (float) Utility.normalizeDegrees(moonSetCoords.getClockAngle());
                        moonCanvas.drawArc(oval, startAngle, sweepAngle, true, maskPaint);
                    }
                }
                if (maskCoords) {
                    // Moon may be floating on path line; mask it
                    maskMoon(moonCanvas, moonCoords, maskPaint);
                }
                canvas.drawBitmap(moonBitmap, 0, 0, paint);
            } else {
                // Draw separate arcs from rise to transit, and from transit to set
                initMoon();
                // This fallback draws two separate arcs that meet at the moon point, after
                // initMoon has refreshed rise and set. The rise-side arc is drawn only when the
                // transit comes after faceStart.
                if (specs.getLunarTransit().observerTime > specs.faceStart) {
                    float center_x, center_y, radius, startAngle, endAngle;
                    if (!moonRiseCoords.isVisible()) {
                        // Rise not on the face: follow the moon's circle around the center
                        center_x = specs.cX;
                        center_y = specs.cY;
                        radius = moonCenterRadius;
                        startAngle = moonCoords.getClockAngle() - 90;
                        endAngle = -90;
                    } else {
                        // radius is the rise-to-moon distance and theta the direction from rise to
                        // moon. The center is placed radius away from rise, 60 degrees off that
                        // direction, which makes rise, moon and center an equilateral triangle.
                        // The center is therefore equally far from both points, and startAngle is
                        // the direction from the center to the moon.
                        radius = (float) Math.hypot(moonCoords.getY() - moonRiseCoords.getY(), moonCoords.getX() - moonRiseCoords.getX());
                        float theta = (float) Math.atan2(moonCoords.getY() - moonRiseCoords.getY(), moonCoords.getX() - moonRiseCoords.getX());
                        // 1.0471976 radians = 60 degrees
                        if (moonCoords.getClockAngle() - moonRiseCoords.getClockAngle() < 30) {
                            center_x = moonRiseCoords.getX() + FloatMath.cos(1.0471976F - theta) * radius;
                            center_y = moonRiseCoords.getY() - FloatMath.sin(1.0471976F - theta) * radius;
                            startAngle = 180 + (float) Math.toDegrees(Math.atan2(
                                center_y - moonCoords.getY(), center_x - moonCoords.getX()));
                            endAngle = startAngle + 180;
                        }
                        else if (moonCoords.getClockAngle() - moonRiseCoords.getClockAngle() < 120) {
                            // For a gap of 30 to 120 degrees, the equilateral center is built from
                            // the moon end instead, at theta + 120 degrees. The 180-degree sweep
                            // then ends at the moon rather than starting there.
                            center_x = moonCoords.getX() - FloatMath.cos(1.0471976F - theta) * radius;
                            center_y = moonCoords.getY() + FloatMath.sin(1.0471976F - theta) * radius;
                            endAngle = 180 + (float) Math.toDegrees(Math.atan2(
                                center_y - moonCoords.getY(), center_x - moonCoords.getX()));
                            startAngle = endAngle - 180;
                        } else {
                            // For gaps of 120 or more, the equilateral center is only a helper. It
                            // lies on the perpendicular bisector of the moon-rise chord, so the
                            // line from it to the chord midpoint is that bisector. The two point
                            // pairs given to intersectLines are the radial line from the face
                            // center through inlineCenter and that bisector, and their crossing is
                            // equidistant from moon and rise.
                            if (moonCoords.getX() < moonRiseCoords.getX()) {
                                theta = (float) (theta + Math.PI);
                                center_x = moonCoords.getX() + FloatMath.cos(1.0471976F - theta) * radius;
                                center_y = moonCoords.getY() - FloatMath.sin(1.0471976F - theta) * radius;
                            } else {
                                center_x = moonCoords.getX() - FloatMath.cos(1.0471976F - theta) * radius;
                                center_y = moonCoords.getY() + FloatMath.sin(1.0471976F - theta) * radius;
                            }
                            // Find the arc center via intersection with the line through the face center
                            ClockSpecs.FaceCoords inlineCenter;
                            if (moonCoords.getClockAngle() - moonRiseCoords.getClockAngle() > 180) {
                                inlineCenter = moonRiseCoords;
                            } else {
                                inlineCenter = moonCoords;
                            }
                            ClockSpecs.FaceCoords moonCenterRise = specs.intersectLines(
                                    specs.cX, specs.cY, inlineCenter.getX(), inlineCenter.getY(), center_x, center_y,
                                    (moonCoords.getX() + moonRiseCoords.getX()) / 2, (moonCoords.getY() + moonRiseCoords.getY()) / 2);
                            center_x = moonCenterRise.getX();
                            center_y = moonCenterRise.getY();
                            radius = (float) Math.hypot(moonCoords.getY() - center_y, moonCoords.getX() - center_x);
                            startAngle = 180 + (float) Math.toDegrees(Math.atan2(
                                center_y - moonCoords.getY(), center_x - moonCoords.getX()));
                            endAngle = 180 + (float) Math.toDegrees(Math.atan2(
                                center_y - moonRiseCoords.getY(), center_x - moonRiseCoords.getX()));
                            // Forcing endAngle below startAngle makes the sweep negative, so
                            // drawArc runs counterclockwise from the moon back to the rise point.
                            if (endAngle > startAngle) {
                                endAngle -= 360;
                            }
                        }
                    }
                    // The bounds are the square around the chosen circle. useCenter false draws
                    // only the curve, not a wedge.
                    final RectF pathOval = new RectF(center_x - radius, center_y - radius,
                        center_x + radius, center_y + radius);
                    moonCanvas.drawArc(pathOval, startAngle, endAngle - startAngle, false, moonpath);
                    if (maskCoords) {
                        // Moon may be floating on path line; mask it
                        maskMoon(moonCanvas, moonCoords, maskPaint);
                    }
                    canvas.drawBitmap(moonBitmap, 0, 0, paint);
                }
                // Clears the scratch bitmap between the two halves. The rise half has already been
                // composited, and leaving it in place would draw it a second time along with the
                // set half. The set half is drawn only when the transit comes before faceEnd.
                moonCanvas.drawRect(0, 0, specs.size, specs.size, maskPaint);
                if (specs.getLunarTransit().observerTime < specs.faceEnd) {
                    float center_x, center_y, radius, startAngle, endAngle;
                    // Same thing, for arc approach to moon-set
                    if (!moonSetCoords.isVisible()) {
                        // With no visible set, the arc follows the moon's circle around the face
                        // center up to canvas angle 270, the top.
                        center_x = specs.cX;
                        center_y = specs.cY;
                        radius = moonCenterRadius;
                        startAngle = moonCoords.getClockAngle() - 90;
                        endAngle = 270;
                    } else {
                        // This mirrors the rise side, with theta measured from set to moon and the
                        // 60-degree offset added instead of subtracted. In the wide-gap case,
                        // endAngle is raised above startAngle so this sweep runs clockwise.
                        radius = (float) Math.hypot(moonCoords.getY() - moonSetCoords.getY(), moonCoords.getX() - moonSetCoords.getX());
                        float theta = (float) Math.atan2(moonCoords.getY() - moonSetCoords.getY(), moonCoords.getX() - moonSetCoords.getX());
                        if (moonSetCoords.getClockAngle() - moonCoords.getClockAngle() < 30) {
                            center_x = moonSetCoords.getX() + FloatMath.cos(1.0471976F + theta) * radius;
                            center_y = moonSetCoords.getY() + FloatMath.sin(1.0471976F + theta) * radius;
                            endAngle = 180 + (float) Math.toDegrees(Math.atan2(
                                center_y - moonCoords.getY(), center_x - moonCoords.getX()));
                            startAngle = endAngle - 180;
                        } else if (moonSetCoords.getClockAngle() - moonCoords.getClockAngle() < 120) {
                            center_x = moonCoords.getX() - FloatMath.cos(1.0471976F + theta) * radius;
                            center_y = moonCoords.getY() - FloatMath.sin(1.0471976F + theta) * radius;
                            startAngle = 180 + (float) Math.toDegrees(Math.atan2(
                                center_y - moonCoords.getY(), center_x - moonCoords.getX()));
                            endAngle = startAngle + 180;
                        } else {
                            if (moonCoords.getX() > moonSetCoords.getX()) {
                                theta = (float) (theta - Math.PI);
                                center_x = moonCoords.getX() + FloatMath.cos(1.0471976F + theta) * radius;
                                center_y = moonCoords.getY() + FloatMath.sin(1.0471976F + theta) * radius;
                            } else {
                                center_x = moonSetCoords.getX() + FloatMath.cos(1.0471976F + theta) * radius;
                                center_y = moonSetCoords.getY() + FloatMath.sin(1.0471976F + theta) * radius;
                            }
                            ClockSpecs.FaceCoords inlineCenter;
                            if (moonSetCoords.getClockAngle() - moonCoords.getClockAngle() > 180) {
                                inlineCenter = moonSetCoords;
                            } else {
                                inlineCenter = moonCoords;
                            }
                            ClockSpecs.FaceCoords moonCenterSet = specs.intersectLines(specs.cX, specs.cY, inlineCenter.getX(),
                                inlineCenter.getY(), center_x, center_y, (moonCoords.getX() + moonSetCoords.getX()) / 2,
                                (moonCoords.getY() + moonSetCoords.getY()) / 2);
                            center_x = moonCenterSet.getX();
                            center_y = moonCenterSet.getY();
                            radius = (float) Math.hypot(moonCoords.getY() - center_y, moonCoords.getX() - center_x);
                            startAngle = 180 + (float) Math.toDegrees(Math.atan2(
                                center_y - moonCoords.getY(), center_x - moonCoords.getX()));
                            endAngle = 180 + (float) Math.toDegrees(Math.atan2(
                                center_y - moonSetCoords.getY(), center_x - moonSetCoords.getX()));
                            if (endAngle < startAngle) {
                                endAngle += 360;
                            }
                        }
                    }
                    RectF pathOval = new RectF(center_x - radius, center_y - radius,
                        center_x + radius, center_y + radius);
                    moonCanvas.drawArc(pathOval, startAngle, endAngle - startAngle, false, moonpath);
                    if (maskCoords) {
                        // Moon may be floating on path line; mask it
                        maskMoon(moonCanvas, moonCoords, maskPaint);
                    }
                    canvas.drawBitmap(moonBitmap, 0, 0, paint);
                }
            }
        }
        // Reached by every path that allocated the scratch bitmap, including when no arc branch
        // drew anything.
        moonBitmap.recycle();
    }

    public void drawPointer(Canvas canvas, int which) {

        if (specs.getCalendar() == null) {
            Log.w(TAG, "drawPointer called with null specs.getCalendar()");
            return;
        } else if (specs.getLocation() == null) {
            Log.w(TAG, "drawPointer called with null location (specs.here)");
            return;
        }

        // Acquiring and at once releasing whileLoading waits for any load in progress without
        // keeping the permit. An interrupt only restores the flag, and drawing continues.
        try {
            specs.whileLoading.acquire();
            specs.whileLoading.release();
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        float angle, iconAlt;
        boolean aboveHorizon;
        double rise_set_alt;

        AstroCalc.OrbitalPosition body;

        // The sun uses the sun rise/set altitude and the moon uses the moon threshold. Both bodies
        // are computed for specs.getTime() at the current location.
        if (which == POINTER_SUN) {
            body = new AstroCalc.SunPosition();
            rise_set_alt = SUN_RISE_SET_ALT;
        } else {
            body = new AstroCalc.MoonPosition();
            rise_set_alt = MOON_RISE_SET_ALT;
        }

        body.calculate(specs.getTime(), specs.getLocation());

        iconAlt = (float) body.altitude();
        // The azimuth is turned into degrees. It then serves both as the clock angle for ArcCoords
        // and as the canvas rotation of the marker.
        angle = (float) Math.toDegrees(body.azimuth(iconAlt));
        aboveHorizon = iconAlt > rise_set_alt;

        if (!aboveHorizon) {
            // Below the horizon: draw a pointer at the body's azimuth
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(specs.outerRadius * 0.005f);
            final Path pointerPath = new Path();
            // Only a body below its rise/set altitude gets this diamond marker. At outerRadius 100
            // it sits 85 pixels out, is 10 tall and reaches 12 pixels to each side. It is built
            // pointing along +y, hence the extra 180 degrees of rotation so that azimuth 0 puts it
            // at the top.
            final float length = 0.85f * specs.outerRadius;
            final float height = 0.10f * specs.outerRadius;
            final float width = height * 1.2f;

            if (pointerPath.isEmpty()) {
                pointerPath.moveTo(0, length);
                pointerPath.lineTo(width, length - height / 2);
                pointerPath.lineTo(0, length + height);
                pointerPath.lineTo(-width, length - height / 2);
                pointerPath.close();
            }

            canvas.save();
            canvas.translate(specs.cX, specs.cY);
            canvas.rotate(180 + angle);
            if (which == POINTER_SUN) {
                paint.setColor(HOUR_HAND_COLOR);
            } else {
                paint.setColor(MOON_POINTER_COLOR);
            }
            // Both the sun and moon fills use MOON_ALPHA. setAlpha after setColor overrides the
            // color's own alpha.
            paint.setAlpha(MOON_ALPHA);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pointerPath, paint);

            // Outline in black
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(pointerPath, paint);

            // After the marker, iconAlt is set to 0.35 radians, so a body below the horizon is
            // drawn inside the face; a negative altitude would put iconRadius past the edge. With
            // outerRadius 100 and sunRadius 10, iconRadius(0.35) is about 69.9.
            canvas.restore();

            // Place the icon at a fixed altitude
            iconAlt = 0.35f;
        }
        // pointerMask is used only at the very end, and its mode is replaced with DST_OUT before
        // that use.
        Paint pointerMask = new Paint();
        pointerMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        if (which == POINTER_SUN) {
            ClockSpecs.ArcCoords sunCoords = specs.new ArcCoords(angle, iconRadius(iconAlt));
            drawSun(canvas, sunCoords, PorterDuff.Mode.SRC_OVER);
        } else {
            // Moon drawing is skipped rather than waited for when the semaphore is busy. The try
            // is attached to the if, so the finally releases only a permit that tryAcquire
            // actually obtained.
            if (specs.whileLoading.tryAcquire()) try {
                initMoon();
                Calendar moonTime = Calendar.getInstance(specs.getCalendar().getTimeZone());
                moonTime.setTimeInMillis(specs.getLunarTransit().observerTime);
                AstroCalc.MoonPhase moonPhase = new AstroCalc.MoonPhase(null, moonTime, false);
                // moonCoords keeps the moon's current position. The angle and radius variables are
                // then reused for the transit position that the path runs through.
                float radius = iconRadius(iconAlt);
                ClockSpecs.ArcCoords moonCoords = specs.new ArcCoords(angle, radius);

                // Draw the path through the transit position
                iconAlt = (float) specs.getLunarTransit().altitude();
                angle = (float) Math.toDegrees(specs.getLunarTransit().azimuth(iconAlt));
                radius = iconRadius(iconAlt);
                ClockSpecs.ArcCoords moonTransitCoords = specs.new ArcCoords(angle, radius);
                // The path is drawn through the transit point with maskCoords false, so no hole is
                // cut around that point.
                drawMoonPath(canvas, moonTransitCoords, radius, PorterDuff.Mode.SRC_OVER, false);

                int moonAlpha;
                // Above the horizon, the moon's spot is cleared with the eraser paint before the
                // moon is drawn at MOON_ALPHA. This keeps the path line from showing through the
                // translucent moon.
                if (aboveHorizon) {
                    // Moon might be floating on path line; mask it
                    maskMoon(canvas, moonCoords, maskPaint);
                    moonAlpha = MOON_ALPHA;
                } else {
                    // See whether the moon lies between sunrise and sunset
                    long noon = specs.getSolarTransit().observerTime;
                    // Below the horizon, the moon's clock angle is compared with sunrise and
                    // sunset found from the solar transit. North of the equator, a moon between
                    // them gets MOON_ALPHA and otherwise full opacity. At latitude 0 and south of
                    // it, the test is inverted. Example in the north: sunrise 100, sunset 260 and
                    // moon 180 give MOON_ALPHA.
                    ClockSpecs.FaceCoords sunriseCoords = specs.new FaceCoords("rise",
                            SUN_RISE_SET_ALT, specs.sunRiseSetRadius);
                    sunriseCoords.findTransition(AstroCalc.SunPosition.class, noon, false);
                    ClockSpecs.FaceCoords sunsetCoords = specs.new FaceCoords("set",
                            SUN_RISE_SET_ALT, specs.sunRiseSetRadius);
                    sunsetCoords.findTransition(AstroCalc.SunPosition.class, noon, false);
                    double moonPos = moonCoords.getClockAngle();
                    double sunrisePos = sunriseCoords.getClockAngle();
                    double sunsetPos = sunsetCoords.getClockAngle();

                    if (specs.getLocation().getLatitude() > 0) {
                        if (moonPos > sunrisePos && moonPos < sunsetPos) {
                            moonAlpha = MOON_ALPHA;
                        } else {
                            moonAlpha = 0xFF;
                        }
                    } else {
                        if (moonPos < sunrisePos || moonPos > sunsetPos) {
                            moonAlpha = MOON_ALPHA;
                        } else {
                            moonAlpha = 0xFF;
                        }
                    }
                }
                drawMoon(canvas, moonPhase, moonCoords, moonAlpha, PorterDuff.Mode.SRC_OVER);
            } finally {
                specs.whileLoading.release();
            }
        }

        // Erase everything outside the face circle
        Bitmap maskedBitmap = Bitmap.createBitmap(specs.size, specs.size, Bitmap.Config.ARGB_8888);
        // The scratch is black with a transparent disc punched by maskPaint. DST_OUT then removes
        // canvas pixels wherever the scratch is opaque, which is everywhere outside the face
        // circle.
        Utility.setDensity(maskedBitmap, specs.metrics.densityDpi);
        Canvas scratchCanvas = new Canvas(maskedBitmap);

        scratchCanvas.drawColor(Color.BLACK);
        scratchCanvas.drawCircle(specs.cX, specs.cY, specs.outerRadius, maskPaint);
        pointerMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(maskedBitmap, 0, 0, pointerMask);
        maskedBitmap.recycle();
    }

    /**
     * Draws a disc of moonRadius + 1 at the moon position with whichever paint is passed. The
     * eraser paint clears that disc, while drawFace passes black or dark gray paint to fill it. It
     * also sets stroke width 0 and antialiasing on that paint, which stays changed for later
     * users.
     */
    private void maskMoon(Canvas maskCanvas, ClockSpecs.FaceCoords moonCoords, Paint maskPaint) {
        // Draw a circle slightly larger than the moon at its position
        maskPaint.setStrokeWidth(0);
        maskPaint.setAntiAlias(true);
        maskCanvas.save();
        maskCanvas.translate(moonCoords.getX(), moonCoords.getY());
        maskCanvas.drawCircle(0, 0, specs.moonRadius + 1, maskPaint);
        maskCanvas.restore();
    }

    /**
     * Runs initMoon, then builds a moon bitmap 2 * moonRadius across, passing the lunar transit's
     * rotation for the phase fraction. It draws the bitmap centered on moonCoords with the given
     * alpha and transfer mode.
     */
    @SuppressLint("FloatMath")
    private void drawMoon(Canvas canvas, AstroCalc.MoonPhase phase, ClockSpecs.FaceCoords moonCoords,
                          int moonAlpha, PorterDuff.Mode xferMode) {

        initMoon();

        Bitmap moonBitmap;

        // Only the exact MOON_ALPHA value selects the bitmap drawn by the phase alone. Any other
        // alpha backs the phase with an opaque light-gray disc. Example: moonRadius 10.3 gives a
        // 21-pixel square bitmap.
        if (moonAlpha == MOON_ALPHA) {
            moonBitmap = phase.draw(specs.moonRadius,
                    specs.getLunarTransit().rotation(phase.fraction));
        } else {
            // Opaque moon: draw the phase over a light disc
            int moonSize = (int) Math.ceil(specs.moonRadius * 2);
            moonBitmap = Bitmap.createBitmap(moonSize, moonSize, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(moonBitmap);
            final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(Color.rgb(236, 236, 236));
            bitmapCanvas.drawCircle(specs.moonRadius, specs.moonRadius, specs.moonRadius, bgPaint);
            moonBitmap = phase.draw(moonBitmap, false,
                    specs.getLunarTransit().rotation(phase.fraction), specs.moonRadius);
        }

        final Paint moonPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        moonPaint.setXfermode(new PorterDuffXfermode(xferMode));
        moonPaint.setAlpha(moonAlpha);

        canvas.save();
        canvas.translate(moonCoords.getX(), moonCoords.getY());
        // Offsets of -moonRadius center the bitmap on the translated origin at the moon position.
        canvas.drawBitmap(moonBitmap, -specs.moonRadius, -specs.moonRadius, moonPaint);
        canvas.restore();
        moonBitmap.recycle();
    }

    // Distance from the face center for an icon at the given altitude (radians)
    private float iconRadius(double alt) {
        // Maps altitude linearly onto distance from the center. pi/2 gives 0 (the center), 0 gives
        // outerRadius - sunRadius, and negative altitudes give more than that. Example: alt pi/4
        // with outerRadius 100 and sunRadius 10 gives 45.
        return (float) (1f - (alt / (Math.PI / 2))) * (specs.outerRadius - specs.sunRadius);
    }

    private void drawSun(Canvas canvas, ClockSpecs.FaceCoords noonCoords, PorterDuff.Mode xferMode) {
        // Decodes the noon sun resource on every call and recycles it after drawing. The canvas is
        // translated to noonCoords and scaled by specs.scale / density, and drawing at -mid
        // centers the image there.
        final Bitmap sun = BitmapFactory.decodeResource(
                resources, R.drawable.noon_sun, new FileOperations.SafeOptions());
        float mid = sun.getWidth() / 2f;
        float scale = specs.scale / specs.metrics.density;

        final Paint sunPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        sunPaint.setXfermode(new PorterDuffXfermode(xferMode));
        canvas.save();
        canvas.translate(noonCoords.getX(), noonCoords.getY());
        canvas.scale(scale, scale);
        canvas.drawBitmap(sun, -mid, -mid, sunPaint);
        canvas.restore();
        sun.recycle();
    }

    /**
     * Method to draw the clock face to a bitmap
     *
     * @return Bitmap - The clock face bitmap
     */
    public Bitmap drawFace() {

        // Returns null without a calendar or a location, and also when interrupted while waiting
        // for the semaphore.
        if (specs.getCalendar() == null) {
            Log.w(TAG, "drawFace called with null time (specs.getCalendar())");
            return null;
        } else if (specs.getLocation() == null) {
            Log.w(TAG, "drawFace called with null location (specs.here)");
            return null;
        }

        Bitmap clockBitmap;
        String name;
        // Look for a cached face first
        try {
            // The semaphore covers only the cache lookup. An interrupt returns null and keeps the
            // interrupt flag set.
            specs.whileLoading.acquire();
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
        try {
            name = specs.faceFileName();
            foundName = fileOps.findFile(name);
            // A found file whose bitmap loads is returned at once. When the minute field is 1,
            // clearCache is first called with the face prefix and the current name. A failed load
            // falls through to a full redraw.
            if (foundName.length() > 0) {
                if (CACHE_FACE) {
                    clockBitmap = fileOps.loadBitmap(foundName, false, null);
                    if (clockBitmap != null) {
                        // Clear old cache files at the first minute
                        if (specs.getCalendar().get(Calendar.MINUTE) == 1) {
                            fileOps.clearCache(specs.facePrefix(), name.toString());
                        }
                        return clockBitmap;
                    }
                }
            }
        } finally {
            specs.whileLoading.release();
        }

        // Create a new Bitmap and a Canvas on which to draw
        clockBitmap = Bitmap.createBitmap(specs.size, specs.size, Bitmap.Config.ARGB_8888);
        Utility.setDensity(clockBitmap, specs.metrics.densityDpi);
        Canvas canvas = new Canvas(clockBitmap);

        // noonOnTop rotates the sky layers 180 degrees about the center. The matching restore
        // comes after the sunrise and sunset icons, so bullets, numbers and rim are drawn
        // unrotated and text stays upright. Compass mode never rotates.
        if (!specs.getCompassMode()) {
            if (specs.noonOnTop) {
                canvas.save();
                canvas.rotate(180, specs.cX, specs.cY);
            }
        }

        float clockRadius = specs.outerRadius;
        // oval is the face's bounding square from specs.left and top. The opaque black disc drawn
        // with SRC acts as the alpha mask for every SRC_ATOP layer that follows.
        RectF oval = new RectF(specs.left, specs.top, specs.left + clockRadius * 2, specs.top + clockRadius * 2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Draw a black-filled face, to use as a mask
        canvas.drawArc(oval, 0, 360, true, paint);

        // Draw stars inside the face
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        Bitmap bmStars = null;
        BitmapFactory.Options starOptions = new FileOperations.SafeOptions();
        // Stars are decoded in RGB_565. A bounds-only pass over stars_north picks inSampleSize
        // from its width. Example: a 1024-pixel image on a face of outerRadius 100 gives 1024 /
        // 200 = 5 by integer division. The south image is decoded with the same options.
        starOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        starOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, R.drawable.stars_north, starOptions);
        int w = starOptions.outWidth;
        starOptions.inSampleSize = Math.max(1, w / (specs.outerRadius * 2));
        starOptions.inJustDecodeBounds = false;

        // Each OutOfMemoryError doubles the sample size, for example 5 to 10 to 20. Once it
        // reaches 16 or more the loop stops and the face has no stars; a starting size of 16 or
        // more skips stars from the outset.
        while (bmStars == null && starOptions.inSampleSize < 16) {
            try {
                if (specs.getLocation().getLatitude() < 0) {
                    bmStars = BitmapFactory.decodeResource(resources, R.drawable.stars_south, starOptions);
                } else {
                    bmStars = BitmapFactory.decodeResource(resources, R.drawable.stars_north, starOptions);
                }
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "OOM in ClockGraphics loading stars; degrading image to compensate.");
                starOptions.inSampleSize *= 2;
            }
        }
        if (bmStars != null) {
            // starScale fits the bitmap width to the face diameter. The rotation is longitude plus
            // 0.9856 degrees per day of year, negated in the south; longitude 10 on day 100 gives
            // 108.56. Rotation is applied about the face center, then scaling about the origin.
            float starScale = specs.outerRadius * 2f / bmStars.getWidth();
            float starRotation;
            if (specs.getLocation().getLatitude() >= 0) {
                starRotation = (float) (specs.getLocation().getLongitude() + specs.getCalendar().get(Calendar.DAY_OF_YEAR) * 0.9856f);
            } else {
                starRotation = (float) -(specs.getLocation().getLongitude()  + specs.getCalendar().get(Calendar.DAY_OF_YEAR) * 0.9856f);
            }
            canvas.save();
            canvas.translate(specs.cX, specs.cY);
            canvas.rotate(starRotation);
            canvas.translate(-specs.cX, -specs.cY);
            canvas.scale(starScale, starScale);
            canvas.drawBitmap(bmStars, specs.left, specs.top, paint);
            canvas.restore();
            bmStars.recycle();
        }

        // Draw the sky
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Gradient to shade the day sky toward the edge
        Paint skyPaint = new Paint();
        // skyPaint copies paint and gets SRC_ATOP with a radial shader: solid DAY_SKY_COLOR to 75
        // percent of outerRadius, then fading to DAY_SKY_COLOR_EDGE at the rim, clamped beyond.
        // Drawn over the finished scratch sky, it only tints pixels already painted.
        skyPaint.set(paint);
        skyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        int[] gradientColor = new int[]{DAY_SKY_COLOR, DAY_SKY_COLOR, DAY_SKY_COLOR_EDGE};
        float[] stops = new float[]{0, 0.75f, 1};
        Shader skyShader = new RadialGradient(specs.cX, specs.cY, specs.outerRadius, gradientColor, stops, Shader.TileMode.CLAMP);
        skyPaint.setShader(skyShader);

        // noonCoords places the noon sun at the solar transit time, at the distance iconRadius
        // gives for the noon altitude. Compass mode then pins it to 180 in the north and 0 in the
        // south.
        float noonAlt = (float) specs.getSolarTransit().altitude();
        ClockSpecs.FaceCoords noonCoords = specs.new FaceCoords(
                specs.getSolarTransit().observerTime, iconRadius(noonAlt));

        if (specs.getCompassMode()) {
            if (specs.getLocation().getLatitude() >= 0) {
                noonCoords.setClockAngle(180);
            } else {
                noonCoords.setClockAngle(0);
            }
        }

        // Reference position for midnight
        long t = noonCoords.getTime();
        // midnightPos is the sun position 12 hours (43,200,000 ms) after noon, used below when
        // dawn and dusk are not both on the same day.
        Date midnightDate = new Date(t + (12 * 60 * 60 * 1000));
        AstroCalc.SunPosition midnightPos = new AstroCalc.SunPosition();
        midnightPos.calculate(midnightDate.getTime(), specs.getLocation());

        float moonCenterRadius;
        // initMoon must run before the moon coordinates are read. In compass mode the moon's
        // distance comes from the transit altitude; otherwise the fixed specs.moonCenterRadius is
        // used.
        initMoon();
        if (specs.getCompassMode()) {
            moonCenterRadius = iconRadius(specs.getLunarTransit().altitude());
        } else {
            moonCenterRadius = specs.moonCenterRadius;
        }
        ClockSpecs.FaceCoords moonCenterCoords = specs.new FaceCoords(
            specs.getLunarTransit().observerTime, moonCenterRadius);

        if (!specs.getCompassMode()) {
            if (!moonCenterCoords.isVisible()) {
                // An off-face transit point is clamped to 0 through 360 degrees of clock angle.
                // Then a black disc of moonRadius + 1 is drawn there with paint, which is in SRC
                // mode at this point.
                moonCenterCoords.setClockAngle(Math.max(0, Math.min(360, moonCenterCoords.getClockAngle())));
            }
            paint.setColor(Color.BLACK);
            maskMoon(canvas, moonCenterCoords, paint);
        }

        // Sunrise and sunset use the sun rise/set altitude on the sunRiseSetRadius ring. Dawn and
        // dusk use specs.dawnDuskAlt on the inner radius. All four are searched from the noon
        // time.
        ClockSpecs.FaceCoords sunrise = specs.new FaceCoords("rise", SUN_RISE_SET_ALT, specs.sunRiseSetRadius);
        ClockSpecs.FaceCoords sunset = specs.new FaceCoords("set", SUN_RISE_SET_ALT, specs.sunRiseSetRadius);
        ClockSpecs.FaceCoords dawn = specs.new FaceCoords("dawn", specs.dawnDuskAlt, specs.innerRadius);
        ClockSpecs.FaceCoords dusk = specs.new FaceCoords("dusk", specs.dawnDuskAlt, specs.innerRadius);
        sunrise.findTransition(AstroCalc.SunPosition.class, noonCoords.getTime(), false);
        sunset.findTransition(AstroCalc.SunPosition.class, noonCoords.getTime(), false);
        dawn.findTransition(AstroCalc.SunPosition.class, noonCoords.getTime(), false);
        dusk.findTransition(AstroCalc.SunPosition.class, noonCoords.getTime(), false);

        paint.setColor(DAY_SKY_COLOR);
        boolean skyFinished = false;

        // maxAlt and minAlt feed the twilight geometry. If rise and set both have daysAway 0,
        // maxAlt is the rise altitude. If the noon altitude is below the rise altitude, maxAlt is
        // the noon altitude. In any other case the face is filled with day sky and the sky is
        // marked finished.
        double maxAlt = 0;
        double minAlt = 0;
        double lat = Math.toRadians(specs.getLocation().getLatitude());
        if (sunset.daysAway() == 0 && sunrise.daysAway() == 0) {
            maxAlt = sunrise.alt;
        } else if (noonAlt < sunrise.alt) {
            // Sun never rises
            maxAlt = noonAlt;
        } else {
            // Sun never sets: fill the whole face with day sky
            paint.setShader(null);
            // The day-sky fill is a flat opaque color first, then the gradient paint drawn over
            // it.
            paint.setAlpha(0xFF);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawArc(oval, 0, 360, true, paint);
            canvas.drawArc(oval, 0, 360, true, skyPaint);
            skyFinished = true;
        }
        // On the dark side, dawn and dusk both with daysAway 0 give minAlt = dawn altitude. An
        // infinite local hour angle at midnight for the dawn altitude ends sky drawing. Otherwise
        // minAlt is the midnight altitude.
        if (dawn.daysAway() == 0 && dusk.daysAway() == 0) {
            minAlt = dawn.alt;
        } else if (midnightPos.localHourAngle(Math.sin(dawn.alt), Math.sin(lat), Math.cos(lat)) == Double.POSITIVE_INFINITY) {
            skyFinished = true;
        } else {
            minAlt = midnightPos.altitude();
        }

        // Prepare a bitmap for further operations on the sky
        Bitmap scratch = Bitmap.createBitmap(specs.size, specs.size, Bitmap.Config.ARGB_8888);
        // All sky shapes go into scratch, which is then tinted by skyPaint and composited onto the
        // face with SRC_ATOP. Where scratch stays transparent, the stars beneath remain visible.
        Utility.setDensity(scratch, specs.metrics.densityDpi);
        Canvas scCanvas = new Canvas(scratch);
        if (!skyFinished) {
            // Closed-region case: both rise and set, or both dawn and dusk, lie on the face. Day
            // or night is then bounded by one circle.
            if ((sunrise.isVisible() && sunset.isVisible())
                || (dawn.isVisible() && dusk.isVisible())) {
                ClockSpecs.FaceCoords arcCenter;
                ClockSpecs.FaceCoords lightEdge;
                // Choosing the circle's center has three cases. If the sun never rises, the center
                // is at the outer edge on the noon side. If the sky never gets fully dark, it is
                // on the opposite edge. Otherwise findArc works through sunrise, sunset and the
                // midpoint of noon and face center; noon at (150, 50) with center (150, 150) gives
                // that point at (150, 100).
                if (maxAlt < sunrise.alt) {
                    arcCenter = specs.new ArcCoords(noonCoords.getClockAngle(), specs.outerRadius);
                    lightEdge = arcCenter;
                } else if (minAlt > dawn.alt) {
                    arcCenter = specs.new ArcCoords(noonCoords.getClockAngle() - 180, specs.outerRadius);
                    lightEdge = arcCenter;
                } else {
                    // Point halfway between noon and the face center
                    lightEdge = specs.getCoords((int) (noonCoords.getX() + specs.cX) / 2,
                        (int) (noonCoords.getY() + specs.cY) / 2);
                    arcCenter = specs.findArc(sunrise, sunset, lightEdge);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                if (arcCenter != null) {
                    float arcRadius;
                    float darkRadius;
                    // arcRadius reaches the light boundary and darkRadius reaches the dawn or dusk
                    // point. darkRadius is 0 when neither twilight point is visible or when night
                    // never reaches the dawn altitude.
                    if (minAlt > dawn.alt) {
                        arcRadius = (float) Math.hypot(
                            arcCenter.getX() - sunrise.getX(), arcCenter.getY() - sunrise.getY());
                        darkRadius = 0;
                    } else {
                        arcRadius = (float) Math.hypot(
                            arcCenter.getX() - lightEdge.getX(), arcCenter.getY() - lightEdge.getY());
                        if (dawn.isVisible()) {
                            darkRadius = (float) Math.hypot(
                                arcCenter.getX() - dawn.getX(), arcCenter.getY() - dawn.getY());
                        } else if (dusk.isVisible()) {
                            darkRadius = (float) Math.hypot(
                                arcCenter.getX() - dusk.getX(), arcCenter.getY() - dusk.getY());
                        } else {
                            darkRadius = 0;
                        }
                    }

                    float endRadius;
                    boolean usingMask;
                    // When the dark boundary lies inside the light one, the whole scratch is
                    // filled with day and the light circle is erased, leaving night inside. The
                    // gradient then runs from darkRadius out to arcRadius + 1. Otherwise day is a
                    // filled disc and the gradient runs outward to darkRadius.
                    if (darkRadius < arcRadius) {
                        scCanvas.drawRect(0, 0, specs.size, specs.size, paint);
                        scCanvas.drawCircle(arcCenter.getX(), arcCenter.getY(), arcRadius, maskPaint);
                        endRadius = arcRadius + 1;
                        arcRadius = darkRadius;
                        usingMask = true;
                    } else {
                        scCanvas.drawCircle(arcCenter.getX(), arcCenter.getY(), arcRadius, paint);
                        endRadius = darkRadius;
                        usingMask = false;
                    }

                    // Twilight gradient as concentric circles
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    // span scales the band by the ratio of (minAlt - sunrise altitude) to (dawn
                    // altitude - maxAlt). percent is the distance from endRadius over span,
                    // flipped when day is outside. Example: percent 0.5 gives 0.5^0.8 * 255 ≈ 146,
                    // and results are clamped to 0 through 255.
                    float span = (float) ((endRadius - arcRadius) * (minAlt - sunrise.alt) / (dawn.alt - maxAlt));

                    // Rings are one pixel apart but stroked two pixels wide, so neighbouring rings
                    // overlap.
                    for (; arcRadius < endRadius; arcRadius += 1) {
                        float percent = (endRadius - arcRadius) / span;
                        if (usingMask) {
                            percent = 1 - percent;
                        }
                        int alphaVal = ((int) Math.max(0, Math.min(0xFF, Math.pow(percent, 0.8f) * 0xFF)));
                        paint.setAlpha(alphaVal);
                        scCanvas.drawCircle(arcCenter.getX(), arcCenter.getY(), arcRadius, paint);
                    }
                    paint.setAlpha(0xFF);
                } else {
                    // Couldn't find center, so draw arcs along the face edge
                    float start = dawn.getCanvasAngle();
                    // With no center, concentric arcs run along the face edge from the dawn canvas
                    // angle to the dusk canvas angle, each step moving one degree in from both
                    // ends. A sweep under 6 degrees is widened to 6, and both ends are recomputed
                    // around sunrise and sunset.
                    float end = dusk.getCanvasAngle();
                    float sweep = sunrise.getCanvasAngle() - start;
                    int sign = sweep < 0 ? -1 : 1;

                    if (Math.abs(sweep) < 6) {
                        // Set a minimum sweep
                        sweep = sign * 6;
                        start = sunrise.getCanvasAngle() - sweep;
                        end = sunset.getCanvasAngle() + sweep;
                    }

                    int updateCount = 0;
                    do {
                        // updateCount and sweep share a sign, so distance is never negative, and
                        // alpha rises as pow(distance, 0.7). Example: sweep 10 at step 5 gives
                        // 0.5^0.7 * 255 ≈ 156. The loop ends once the step passes the sweep. For a
                        // negative sign, 360 is subtracted from each arc's sweep.
                        float distance = updateCount / sweep;
                        int alphaVal = ((int) Math.max(0, Math.min(0xFF, Math.pow(distance, 0.7f) * 0xFF)));
                        paint.setAlpha(alphaVal);
                        if (sign > 0) {
                            scCanvas.drawArc(oval, start + (updateCount), end - start - updateCount * 2, false, paint);
                            skyFinished = (updateCount > sweep);
                        } else {
                            scCanvas.drawArc(oval, start + (updateCount), end - start - updateCount * 2 - 360, false, paint);
                            skyFinished = (updateCount < sweep);
                        }
                        updateCount += sign;
                    } while (!skyFinished);
                }
            } else {
                paint.setStrokeWidth(1);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                ClockSpecs.FaceCoords lightEdge, darkEdge;
                boolean risingLight;
                // One-sided case: the visible event becomes the light edge and its twilight
                // partner the dark edge. The dark edge is shifted by whole turns so it lies below
                // the light angle when rising and above it when setting. Example: sunrise 100 with
                // dawn 350 turns dawn into -10.
                if (sunrise.isVisible()) {
                    risingLight = true;
                    lightEdge = sunrise;
                    darkEdge = dawn;
                    while (darkEdge.getClockAngle() > lightEdge.getClockAngle()) {
                        darkEdge.setClockAngle(darkEdge.getClockAngle() - 360);
                    }
                } else if (sunset.isVisible()) {
                    risingLight = false;
                    lightEdge = sunset;
                    darkEdge = dusk;
                    while (darkEdge.getClockAngle() < lightEdge.getClockAngle()) {
                        darkEdge.setClockAngle(darkEdge.getClockAngle() + 360);
                    }
                } else if (dawn.isVisible()) {
                    // Twilight continues to the end of the face
                    risingLight = true;
                    // With only a twilight point visible, the light edge is placed at faceEnd or
                    // faceStart on the inner radius.
                    lightEdge = specs.new FaceCoords(specs.faceEnd, specs.innerRadius);
                    darkEdge = dawn;
                } else if (dusk.isVisible()) {
                    // Twilight extends from the start of the face
                    risingLight = false;
                    lightEdge = specs.new FaceCoords(specs.faceStart, specs.innerRadius);
                    darkEdge = dusk;
                } else {
                    // Leave the sky black
                    risingLight = false;
                    lightEdge = darkEdge = null;
                }
                if (lightEdge != null) {
                    // edgeArc sits on a circle at three quarters of the inner radius, 48.19
                    // degrees from the light edge toward the dark side. gradientOffset (90 when
                    // rising, 270 when setting) is subtracted from each trailer's clock angle to
                    // give the start of its arc.
                    float boundaryRadius = 3f * specs.innerRadius / 4f;
                    ClockSpecs.ArcCoords edgeArc;
                    int gradientOffset;
                    if (risingLight) {
                        edgeArc = specs.new ArcCoords(lightEdge.getClockAngle() - 48.19f, boundaryRadius);
                        gradientOffset = 90;
                    } else {
                        edgeArc = specs.new ArcCoords(lightEdge.getClockAngle() + 48.19f, boundaryRadius);
                        gradientOffset = 270;
                    }

                    paint.setStyle(Paint.Style.FILL);
                    // Fills the day wedge starting at the light edge. Rising with a light edge of
                    // 100 gives right = 130. Setting with a light edge of 300 gives right = 150.
                    // Past 180 when rising, the wedge runs 360 minus the angle instead and right
                    // stays 0.
                    float right = 0;
                    if (risingLight) {
                        if (lightEdge.getClockAngle() < 180) {
                            right = (360 - lightEdge.getClockAngle()) / 2;
                            scCanvas.drawArc(oval, lightEdge.getCanvasAngle(), right, true, paint);
                        } else {
                            scCanvas.drawArc(oval, lightEdge.getCanvasAngle(), 360-lightEdge.getClockAngle(), true, paint);
                        }
                    } else {
                        if (lightEdge.getClockAngle() > 180) {
                            right = lightEdge.getClockAngle() / 2;
                            scCanvas.drawArc(oval, lightEdge.getCanvasAngle(), -right, true, paint);
                        } else {
                            scCanvas.drawArc(oval, -90, lightEdge.getClockAngle(), true, paint);
                        }
                    }

                    // Gradient strokes are unantialiased and 1/50 of the inner radius wide. SRC
                    // mode makes each arc replace what lies under it.
                    paint.setStrokeWidth(specs.innerRadius / 50f);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(false);

                    // Twilight gradient as a series of offset arcs
                    float twilightSpan = darkEdge.getClockAngle() - lightEdge.getClockAngle();
                    // twilightSpan is the signed angle from the light edge to the dark edge.
                    // darkAngle is the edgeArc canvas angle moved by that span.
                    float darkAngle = edgeArc.getCanvasAngle() + twilightSpan;
                    float sign = Math.signum(twilightSpan);
                    float gradientSpan;
                    if (risingLight) {
                        // Rising example: twilightSpan -20 with light edge 100 gives -20, while a
                        // light edge of 10 gives -10.
                        gradientSpan = Math.max(twilightSpan, Math.max(-31f, -lightEdge.getClockAngle()));
                    } else {
                        // Setting counterpart of the clamp above: twilightSpan 20 with a light
                        // edge of 350 gives min(20, min(31, 10)) = 10.
                        gradientSpan = Math.min(twilightSpan, Math.min(31f, 360 - lightEdge.getClockAngle()));
                    }
                    float endAngle = edgeArc.getCanvasAngle() + gradientSpan;

                    // The trailer starts one degree behind edgeArc and moves one degree per pass,
                    // keeping the same radius and arcRadius. Each pass draws a 180-degree arc,
                    // until the trailer's canvas angle passes endAngle.
                    ClockSpecs.ArcCoords gradientTrailer = specs.new ArcCoords(
                        edgeArc.getClockAngle() - sign, edgeArc.radius);
                    gradientTrailer.setArcRadius(edgeArc.arcRadius);
                    boolean finished;
                    do {
                        float distance = (darkAngle - gradientTrailer.getCanvasAngle()) / twilightSpan;
                        // distance is the angle left to darkAngle divided by twilightSpan.
                        // Example: 0.5 gives 0.5^0.6 * 255 ≈ 168.
                        int alphaVal = (int) Math.max(0, Math.min(0xFF, Math.pow(distance, 0.6f) * 0xFF));
                        paint.setAlpha(alphaVal);
                        scCanvas.drawArc(gradientTrailer.bounds, gradientTrailer.getClockAngle() - gradientOffset, 180, false, paint);

                        if (sign > 0) {
                            finished = gradientTrailer.getCanvasAngle() > endAngle;
                        } else {
                            finished = gradientTrailer.getCanvasAngle() < endAngle;
                        }

                        if (!finished) {
                            gradientTrailer = specs.new ArcCoords(gradientTrailer.getClockAngle() + sign, edgeArc.radius);
                            gradientTrailer.setArcRadius(edgeArc.arcRadius);
                        }
                    } while (!finished);

                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(0xFF);

                    // Drawn after the gradient, this second wedge of right + 1 degrees paints over
                    // any gradient arcs on the day side. Example: right 130 fills from 270 back by
                    // 131 degrees.
                    if (right > 0) {
                        if (risingLight) {
                            scCanvas.drawArc(oval, 270, -right - 1, true, paint);
                        } else {
                            scCanvas.drawArc(oval, -90, right + 1, true, paint);
                        }
                    }
                }
            }
        }
        // If the sky was finished early, scratch is still empty, and SRC_ATOP onto transparent
        // pixels leaves it unchanged.
        scCanvas.drawArc(oval, 0, 360, true, skyPaint);

        // The noon sun needs a clock face with solarNoon on, a visible noon point and a noon
        // altitude above the sun rise/set altitude. It goes into scratch with SRC_ATOP, so it
        // shows only over painted sky.
        if (!specs.getCompassMode() && specs.solarNoon && noonCoords.isVisible()
                && noonAlt > AstroCalc.SUN_RISE_SET_ALT) {
            drawSun(scCanvas, noonCoords, PorterDuff.Mode.SRC_ATOP);
        }
        // setFlags replaces every flag, turning antialiasing off for paint until the bullet
        // section turns it back on.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(scratch, 0, 0, paint);
        scratch.recycle();

        // Moon path and moon
        if (!specs.getCompassMode() && specs.whileLoading.tryAcquire()) try {
            // Skipped in compass mode and when whileLoading is busy. maskCoords true cuts the moon
            // spot out of the path.
            drawMoonPath(canvas, moonCenterCoords, moonCenterRadius, PorterDuff.Mode.SRC_ATOP, true);
            // On a 12-hour face with the moon within 5 degrees of the top, a dark gray disc is
            // drawn under the moon. moonRadius is lowered and restored around maskMoon because
            // maskMoon reads it from specs and adds 1, so the disc comes out exactly moonRadius
            // wide.
            if (specs.type == 12) {
                float angle = (float)Utility.normalizeDegrees(moonCenterCoords.getClockAngle());
                if (angle < 5 || angle > 355) {
                    paint.setColor(Color.rgb(35,35,35));
                    paint.setStyle(Paint.Style.FILL);
                    specs.moonRadius = specs.moonRadius - 1;
                    maskMoon(canvas, moonCenterCoords, paint);
                    specs.moonRadius = specs.moonRadius + 1;
                }
            }

            // The phase is computed for the lunar transit time in the calendar's time zone, and
            // the moon is drawn translucent at MOON_ALPHA.
            Calendar moonTime = Calendar.getInstance(specs.getCalendar().getTimeZone());
            moonTime.setTimeInMillis(specs.getLunarTransit().observerTime);
            AstroCalc.MoonPhase moonPhase = new AstroCalc.MoonPhase(null, moonTime, false);
            drawMoon(canvas, moonPhase, moonCenterCoords, MOON_ALPHA, PorterDuff.Mode.SRC_OVER);
        } finally {
            specs.whileLoading.release();
        }

        // One decoded sunset bitmap serves both icons. It is scaled to 0.7 of specs.scale,
        // centered on each visible point, and recycled after the loop.
        BitmapFactory.Options sunOptions = new FileOperations.SafeOptions();
        final Bitmap sun = BitmapFactory.decodeResource(resources, R.drawable.sunset, sunOptions);
        float mid = sun.getWidth() / 2f;
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);

        // Sunrise and sunset icons
        for (ClockSpecs.FaceCoords twi : new ClockSpecs.FaceCoords[] { sunrise, sunset }) {
            if (twi.isVisible()) {
                canvas.save();
                canvas.translate(twi.getX(), twi.getY());
                canvas.scale(specs.scale * 0.7f, specs.scale * 0.7f);
                canvas.drawBitmap(sun, -mid, -mid, paint);
                canvas.restore();
            }
        }
        sun.recycle();

        // Ends the noonOnTop rotation begun before the mask disc. It must follow the icons and
        // precede the bullets so marks and text use unrotated positions.
        if (!specs.getCompassMode() && specs.noonOnTop) {
            canvas.restore();   // from 180 degree rotation
        }

        // Draw bullets around the face
        float bulletSize = specs.bulletSize;
        // Bullets sit at 93 percent of outerRadius, with a drop shadow whose radius and offset are
        // half the density. Compass mode has 16 bullets; otherwise there is one per hour of
        // specs.type, so 24 bullets are 15 degrees (pi/12 radians) apart.
        final float bulletRadius = 0.93f * specs.outerRadius;
        float shadowRadius = specs.metrics.density/2;

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, NUMBER_SHADOW_COLOR);
        float bulletCount;
        if (specs.getCompassMode()) {
            bulletCount = 16;
        } else {
            bulletCount = specs.type;
        }

        for (int index = 0; index < bulletCount; index++) {
            float interval = index * 2f * PI / bulletCount;
            float bulletX = specs.angleToPixelX(interval, bulletRadius);
            float bulletY = specs.angleToPixelY(interval, bulletRadius);
            paint.setColor(MINUTE_HAND_COLOR);
            canvas.drawCircle(bulletX, bulletY, bulletSize, paint);
        }

        // Draw the figures: compass letters, or hour numbers
        float radius = Math.round(specs.outerRadius * 0.79d);
        // Figures sit on a ring at 79 percent of outerRadius, rounded; outerRadius 100 gives 79.
        // textY adds textSize / 2.6 so the baseline drops below the ring point.
        float numberAngle;
        String numberText;
        float textSize, textX, textY;
        paint.setFilterBitmap(false);
        paint.setSubpixelText(true);
        // Text gets a shadow twice the bullet shadow's radius and offset.
        shadowRadius *= 2;
        paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, NUMBER_SHADOW_COLOR);

        if (specs.getCompassMode()) {
            // Even points (north, east, south, west) use the large font and are centered by half
            // their width. Odd points use the small font and are shifted by a third of their
            // width.
            for (int point = 0; point < 8; point++) {
                numberAngle = point * 2f * PI / 8f;
                textX = specs.angleToPixelX(numberAngle, radius);
                numberText = compassAbbrevs[point];
                if (point % 2 == 0) {
                    textSize = specs.compassFontL;
                    paint.setTextSize(textSize);
                    textX -= paint.measureText(numberText) / 2.0;
                } else {
                    textSize = specs.compassFontS;
                    paint.setTextSize(textSize);
                    textX -= paint.measureText(numberText) / 3.0;
                }
                textY = specs.angleToPixelY(numberAngle, radius) + textSize / 2.6f;
                paint.setColor(MINUTE_HAND_COLOR);
                canvas.drawText(numberText, textX, textY, paint);
            }
        } else if (specs.numbers) {
            textSize = specs.numberFont;
            paint.setTextSize(textSize);
            for (int point = 0; point < 12; point++) {
                numberAngle = point * 2f * PI / 12f;
                textX = specs.angleToPixelX(numberAngle, radius);

                // 12-hour face: point 0 shows 12. Labels at points below 10, including that 12,
                // are centered by half their width; 10 and 11 shift by only 0.3 of their width.
                if (specs.type == 12) {
                    // 12 hour clock
                    if (point == 0) {
                        numberText = "12";
                    } else {
                        numberText = String.valueOf(point);
                    }
                    if (point < 10) {
                        textX -= 0.5 * paint.measureText(numberText);
                    } else {
                        textX -= 0.3 * paint.measureText(numberText);
                    }
                } else if (specs.hybrid) {
                    // 24 hour clock with noon and midnight text
                    if (point % 6 == 0) {
                        // Hybrid face: points 0 and 6 show the noon or midnight label in
                        // noonMidFont at 0.9 horizontal scale. The XOR makes noonOnTop swap them.
                        // Other points show (point * 2) % 12, so point 4 shows 8 and point 7 shows
                        // 2.
                        paint.setTextScaleX(0.9f);
                        if (Utility.xor(specs.noonOnTop, point == 0)) {
                            numberText = resources.getString(R.string.midnight_abbrev);
                        } else {
                            numberText = resources.getString(R.string.noon_abbrev);
                        }
                        textSize = specs.noonMidFont;
                    } else {
                        paint.setTextScaleX(1);
                        numberText = String.valueOf((point * 2) % 12);
                        textSize = specs.numberFont;
                    }
                    paint.setTextSize(textSize);
                    switch (point) {
                        case 5:
                            textX -= 0.75 * paint.measureText(numberText);
                            break;
                        case 11:
                            textX -= 0.4 * paint.measureText(numberText);
                            break;
                        default:
                            textX -= 0.5 * paint.measureText(numberText);
                    }
                } else {
                    // 24-hour clock
                    int hour;
                    // Plain 24-hour face: each of the 12 points shows an even hour. With
                    // noonOnTop, point 0 maps to hour 6 and shows 12, putting noon at the top;
                    // without it, point 0 shows 0. The switches shift particular labels by
                    // different fractions of their width.
                    if (specs.noonOnTop) {
                        hour = (point + 6) % 12;
                    } else {
                        hour = point;
                    }
                    numberText = String.valueOf(hour * 2);
                    if (specs.noonOnTop) {
                        switch (hour) {
                            case 5:
                                textX -= 0.3 * paint.measureText(numberText);
                                break;
                            case 8:
                            case 9:
                            case 10:
                                textX -= 0.7 * paint.measureText(numberText);
                                break;
                            case 11:
                            case 7:
                                textX -= 0.8 * paint.measureText(numberText);
                                break;
                            default:
                                textX -= 0.5 * paint.measureText(numberText);
                        }
                    } else {
                        switch (hour) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                textX -= 0.5 * paint.measureText(numberText);
                                break;
                            case 5:
                                textX -= 0.75 * paint.measureText(numberText);
                                break;
                            default:
                                textX -= 0.3333333 * paint.measureText(numberText);
                        }
                    }
                }

                textY = specs.angleToPixelY(numberAngle, radius) + textSize / 2.6f;
                paint.setColor(MINUTE_HAND_COLOR);
                canvas.drawText(numberText, textX, textY, paint);

                // Hybrid faces add AM and PM abbreviations at points 3 and 9, on a ring at 85
                // percent of the radius and on the same baseline as that hour label. The point-3
                // label is right-aligned by its full width, noonOnTop swaps the two labels, and
                // other points skip ahead with continue.
                if (specs.hybrid) {
                    boolean leftNotRight;
                    switch (point) {
                        case 3:
                            if (specs.noonOnTop) {
                                numberText = resources.getString(R.string.pm_abbrev);
                            } else {
                                numberText = resources.getString(R.string.am_abbrev);
                            }
                            leftNotRight = true;
                            break;
                        case 9:
                            if (specs.noonOnTop) {
                                numberText = resources.getString(R.string.am_abbrev);
                            } else {
                                numberText = resources.getString(R.string.pm_abbrev);
                            }
                            leftNotRight = false;
                            break;
                        default:
                            continue;
                    }
                    textSize = specs.ampmFont;
                    paint.setTextSize(textSize);
                    textX = specs.angleToPixelX(numberAngle, radius * 0.85);
                    if (leftNotRight) {
                        textX -= paint.measureText(numberText);
                    }
                    paint.setColor(MINUTE_HAND_COLOR);
                    canvas.drawText(numberText, textX, textY, paint);
                }
            }
            // 12-hour faces also print the full AM or PM word, centered horizontally, with its
            // baseline at half the outer radius from the bitmap's top.
            if (specs.type == 12) {
                if (specs.getCalendar().get(Calendar.AM_PM) == Calendar.AM) {
                    numberText = resources.getString(R.string.am);
                } else {
                    numberText = resources.getString(R.string.pm);
                }
                textSize = specs.ampmFont;
                paint.setTextSize(textSize);
                textX = specs.cX - paint.measureText(numberText) / 2;
                textY = specs.outerRadius / 2f;
                paint.setColor(MINUTE_HAND_COLOR);
                canvas.drawText(numberText, textX, textY, paint);
            }
        }

        // The rim is a separate full-size bitmap composited with SRC_OVER and then recycled.
        // Compass faces get no rim.
        if (!specs.getCompassMode()) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            Bitmap rim = drawRim();
            canvas.drawBitmap(rim, 0, 0, paint);
            rim.recycle();
        }

        // Cache the finished face
        if (!TextUtils.isEmpty(name) && Utility.isValid(clockBitmap)) {
            // Only a non-empty name and a bitmap accepted by Utility.isValid are cached.
            // clearCache runs for the face prefix first, then the face is saved and foundName
            // takes the returned name. Otherwise foundName is emptied.
            fileOps.clearCache(specs.facePrefix(), "");
            foundName = fileOps.saveBitmap(name, clockBitmap);
            return clockBitmap;
        }
        foundName = new StringBuilder();
        return clockBitmap;
    }

    /**
     * Builds the rim overlay in its own full-size bitmap: a soft shadow, a white-to-gray bezel, a
     * thin dark outline, the gray outer rim, an optional light edge line, and a faint band just
     * inside the inner radius. Every oval is drawn in SRC mode, so each replaces the pixels under
     * it. The last, mostly transparent oval therefore clears the center, and the face shows
     * through when the rim is composited.
     */
    private Bitmap drawRim() {

        System.gc();
        Bitmap rimBitmap = Bitmap.createBitmap(specs.size, specs.size, Bitmap.Config.ARGB_8888);
        Utility.setDensity(rimBitmap, specs.metrics.densityDpi);
        Canvas canvas = new Canvas(rimBitmap);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // The shadow circle has radius left + outerRadius and is offset by 1.5 * left, so it
        // extends past the face down and right. Example: left 10 and outerRadius 100 give a box
        // from 15 to 235. bias = 200 / 235 ≈ 0.85 marks where the 0x60 black starts fading to
        // transparent.
        float radius = specs.left + specs.outerRadius;
        float left = 1.5f * specs.left;
        float top = 1.5f * specs.top;

        // Dark shadow around the rim
        float right = left + (2 * radius);
        float bottom = top + (2 * radius);
        RectF circOutBox = new RectF(left, top, right, bottom);
        float bias = (specs.outerRadius * 2) / right;

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float centerX = specs.cX + specs.left;
        float centerY = specs.cY + specs.top;
        Shader lightShader = new RadialGradient(centerX, centerY, radius, new int[] {Color.argb(0x60, 0, 0, 0), Color.TRANSPARENT}, new float[] {bias, 1}, Shader.TileMode.CLAMP);
        paint.setShader(lightShader);
        canvas.drawOval(circOutBox, paint);

        // Draw the white rim
        left = 0.5f;
        // The bezel spans 0.5 to 2 * radius - 0.5, where radius is still left + outerRadius. A
        // diagonal linear gradient runs from white at the top left to gray at the bottom right,
        // and a 0.2-wide dark outline is then traced on the same oval.
        top = 0.5f;
        right = (2 * radius) - 0.5f;
        bottom = (2 * radius) - 0.5f;
        circOutBox = new RectF(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(left, top, right, bottom, 0xFFFFFFFF, Color.rgb(125,125,125), Shader.TileMode.CLAMP));
        canvas.drawOval(circOutBox, paint);

        // Draw gray border
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        paint.setColor(Color.rgb(45, 45, 45));
        paint.setStrokeWidth(0.2f);
        canvas.drawOval(circOutBox, paint);

        // Draw the outer rim area
        radius = specs.outerRadius;
        // The outer rim area is the face oval itself, with a gradient from gray at the top left to
        // light at the bottom right. Faces with a radius over 100 also get a light outline 0.5
        // percent of the radius wide.
        left = specs.left;
        top = specs.top;
        right = left + 2 * radius;
        bottom = top + 2 * radius;
        circOutBox = new RectF(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(left, top, right, bottom, Color.rgb(120,120,120), MINUTE_HAND_COLOR, Shader.TileMode.CLAMP));
        canvas.drawOval(circOutBox, paint);

        if (specs.outerRadius > 100) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setShader(null);
            paint.setColor(Color.rgb(176,176,176));
            paint.setStrokeWidth(specs.outerRadius * 0.005f);
            canvas.drawOval(circOutBox, paint);
        }

        // Shading inside the circumference
        radius = specs.innerRadius * 1.01f;
        // The inner circle is 1.01 * innerRadius, centered on cX and cY and inset to match. It is
        // transparent out to 96 percent of its radius, then turns into a faint black ring.
        float inset = specs.outerRadius - radius;
        left = specs.left + inset;
        top = specs.top + inset;
        right = left + 2 * radius;
        bottom = top + 2 * radius;
        circOutBox = new RectF(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        Shader nightswath = new RadialGradient(specs.cX, specs.cY, radius, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(0x10, 0, 0, 0)}, new float[]{0.96f, 0.96f, 1}, Shader.TileMode.MIRROR);
        paint.setShader(nightswath);
        canvas.drawOval(circOutBox, paint);
        return rimBitmap;
    }

}
