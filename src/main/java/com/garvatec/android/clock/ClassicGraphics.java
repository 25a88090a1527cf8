/*
 * Draws a clock face on which day and night shading is laid out around the dial from sun and moon
 * rise, set and twilight times for the observer's location, together with the hands, numerals,
 * labels and sun and moon markers. The constructor fixes all sizes from ClockSpecs once, and
 * updatePaths builds the hand outlines lazily the first time a hand is drawn. createFaceBitmap
 * composes the static face in a fixed order: optional star sky, shading, twilight fade, the
 * rise-to-set arc from drawTwilightArea, the moon bitmap and finally the tick dots.
 * drawTwilightArea can move specs.moonrise and specs.moonset, so the callers of that path take
 * specs.updateLock, and the drawing methods that use shared fields synchronize on this instance.
 */
package com.garvatec.android.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.R;

import java.util.Date;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utils;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.astro.MoonPhase;

/**
 * Classic-style renderer built on BaseClockGraphics; it relies on inherited state such as paint,
 * handPath, facePath, specs, resources, primaryColor and secondaryColor, and on the lengths that
 * updatePaths writes.
 */
public class ClassicGraphics extends BaseClockGraphics {
    /**
     * Shared logging switch; every Log call below is gated on debugFlags.enabled, so the string
     * building costs nothing when logging is off.
     */
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.loggingConfig;

    // Solar altitude (radians) at which the sun's upper limb touches the horizon
    private static final double HORIZON_ALTITUDE = -0.0145444099;

    /**
     * SUN_GLOW_COLOR and SUN_GLOW_CLEAR share the same RGB and differ only in alpha, so the glow's
     * radial gradient fades to nothing without shifting hue on the way.
     */
    private static final int SUN_GLOW_COLOR = Color.rgb(0xed, 0x5e, 0x27);
    private static final int SUN_GLOW_CLEAR = Color.argb(0, 0xed, 0x5e, 0x27);

    private static final int MARKER_GRAY = Color.rgb(0xac,0xac,0xac);
    /**
     * With alpha 72 of 255 the shadows darken what lies under them by a little over a quarter.
     */
    private static final int SHADOW_COLOR = Color.argb( 72, 0, 0, 0 );  // Shadows
    private static final int HAND_COLOR = Color.rgb( 20, 20, 20 );

    /**
     * handStrokeWidth and ringStrokeWidth stay 0 until updatePaths sets them; Android treats a
     * stroke width of 0 as a one-pixel hairline, so anything stroked with them before that draws
     * as a hairline.
     */
    private float handStrokeWidth;
    private float ringStrokeWidth;

    /**
     * Fixed in the constructor from outerRadius (outerRadius / 100); label and tick shadows use it
     * for both blur and offset.
     */
    private final float shadowOffset;
    private final float outerRadius;
    /**
     * tickRadius2 is the radius of the ring of tick dots, 93% of the face radius; on square faces
     * some numerals in drawExtras also snap to it.
     */
    private final float tickRadius2;
    /**
     * Dot size for the tick ring, at least one density unit (1 dp) or 2% of the radius, whichever
     * is larger.
     */
    private final float dotRadius;
    private final float tickStrokeWidth;
    /**
     * Not final because updatePaths derives it from faceRadius and shrinks it for a moment while
     * building handPath.
     */
    private float hubRadius;
    /**
     * sourcePaint draws in SRC mode with alpha 1, so whatever it paints replaces the destination
     * pixels with almost fully transparent black; the code uses it to punch holes, such as the
     * marker dot in the arc bitmap or the disc in a knock-out mask.
     */
    private final Paint sourcePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float edgeInset;
    private final float largeTextSize;
    private final float smallTextSize;
    private final float numeralTextSize;
    /**
     * Distance from the center to the time label anchor in layoutLabel, and the radius at which
     * the body marker sits when the compass is off.
     */
    private final float labelOffset;
    private final float signTextSize;
    /**
     * ringRadius is not final because narrow rimmed faces pull it in by half a density unit after
     * it is set.
     */
    private float ringRadius;
    /**
     * faceLeft and faceTop are set only when there is no rim; with a rim they stay 0, so the face
     * rectangle starts at the bitmap origin.
     */
    private int faceLeft;
    private int faceTop;

    // Used for applying the moon bitmap directly
    private final Paint moonPaint;

    /**
     * Derives every size used by the drawing methods from the face radius and the screen density.
     * Most sizes use max(...) so they never drop below a density-based floor on small faces, and
     * text sizes use an effective radius capped at 160 dp so text stops growing on large faces.
     */
    ClassicGraphics(Context context, ClockSpecs clockSpecs) {
        super(context, clockSpecs);

        if (debugFlags.enabled) Log.d("ClassicGraphics", "ctor: " + clockSpecs.width + " x " + clockSpecs.height);

        // With a rim the face is inset. For radius 200 px, outerRadius is 192 and ringRadius 194,
        // which leaves room for the frame bitmap drawn in drawBackground.
        if (clockSpecs.showRim) {
            outerRadius = clockSpecs.radius * 0.96f;
            ringRadius = clockSpecs.radius * 0.97f;
            secondHandLength = outerRadius;
            // Faces narrower than 100 dp pull the ring in by half a density unit; at density 2
            // that is 1 px.
            if (clockSpecs.width < 100 * clockSpecs.displayMetrics.density) {
                ringRadius -= clockSpecs.displayMetrics.density / 2;
            }
        } else {
            // Without a rim all three lengths equal the full radius, and the face rectangle is
            // anchored at the center minus the radius, rounded to whole pixels.
            outerRadius = ringRadius = secondHandLength = clockSpecs.radius;
            faceLeft = Math.round(clockSpecs.centerX - clockSpecs.radius);
            faceTop = Math.round(clockSpecs.centerY - clockSpecs.radius);
        }
        // For radius 200 with a rim this gives 1.92 px; without a rim, 2 px.
        shadowOffset = outerRadius / 100.0f;
        edgeInset = clockSpecs.radius * 0.06f;
        // At density 2 and radius 200 this is max(40, 80) = 80 px; on a face of radius 60 the 20
        // dp floor (40 px) wins over 24 px.
        labelOffset = Math.max(20 * clockSpecs.displayMetrics.density, clockSpecs.radius * 0.4f);
        // tickRadius is the larger of 4 dp and edgeInset (6% of the radius). It sizes the marker
        // dot, the corner rounding of the square arc path and the moon bitmap.
        tickRadius = Math.max(4 * clockSpecs.displayMetrics.density, edgeInset);
        // One pixel plus 1/40 of the radius, so radius 200 gives 6 px.
        tickStrokeWidth = (clockSpecs.radius / 40.0f) + 1;
        // At density 2 and radius 200 this is max(2, 4) = 4 px.
        dotRadius = Math.max(clockSpecs.displayMetrics.density, clockSpecs.radius * 0.02f);
        tickRadius2 = clockSpecs.radius * 0.93f;

        // At density 2 the cap is 320 px, so radius 400 uses 320 and largeTextSize becomes 64 px
        // instead of 80.
        float effectiveRadius = Math.min(clockSpecs.radius, 160.0F * clockSpecs.displayMetrics.density);
        largeTextSize = effectiveRadius * 0.20f;
        smallTextSize = effectiveRadius * 0.14f;
        numeralTextSize = effectiveRadius * 0.13f;
        // detailThreshold serves as the numeral text size in drawExtras and, against 10% of the
        // radius, decides whether word labels are abbreviated. Square faces get the slightly
        // larger factor.
        detailThreshold = effectiveRadius * (clockSpecs.isSquare ? 0.18f : 0.16f);
        // When numerals are plain digits and the size would fall below 8 dp it is raised by 40%.
        // At density 2 and effective radius 90 on a round face, 14.4 < 16, so it becomes 20.16.
        if (!clockSpecs.useWordLabels && (detailThreshold < (clockSpecs.displayMetrics.density * 8))) {
            detailThreshold *= 1.4f;
        }
        // In 24-hour mode the morning/evening words match the numeral size; in 12-hour mode they
        // are a little smaller (12% against 13% of the effective radius).
        if (clockSpecs.hourFormat == 24) {
            signTextSize = numeralTextSize;
        } else {
            signTextSize = effectiveRadius * 0.12f;
        }

        drawOrder = 0;

        boolean showStars = clockSpecs.inverted;

        // Configures the hole-punching paint described at the field: alpha 1, SRC mode, filled,
        // and a stroke width of 0 so any stroke it draws is a hairline.
        sourcePaint.setAlpha(1);
        sourcePaint.setStrokeWidth(0);
        sourcePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        sourcePaint.setStyle(Paint.Style.FILL);

        // moonPaint blends with SRC_OVER; createFaceBitmap and drawLabels change its color and
        // alpha before each moon draw, so its state carries over between calls.
        moonPaint = new Paint();
        moonPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        moonPaint.setColor(Color.WHITE);

        // Gives the inherited paint a soft drop shadow: blur of one density unit, offset half a
        // unit right and down, in the translucent SHADOW_COLOR.
        paint.setShadowLayer(
                clockSpecs.displayMetrics.density,
                clockSpecs.displayMetrics.density / 2,
                clockSpecs.displayMetrics.density / 2,
                SHADOW_COLOR );
    }

    /**
     * Draws the parts behind the face. With the compass on, it decodes the compass bitmap on every
     * call and centers it, using half its width as the offset on both axes. With a rim, it builds
     * a frame bitmap the size of the view, paints a bevelled outer disc and a face disc, then
     * clears the middle so only a ring remains, and draws that bitmap at the origin.
     */
    @Override
    public void drawBackground(Canvas canvas) {
        // The compass image is decoded afresh on every call; nothing caches it between frames.
        if (specs.isCompassEnabled()) {
            Bitmap backdropMap = BitmapFactory.decodeResource(resources, R.drawable.compass_face, new FileOperations.DecodeOptions());
            float xy = backdropMap.getWidth() / 2.0f;
            canvas.drawBitmap( backdropMap, specs.centerX - xy, specs.centerY - xy, new Paint(Paint.FILTER_BITMAP_FLAG) );
        }

        // The frame bitmap is width by width, so it assumes a square drawing area at least 2 *
        // radius on a side; density is copied from the target canvas so the bitmap is drawn at
        // 1:1.
        if (specs.showRim) {
            int diameter = specs.width;
            Bitmap frameMap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            BitmapUtility.setDensity(frameMap, canvas.getDensity());

            Canvas borderCanvas = new Canvas(frameMap);
            Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // Insetting the oval by half a pixel on each side keeps the anti-aliased edge and the
            // 0.5 px outline inside the bitmap; radius 200 gives an oval from 0.5 to 399.5.
            float extentXY = (specs.radius * 2.0f) - 0.5f;
            RectF outerRect = new RectF(0.5f, 0.5f, extentXY, extentXY);
            framePaint.setStyle(Paint.Style.FILL);
            // The diagonal gradient from white at top-left to mid gray at bottom-right gives the
            // outer bezel its lit look.
            framePaint.setShader( new LinearGradient( 0.5f, 0.5f, extentXY, extentXY, Color.WHITE, Color.rgb(125, 125, 125),Shader.TileMode.CLAMP));
            borderCanvas.drawOval(outerRect, framePaint);

            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setShader(null);
            framePaint.setColor(Color.rgb(45, 45, 45));
            framePaint.setStrokeWidth(0.5f);
            borderCanvas.drawOval(outerRect, framePaint);
            float radius = specs.radius;
            float left = faceLeft;
            float top = faceTop;
            float right = left + (radius * 2);
            float bottom = top + (radius * 2);
            // faceLeft and faceTop are 0 on rimmed faces, so this rectangle covers the same 0..2r
            // square as the outer oval, without the half-pixel inset.
            RectF faceRect = new RectF(left, top, right, bottom);
            framePaint.setStyle(Paint.Style.FILL);
            // The face disc fades from gray at top-left to secondaryColor at bottom-right.
            framePaint.setShader( new LinearGradient( left, top, right, bottom, Color.rgb(120, 120, 120), secondaryColor,Shader.TileMode.CLAMP));
            borderCanvas.drawOval(faceRect, framePaint);
            // The light edge line is drawn only on faces whose radius is over 100 px; its width is
            // 0.5% of the radius.
            if (specs.radius > 100) {
                framePaint.setStyle(Paint.Style.STROKE);
                framePaint.setShader(null);
                framePaint.setColor(Color.rgb(176, 176, 176));
                framePaint.setStrokeWidth(specs.radius * 0.005f);
                borderCanvas.drawOval(faceRect, framePaint);
            }

            // Clean up inside with a transparent disc
            float innerMargin = 1.01f * outerRadius;
            // innerMargin is 1% beyond outerRadius, so the cleared disc reaches slightly past the
            // face edge. For radius 200, outerRadius 192 gives innerMargin 193.92 and offset 6.08,
            // so the disc spans 6.08 to 393.92 and leaves a ring about 6 px wide. Painting
            // TRANSPARENT in SRC mode clears those pixels instead of blending over them.
            float offset = specs.radius - innerMargin;
            left = faceLeft + offset;
            top = faceTop + offset;
            extentXY = innerMargin * 2;
            right = left + extentXY;
            bottom = top + extentXY;
            RectF innerRect = new RectF(left, top, right, bottom);
            framePaint.setStyle(Paint.Style.FILL);
            framePaint.setColor(Color.TRANSPARENT);
            borderCanvas.drawOval(innerRect, framePaint);

            // The frame is drawn with a null paint, so default SRC_OVER keeps the cleared middle
            // see-through.
            canvas.drawBitmap(frameMap, 0, 0, null);
        }
    }

    /**
     * Returns true only when it drew the arc bitmap onto canvas; the caller uses this to decide
     * whether to composite its mask. It may move specs.moonrise and specs.moonset, so it
     * holds the lock on this while drawing.
     */
    private boolean drawTwilightArea(
            Canvas canvas,
            ClockSpecs.FaceCoords markerCoords,
            float distanceFromCenter,
            PorterDuff.Mode mode,
            boolean drawMarker) 
    {
        // The lock on this serializes the changes made here to specs.moonrise and specs.moonset
        // with the other synchronized draw methods.
        synchronized(this) {
            // Four early exits return false: the path is turned off; the set falls at or before
            // the window start while the rise falls at or after its end, so there is no
            // rise-to-set stretch inside the window; either time is no later than one day past the
            // epoch (86400000 ms); or the rise comes before the set and that whole interval lies
            // outside the window.
            if (!specs.showMoonPath) {
                return false;
            } else if (specs.moonset.getTime() <= specs.windowStart && specs.moonrise.getTime() >= specs.windowEnd) {
                return false;
            } else if (specs.moonset.getTime() <= 86400000L || specs.moonrise.getTime() <= 86400000L) {
                return false;
            } else if (specs.moonrise.getTime() < specs.moonset.getTime() && (specs.moonrise.getTime() > specs.windowEnd || specs.moonset.getTime() < specs.windowStart)) {
                return false;
            } else {
                // The arc is stroked in SRC mode in translucent light gray (alpha 0x60), so within
                // the offscreen bitmap it replaces pixels rather than stacking alpha where the
                // path overlaps itself.
                Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                arcPaint.setStyle(Paint.Style.STROKE);
                arcPaint.setARGB(0x60, 0xdd, 0xdd, 0xdd);
                // Simple ambient mode strokes with the thicker ring width and, when inverted, with
                // full opacity; every other mode uses the tick stroke width.
                if (specs.ambient && specs.simpleAmbient) {
                    arcPaint.setStrokeWidth(ringStrokeWidth);
                    if (specs.inverted) {
                        arcPaint.setAlpha(255);
                    }
                } else {
                    arcPaint.setStrokeWidth(tickStrokeWidth);
                }
                // shadePaint carries the caller's blend mode and is used only for the final
                // compositing of the arc bitmap onto canvas.
                Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                shadePaint.setXfermode(new PorterDuffXfermode(mode));
                // A fresh full-size bitmap is made on every call, so marker holes punched into it
                // cannot damage the target canvas.
                Bitmap arcMap = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
                Canvas arcCanvas = new Canvas(arcMap);
                // With the compass on, the arc canvas is turned by the negative of the rotation
                // around the face center, so the path stays fixed to the sky rather than to the
                // screen.
                if (specs.isCompassEnabled()) {
                    arcCanvas.rotate( -specs.getRotation(), specs.centerX, specs.centerY);
                }
                // Square faces need a path along the square's edges, so the code walks a probe
                // point from corner to corner instead of drawing a circular arc. The probe starts
                // at angle 45 and steps by 90, pointing at the diagonals in turn; its radius is
                // 95% of distanceFromCenter.
                if (specs.isSquare) {
                    ClockSpecs.FaceCoords coords = specs.new FaceCoords(45.0f);
                    coords.radius = distanceFromCenter * 0.95f;
                    // A rise or set that is off the face is pinned to the window start or end
                    // angle at the probe's radius, so the path begins and ends at the window edge.
                    // This writes into the shared specs.moonrise and specs.moonset objects.
                    if (!specs.moonrise.isVisible()) {
                        specs.moonrise.radius = coords.radius;
                        specs.moonrise.setAngle(specs.angleAt(specs.windowStart));
                    }
                    if (!specs.moonset.isVisible()) {
                        specs.moonset.radius = coords.radius;
                        specs.moonset.setAngle(specs.angleAt(specs.windowEnd));
                    }
                    if (specs.moonset.getTime() < specs.moonrise.getTime()) {
                        specs.moonset.setAngle(specs.moonset.getAngle() + 360);  // make dusk come after dawn, so the corner loop works
                    }
                    // Walk the corners of the square face from dawn to dusk
                    Path circuit = new Path();
                    // The path always begins at the rise point. started is true from the outset
                    // only when the set angle is below the first corner (45), in which case the
                    // first check draws one straight line from rise to set.
                    circuit.moveTo(specs.moonrise.getX(), specs.moonrise.getY());
                    boolean started = specs.moonset.getAngle() < coords.getAngle();
                    // Each pass handles four corners, one per block, advancing the probe by 90
                    // degrees after each. Before started, a corner is added and started set once
                    // the probe is past the rise angle and lies beyond the rise point on that
                    // block's axis. After started, the path ends at the set point once the set
                    // lies beyond the current corner on the block's axis; otherwise the corner is
                    // added. The loop exits only through break.
                    while (true) {
                        if (started && coords.getAngle() > specs.moonset.getAngle()) {
                            circuit.lineTo(specs.moonset.getX(), specs.moonset.getY());
                            break;
                        }
                        if (started) {
                            if (specs.moonset.getY() < coords.getY()) {
                                // dusk is above, extend to it
                                circuit.lineTo(specs.moonset.getX(), specs.moonset.getY());
                                break;
                            } else {
                                circuit.lineTo(coords.getX(), coords.getY());
                            }
                        } else if ((coords.getAngle() > specs.moonrise.getAngle()) && specs.moonrise.getX() < coords.getX()) {
                            // First corner past the rise: it is joined to the rise point and
                            // everything after it heads toward the set.
                            circuit.lineTo(coords.getX(), coords.getY());
                            started = true;
                        }
                        // The probe's angle keeps growing past 360. That lets the first check in
                        // the next pass compare it with a set angle that may have been lifted by
                        // 360 earlier.
                        coords.setAngle(coords.getAngle() + 90);

                        if (started) {
                            if (specs.moonset.getX() > coords.getX()) {
                                // dusk is rightward, extend to it
                                circuit.lineTo(specs.moonset.getX(), specs.moonset.getY());
                                break;
                            } else {
                                circuit.lineTo(coords.getX(), coords.getY());
                            }
                        } else if ((coords.getAngle() > specs.moonrise.getAngle()) && specs.moonrise.getY() < coords.getY()) {
                            circuit.lineTo(coords.getX(), coords.getY());
                            started = true;
                        }
                        coords.setAngle(coords.getAngle() + 90);

                        if (started) {
                            if (specs.moonset.getY() > coords.getY()) {
                                // dusk is lower, extend to it
                                circuit.lineTo(specs.moonset.getX(), specs.moonset.getY());
                                break;
                            } else {
                                circuit.lineTo(coords.getX(), coords.getY());
                            }
                        } else if ((coords.getAngle() > specs.moonrise.getAngle()) && specs.moonrise.getX() > coords.getX()) {
                            circuit.lineTo(coords.getX(), coords.getY());
                            started = true;
                        }
                        coords.setAngle(coords.getAngle() + 90);

                        if (started) {
                            if (specs.moonset.getX() < coords.getX()) {
                                // dusk is leftward, extend to it
                                circuit.lineTo(specs.moonset.getX(), specs.moonset.getY());
                                break;
                            } else {
                                circuit.lineTo(coords.getX(), coords.getY());
                            }
                        } else if (specs.moonrise.getY() > coords.getY()) {
                            circuit.lineTo(coords.getX(), coords.getY());
                        }
                        coords.setAngle(coords.getAngle() + 90);
                        // After one full pass started is forced true, so a second pass, if
                        // reached, only walks toward the set point.
                        started = true;
                    }
                    // CornerPathEffect rounds the square corners with radius tickRadius so the
                    // path does not meet at hard points.
                    arcPaint.setPathEffect(new CornerPathEffect(tickRadius));
                    arcCanvas.drawPath(circuit, arcPaint);
                    if (drawMarker) {
                        // drawCoordsDot with sourcePaint replaces a disc of tickRadius + 1 around
                        // the marker with almost clear pixels, leaving a gap in the path where the
                        // body sits.
                        drawCoordsDot(arcCanvas, markerCoords, sourcePaint);
                    }
                    canvas.drawBitmap(arcMap, 0, 0, shadePaint);
                } else if ((specs.moonset.getTime() - specs.moonrise.getTime()) > 86400000L) {
                    // When the set is more than one day (86400000 ms) after the rise, the body
                    // does not set within the span, so a full circle of radius distanceFromCenter
                    // around the face center is drawn.
                    arcCanvas.drawCircle(specs.centerX, specs.centerY, distanceFromCenter, arcPaint);
                    if (drawMarker) {
                        drawCoordsDot(arcCanvas, markerCoords, sourcePaint);
                    }
                    canvas.drawBitmap(arcMap, 0, 0, shadePaint);
                } else {
                    // With rise, set and marker all on the face, the path is the circle through
                    // those three points from findCircleCenter; when that returns null, a straight
                    // chord from rise to set is drawn instead. The circle's radius is the distance
                    // from the found center to the marker.
                    if (markerCoords.isVisible() && specs.moonrise.isVisible() && specs.moonset.isVisible()) {
                        ClockSpecs.FaceCoords coords = specs.findCircleCenter(specs.moonrise, specs.moonset, markerCoords);
                        if (coords == null) {
                            arcCanvas.drawLine(specs.moonrise.getX(), specs.moonrise.getY(), specs.moonset.getX(), specs.moonset.getY(), arcPaint);
                        } else {
                            float circleRadius = (float) Math.hypot(coords.getX() - markerCoords.getX(), coords.getY() - markerCoords.getY());
                            arcCanvas.drawCircle( coords.getX(), coords.getY(), circleRadius, arcPaint);
                        }
                    } else {
                        // Otherwise the path is built from up to two arcs that meet at the marker:
                        // one from the rise side when the observation is after the window start,
                        // and one toward the set side when it is before the window end.
                        RectF arcBounds;
                        float arcCenterX;
                        float arcCenterY;
                        float arcRadius;
                        float startAngle;
                        float endAngle;
                        // drawArc measures angles clockwise from 3 o'clock, so -90 is 12 o'clock.
                        // A face angle is shifted by -90 into that frame, and the sweep is
                        // endAngle - startAngle.
                        if (specs.getMoon().observerTime > specs.windowStart) {
                            // With the rise off the face, the arc runs along the centered circle
                            // from the marker back to 12 o'clock. A marker at face angle 120 gives
                            // start 30, end -90 and a sweep of -120, drawn counter-clockwise.
                            if (!specs.moonrise.isVisible()) {
                                arcCenterX = specs.centerX;
                                arcCenterY = specs.centerY;
                                arcRadius = distanceFromCenter;
                                startAngle = markerCoords.getAngle() - 90;
                                endAngle = -90;
                            } else {
                                // arcRadius is the chord length from rise to marker, and
                                // circleAngle is that chord's direction in screen radians (y
                                // down).
                                arcRadius = (float) Math.hypot(markerCoords.getY() - specs.moonrise.getY(), markerCoords.getX() - specs.moonrise.getX());
                                float circleAngle = (float) Math.atan2(markerCoords.getY() - specs.moonrise.getY(), markerCoords.getX() - specs.moonrise.getX());
                                double radians;
                                // For a gap under 30 degrees, the center sits one chord length
                                // from the rise along the chord turned by -60 degrees, so rise,
                                // marker and center form an equilateral triangle and the circle
                                // passes through both points. The arc starts at the marker's
                                // direction as seen from the center (the marker-to-center angle
                                // plus 180) and sweeps 180 degrees.
                                if ((markerCoords.getAngle() - specs.moonrise.getAngle()) < 30.0f) {
                                    radians = (Math.PI / 3) - circleAngle;
                                    arcCenterX = specs.moonrise.getX() + (float) Math.cos(radians) * arcRadius;
                                    arcCenterY = specs.moonrise.getY() - (float) Math.sin(radians) * arcRadius;
                                    startAngle = (float) Math.toDegrees(Math.atan2(arcCenterY - markerCoords.getY(), arcCenterX - markerCoords.getX())) + 180;
                                    endAngle = startAngle + 180;
                                } else if ((markerCoords.getAngle() - specs.moonrise.getAngle()) < 120.0f) {
                                    // For a gap from 30 to under 120 degrees, the center is placed
                                    // from the marker instead. Since u(c) - u(c - 60°) = u(c +
                                    // 60°), this is the other apex of the equilateral triangle, on
                                    // the opposite side of the chord. Here the arc ends at the
                                    // marker and starts 180 degrees earlier.
                                    radians = (Math.PI / 3) - circleAngle;
                                    arcCenterX = markerCoords.getX() - (float) Math.cos(radians) * arcRadius;
                                    arcCenterY = markerCoords.getY() + (float) Math.sin(radians) * arcRadius;
                                    endAngle = (float) Math.toDegrees(Math.atan2(arcCenterY - markerCoords.getY(), arcCenterX - markerCoords.getX())) + 180;
                                    startAngle = endAngle - 180;
                                } else {
                                    // Crossed the horizon: bend the arc through a point found by intersection
                                    float x4;
                                    // Point (x4, y4) sits one chord length from the marker, turned
                                    // 60 degrees from the chord; when the marker lies left of the
                                    // rise, the chord direction is first reversed by adding pi so
                                    // the turn falls on the same side.
                                    float y4;
                                    if (markerCoords.getX() < specs.moonrise.getX()) {
                                        circleAngle += Math.PI;
                                        radians = (Math.PI / 3) - circleAngle;
                                        x4 = markerCoords.getX() + (float) Math.cos(radians) * arcRadius;
                                        y4 = markerCoords.getY() - arcRadius * (float) Math.sin(radians);
                                    } else {
                                        radians = (Math.PI / 3) - circleAngle;
                                        x4 = markerCoords.getX() - (float) Math.cos(radians) * arcRadius;
                                        y4 = markerCoords.getY() + arcRadius * (float) Math.sin(radians);
                                    }
                                    // For a gap above 180 degrees the first line runs through the
                                    // rise point instead of the marker.
                                    ClockSpecs.FaceCoords throughCoords;
                                    if ((markerCoords.getAngle() - specs.moonrise.getAngle()) > 180) {
                                        throughCoords = specs.moonrise;
                                    } else {
                                        throughCoords = markerCoords;
                                    }
                                    // findIntersection gets two point pairs: the face center with
                                    // throughCoords, and (x4, y4) with the midpoint of the marker
                                    // and the rise. The returned point becomes the arc center.
                                    ClockSpecs.FaceCoords kinkCoords = specs.findIntersection(specs.centerX, specs.centerY, throughCoords.getX(), throughCoords.getY(), x4, y4, (markerCoords.getX() + specs.moonrise.getX()) / 2, (markerCoords.getY() + specs.moonrise.getY()) / 2);
                                    arcCenterX = kinkCoords.getX();
                                    arcCenterY = kinkCoords.getY();
                                    arcRadius = (float) Math.hypot(markerCoords.getY() - arcCenterY, markerCoords.getX() - arcCenterX);
                                    startAngle = (float) Math.toDegrees(Math.atan2(arcCenterY - markerCoords.getY(), arcCenterX - markerCoords.getX())) + 180;
                                    endAngle = (float) Math.toDegrees(Math.atan2(arcCenterY - specs.moonrise.getY(), arcCenterX - specs.moonrise.getX())) + 180;
                                    // Pulling endAngle below startAngle makes the sweep negative,
                                    // so the arc runs counter-clockwise from the marker back to
                                    // the rise. For example, start 40 and end 300 becomes end -60,
                                    // a sweep of -100.
                                    if (endAngle > startAngle) {
                                        endAngle -= 360;
                                    }
                                }
                            }
                            // drawArc takes the bounding square of the circle, so the bounds are
                            // the center plus or minus the radius on both axes.
                            arcBounds = new RectF(arcCenterX - arcRadius, arcCenterY - arcRadius, arcCenterX + arcRadius, arcCenterY + arcRadius);
                            arcCanvas.drawArc(arcBounds, startAngle, endAngle - startAngle, false, arcPaint);
                        }
                        // The setting side mirrors the rising side, with the marker at the start
                        // of the sweep and the set at its end.
                        if (specs.getMoon().observerTime < specs.windowEnd) {
                            // With the set off the face, the arc runs clockwise from the marker to
                            // 12 o'clock, written as 270. A marker at 240 gives start 150 and a
                            // sweep of 120.
                            if (!specs.moonset.isVisible()) {
                                arcCenterX = specs.centerX;
                                arcCenterY = specs.centerY;
                                arcRadius = distanceFromCenter;
                                startAngle = markerCoords.getAngle() - 90;
                                endAngle = 270;
                            } else {
                                // Same chord radius and direction as on the rising side, measured
                                // from the set to the marker.
                                arcRadius = (float) Math.hypot(markerCoords.getY() - specs.moonset.getY(), markerCoords.getX() - specs.moonset.getX());
                                float circleAngle = (float) Math.atan2(markerCoords.getY() - specs.moonset.getY(), markerCoords.getX() - specs.moonset.getX());
                                double radians;
                                // Mirror of the rising branch with the 60-degree turn reversed
                                // (+60): the center is one chord length from the set, and the arc
                                // ends at the marker after a 180-degree sweep.
                                if ((specs.moonset.getAngle() - markerCoords.getAngle()) < 30.0f) {
                                    radians = circleAngle + (Math.PI / 3);
                                    arcCenterX = specs.moonset.getX() + (float) Math.cos(radians) * arcRadius;
                                    arcCenterY = (float) Math.sin(radians) * arcRadius + specs.moonset.getY();
                                    endAngle = (float) Math.toDegrees(Math.atan2(arcCenterY - markerCoords.getY(), arcCenterX - markerCoords.getX())) + 180;
                                    startAngle = endAngle - 180;
                                } else if ((specs.moonset.getAngle() - markerCoords.getAngle()) < 120.0f) {
                                    // The center is the other equilateral apex, placed from the
                                    // marker; the arc starts at the marker and sweeps 180 degrees
                                    // forward.
                                    radians = circleAngle + (Math.PI / 3);
                                    arcCenterX = markerCoords.getX() - (float) Math.cos(radians) * arcRadius;
                                    arcCenterY = markerCoords.getY() - (float) Math.sin(radians) * arcRadius;
                                    startAngle = (float) Math.toDegrees(Math.atan2(arcCenterY - markerCoords.getY(), arcCenterX - markerCoords.getX())) + 180;
                                    endAngle = startAngle + 180;
                                } else {
                                    // Crossed the horizon: bend the arc through a point found by intersection
                                    float x4;
                                    // When the marker is right of the set, the chord direction is
                                    // reversed before the +60 turn and the point is placed from
                                    // the marker; otherwise it is placed from the set. Either way
                                    // y4 is that base y plus arcRadius times the sine.
                                    float y3;
                                    double sine;
                                    if (markerCoords.getX() > specs.moonset.getX()) {
                                        radians = (circleAngle - Math.PI) + (Math.PI / 3);
                                        x4 = markerCoords.getX() + (float) Math.cos(radians) * arcRadius;
                                        y3 = markerCoords.getY();
                                        sine = Math.sin(radians);
                                    } else {
                                        radians = circleAngle + (Math.PI / 3);
                                        x4 = specs.moonset.getX() + (float) Math.cos(radians) * arcRadius;
                                        y3 = specs.moonset.getY();
                                        sine = Math.sin(radians);
                                    }
                                    // The y offset is added after the branch, using the sine kept
                                    // from whichever branch ran.
                                    float y4 = y3 + arcRadius * (float) sine;
                                    ClockSpecs.FaceCoords throughCoords;
                                    if ((specs.moonset.getAngle() - markerCoords.getAngle()) > 180) {
                                        throughCoords = specs.moonset;
                                    } else {
                                        throughCoords = markerCoords;
                                    }
                                    ClockSpecs.FaceCoords kinkCoords = specs.findIntersection(specs.centerX, specs.centerY, throughCoords.getX(), throughCoords.getY(), x4, y4, (markerCoords.getX() + specs.moonset.getX()) / 2, (markerCoords.getY() + specs.moonset.getY()) / 2);
                                    arcCenterX = kinkCoords.getX();
                                    arcCenterY = kinkCoords.getY();
                                    arcRadius = (float) Math.hypot(markerCoords.getY() - arcCenterY, markerCoords.getX() - arcCenterX);
                                    startAngle = (float) Math.toDegrees(Math.atan2(arcCenterY - markerCoords.getY(), arcCenterX - markerCoords.getX())) + 180;
                                    endAngle = (float) Math.toDegrees(Math.atan2(arcCenterY - specs.moonset.getY(), arcCenterX - specs.moonset.getX())) + 180;
                                    // Lifting endAngle above startAngle keeps this sweep positive,
                                    // so the setting arc runs clockwise from the marker to the
                                    // set.
                                    if (endAngle < startAngle) {
                                        endAngle += 360;
                                    }
                                }
                            }
                            arcBounds = new RectF(arcCenterX - arcRadius, arcCenterY - arcRadius, arcCenterX + arcRadius, arcCenterY + arcRadius);
                            arcCanvas.drawArc(arcBounds, startAngle, endAngle - startAngle, false, arcPaint);
                        }
                    }
                    // The marker hole is punched after both arcs are drawn, so it cuts through
                    // both where they meet.
                    if (drawMarker) {
                        drawCoordsDot(arcCanvas, markerCoords, sourcePaint);
                    }
                    canvas.drawBitmap(arcMap, 0, 0, shadePaint);
                }
                // Every branch that passes the early exits reaches this return after drawing, so
                // true means the arc bitmap was composited onto canvas.
                return true;
            }
        }
    }

    /**
     * Draws the sun icon centered on coords. The icon is decoded on every call, and the canvas is
     * translated first and scaled second, so the -xy offsets are in bitmap pixels and the icon
     * stays centered at any scale.
     */
    private void drawSun(Canvas canvas, ClockSpecs.FaceCoords coords) {
        if (debugFlags.enabled) Log.d("ClassicGraphics", "drawSun " + coords.getX() + ", " + coords.getY());
        Bitmap sun = BitmapFactory.decodeResource(resources, R.drawable.sun_icon, new FileOperations.DecodeOptions());
        float xy = sun.getWidth() / 2.0f;
        // The scale is largeHands expressed in density units; largeHands 6 at density 2 gives 3.
        float scale = specs.largeHands / specs.displayMetrics.density;
        Paint sunImage = new Paint(Paint.FILTER_BITMAP_FLAG);
        sunImage.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // save/restore keeps the translate and scale from leaking into later drawing on the same
        // canvas.
        canvas.save();
        canvas.translate(coords.getX(), coords.getY());
        canvas.scale(scale, scale);
        canvas.drawBitmap(sun, -xy, -xy, sunImage);
        canvas.restore();
    }

    /**
     * Maps altitude in radians to a distance from the center, linear from 0 at the zenith (pi/2)
     * to radius - edgeInset at the horizon. For radius 200 and edgeInset 12, altitude pi/4 gives
     * 0.5 * 188 = 94 px. Negative altitudes land beyond that ring: -0.1 gives about 200 px.
     */
    private float altitudeToRadius(double altitude) {
        return (float) (1 - (altitude / (Math.PI / 2))) * (specs.radius - edgeInset);
    }


    /**
     * Draws a filled disc of radius tickRadius + 1 at coords with the supplied paint. It first
     * sets that paint's stroke width to 0 and its anti-aliasing (off in low-bit ambient), and
     * those settings stay on the paint after the call.
     */
    private void drawCoordsDot(Canvas arcCanvas, ClockSpecs.FaceCoords coords, Paint sourcePaint) {
        sourcePaint.setStrokeWidth(0);
        sourcePaint.setAntiAlias(!specs.isLowBitAmbient());
        arcCanvas.save();
        arcCanvas.translate(coords.getX(), coords.getY());
        arcCanvas.drawCircle(0, 0, tickRadius + 1.0f, sourcePaint);
        arcCanvas.restore();
    }

    // Helper class to assemble layout for labels
    private static class LabelLayout extends  Metrics {
        /**
         * Scratch holder for the time label. One instance, labelLayout, is reused for every layout
         * and returned from layoutLabel. layout keeps the last StaticLayout built for a non-empty
         * label, belowHand records which side of the center the label is on, and top is the y at
         * which the block is drawn.
         */
        private float top;
        private StaticLayout layout;
        private boolean belowHand;
        private int lineCount = 0;
    }
    /**
     * Shared and mutable: each layoutLabel call overwrites it, so a returned Metrics is only valid
     * until the next call.
     */
    private final LabelLayout labelLayout = new LabelLayout();

    /**
     * Builds a fresh label paint each time: secondaryColor, the small shadow, subpixel text, and
     * anti-aliasing except in low-bit ambient.
     */
    private TextPaint createLabelPaint() {
        TextPaint labelPaint = new TextPaint();
        labelPaint.setAntiAlias(!specs.isLowBitAmbient());
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setStrokeWidth(0);
        labelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        labelPaint.setFilterBitmap(false);
        labelPaint.setSubpixelText(true);
        labelPaint.setShadowLayer(shadowOffset, shadowOffset, shadowOffset, SHADOW_COLOR);
        labelPaint.setColor(secondaryColor);
        return labelPaint;
    }

    /**
     * Draws the ring of dots at tickRadius2: 16 in compass mode, otherwise hourFormat dots (12 or
     * 24). Angles run i * 2pi / count in radians, and the position comes from specs.getX/getY.
     */
    private void drawTicks(Canvas canvas) {
        float x, y;
        Paint tickPaint = new Paint();
        tickPaint.setAntiAlias(!specs.isLowBitAmbient());
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickPaint.setStrokeWidth(0);
        tickPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        tickPaint.setShadowLayer(shadowOffset, shadowOffset, shadowOffset, SHADOW_COLOR);
        tickPaint.setColor(secondaryColor);
        // With 24 dots, gridMax exceeds 16, so sizes alternate. dotRadius 4 gives 4.8 on even dots
        // and about 3.33 on odd ones.
        float gridMax = specs.isCompassEnabled() ? 16.0f : specs.hourFormat;
        float size;
        for (int i = 0; i < gridMax; i++) {
            if (gridMax <= 16.0f) {
                size = dotRadius;
            } else {
                if (i % 2 == 0) {
                    size = dotRadius * 1.2f;
                } else {
                    size = dotRadius / 1.2f;
                }
            }
            double angle2 = i * 2.0f * 3.1415927f / gridMax;
            y = specs.getY(angle2, tickRadius2);
            // Without a chin there is no cutoff; otherwise dots whose lower edge would cross the
            // chin line are skipped.
            if (!specs.hasChin() || !(y + size > specs.centerY + specs.chinDistance)) {
                // x is computed only for dots that are drawn.
                x = specs.getX(angle2, tickRadius2);
                canvas.drawCircle(x, y, size, tickPaint);
            }
        }
    }

    /**
     * Positions the time label and its icon. A 12-hour or inverted face puts the label below the
     * center, at labelOffset + tickRadius + 0.9 * signTextSize; otherwise it goes above the
     * center, at labelOffset + 1.5 * tickRadius. Then it picks a text size by length, lays the
     * text out, raises top according to the line count, and sizes the icon.
     */
    public Metrics layoutLabel(CharSequence zone) {
        if (specs.inverted || (specs.hourFormat == 12)) {
            labelLayout.top = specs.centerY + labelOffset + tickRadius + (signTextSize * 0.9f);
            labelLayout.belowHand = true;
        } else {
            labelLayout.top = specs.centerY - labelOffset - (tickRadius * 1.5f);
            labelLayout.belowHand = false;
        }
        // For an empty label, no layout is built, so labelLayout.layout keeps whatever the
        // previous call left there. The label is treated as zero lines, and top is raised by 0.6
        // times the text size to make room for the larger icon.
        if (TextUtils.isEmpty(zone)) {
            labelLayout.textSize = numeralTextSize * 1.1f;
            labelLayout.lineCount = 0;
            labelLayout.top -= labelLayout.textSize * 0.6;
        } else {
            // Labels under 16 characters use the full numeral size, those under 32 use 90% of it,
            // and longer ones 80%.
            if (zone.length() < 16) {
                labelLayout.textSize = numeralTextSize;
            } else if (zone.length() < 32) {
                labelLayout.textSize = (numeralTextSize * 0.9f);
            } else {
                labelLayout.textSize = (numeralTextSize * 0.8f);
            }
            TextPaint labelPaint = createLabelPaint();
            labelPaint.setTextSize(labelLayout.textSize);
            // The text wraps at 60% of the face width and is centered within that width; spacing
            // multiplier 1.0 and extra 1.0 px, with font padding included.
            labelLayout.layout = new StaticLayout((zone), labelPaint, (int) (specs.width * 0.6), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
            labelLayout.lineCount = labelLayout.layout.getLineCount();
            // Below the center, the block is lifted by its full height (1.2 per line) so its
            // bottom sits near the anchor. Above the center, it is lifted by half that (0.6 per
            // line). For a two-line label at size 20 below the center, top moves up 48 px.
            if (labelLayout.belowHand) {
                labelLayout.top -= labelLayout.textSize * labelLayout.lineCount * 1.2;
            } else {
                labelLayout.top -= labelLayout.textSize * labelLayout.lineCount * 0.6;
            }
        }
        // The icon scales with the text: 2.5x with no text, 1.8x for one line, 1.5x for more. A
        // one-line label at size 20 gets a 36 px icon.
        labelLayout.iconSize = labelLayout.textSize;
        switch (labelLayout.lineCount) {
            case 0:
                labelLayout.iconSize *= 2.5;
                break;
            case 1:
                labelLayout.iconSize *= 1.8;
                break;
            default:
                labelLayout.iconSize *= 1.5;
                break;
        }
        return labelLayout;
    }

    /**
     * Draws the time label and the optional overlay icon when isDetailed() allows it, and records
     * the area they cover in extraDataRect.
     */
    @Override
    public void drawDial(Canvas canvas) {
        if (!isDetailed()) {
            return;
        }
        // Draw the text label first, so hands overlap
        String timeText = super.getTimeText();
        // layoutLabel runs even for an empty label because the icon placement below reads
        // belowHand, top, lineCount and iconSize from it.
        layoutLabel(timeText);
        if (debugFlags.enabled) Log.d("ClassicGraphics", "drawExtraData at " + labelLayout.top + ": " + timeText);
        // The rectangle is cleared first so a frame with no label or icon reports an empty area.
        extraDataRect.setEmpty();
        if (!TextUtils.isEmpty(timeText)) {
            canvas.save();
            // Centers the layout horizontally; the layout draws from its own top-left corner, so
            // the canvas is translated there and restored afterwards.
            canvas.translate((specs.width -labelLayout.layout.getWidth())/2.0F, labelLayout.top);
            labelLayout.layout.draw(canvas);
            canvas.restore();
            extraDataRect.set((specs.width - labelLayout.layout.getWidth()) / 2f, labelLayout.top,
                    (specs.width + labelLayout.layout.getWidth()) / 2f, labelLayout.top + labelLayout.layout.getHeight());
        }

        // Then any custom clock overlay
        if (!specs.hideIcon && specs.extraIcon != null) {
            // The whole source bitmap is scaled into an iconSize square centered on the face's x
            // center.
            Rect oldRect = new Rect(0, 0, specs.extraIcon.getWidth(), specs.extraIcon.getHeight());
            float top;
            // When the label is below the center the icon sits just above it; otherwise it sits
            // under the text lines, at 1.3 line heights per line.
            if (labelLayout.belowHand) {
                top = labelLayout.top - labelLayout.iconSize;
            } else {
                top = labelLayout.top + labelLayout.textSize * labelLayout.lineCount * 1.3F;
            }
            RectF newRect = new RectF(specs.centerX - (labelLayout.iconSize / 2.0f), top, specs.centerX + (labelLayout.iconSize / 2.0f), top + labelLayout.iconSize);
            canvas.drawBitmap(specs.extraIcon, oldRect, newRect, new Paint(Paint.FILTER_BITMAP_FLAG));
            extraDataRect.union(newRect);
        }
    }

    /**
     * Builds a new face bitmap for the current time and location, holding the lock on this for the
     * whole build. Without a location only the tick dots are drawn. Otherwise, in order: black
     * base and star sky, the full-face shading or the one-sided or two-sided twilight shading
     * built in shadeMap, the radial rim gradient, the sun icon, the rise-to-set arc, the horizon
     * glow and the moon; the tick dots come last, unrotated.
     */
    @Override
    protected Bitmap createFaceBitmap() {
        synchronized(this) {
            if (debugFlags.enabled) Log.d("ClassicGraphics", "drawFaceWithoutNumbers: " + specs.describe());

            // A new bitmap is allocated on every call; the caller owns the result.
            Bitmap faceMap = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
            BitmapUtility.setDensity(faceMap, specs.displayMetrics.densityDpi);
            Canvas canvas = new Canvas(faceMap);
            TextPaint drawPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

            // The early return skips the save() below, so no restore is needed on this path.
            if (specs.getLocation() == null) {
                drawTicks(canvas);
                return faceMap;
            }

            // The compass turns the whole face against the device rotation; an inverted face is
            // turned 180 degrees about the center. Both are undone by the restore before
            // drawTicks.
            canvas.save();
            if (specs.isCompassEnabled()) {
                canvas.rotate(-specs.getRotation(), specs.centerX, specs.centerY);
            } else if (specs.inverted) {
                canvas.rotate(180, specs.centerX, specs.centerY);
            }
            drawPaint.setColor(Color.BLACK);
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // widf is the face's bounding square, with faceLeft and faceTop as its top-left
            // corner.
            RectF widf = new RectF(faceLeft, faceTop, faceLeft + specs.radius * 2, faceTop + specs.radius * 2);

            // overdrawColor is the night-sky shading color; low-bit ambient uses the flat variant.
            int overdrawColor;
            if (!specs.isLowBitAmbient()) {
                overdrawColor = resources.getColor(R.color.night_sky);
            } else {
                overdrawColor = resources.getColor(R.color.night_sky_flat);
            }
            // The base is black painted in SRC mode: the whole bitmap for square faces, just the
            // face disc for round ones. The sky is then drawn with SRC_ATOP so it lands only on
            // that base.
            if (specs.showBackground) {
                if (specs.isSquare) {
                    canvas.drawPaint(drawPaint);
                } else {
                    canvas.drawArc(widf, 0, 360, true, drawPaint);
                }
                // Stars are drawn only outside ambient mode.
                if (!specs.ambient) {
                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    // A bounds-only decode reads the sky image width without allocating it, and
                    // inSampleSize is chosen so the decoded width is still at least about the face
                    // diameter. A 2048 px image on a 200 px radius gives 2048 / 400 = 5.12, so 5;
                    // the decoder rounds this down to a power of two.
                    BitmapFactory.Options options = new FileOperations.DecodeOptions();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(resources, R.drawable.sky, options);
                    options.inSampleSize = Math.max(1, (int) (options.outWidth / (2 * specs.radius)));
                    options.inJustDecodeBounds = false;
                    Bitmap starMap = null;
                    // On OutOfMemoryError the sample size doubles and the decode is retried. Once
                    // inSampleSize reaches 16, no decode is attempted, the loop breaks with
                    // starMap null, and the sky is skipped.
                    do {
                        try {
                            // Southern latitudes use the separate southern sky image.
                            if (options.inSampleSize < 16) {
                                if (specs.getLocation().getLatitude() < 0) {
                                    starMap = BitmapFactory.decodeResource(resources, R.drawable.sky_south, options);
                                } else {
                                    starMap = BitmapFactory.decodeResource(resources, R.drawable.sky, options);
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            Log.w("ClassicGraphics", "OOM in ClassicGraphics loading stars; degrading image to compensate.");
                            options.inSampleSize *= 2;
                            continue;
                        }
                        break;
                    } while (true);
                    if (starMap != null) {
                        // The sky is scaled to the face diameter, and by a further square root of
                        // 2 on square faces so the rotated image still covers the corners.
                        float scale = 2.0f * specs.radius / starMap.getWidth();
                        if (specs.isSquare) {
                            scale *= 1.4142f;
                        }

                        float angle;
                        // The rotation is longitude plus 0.9856 degrees per day of the year,
                        // negated south of the equator. Longitude 10 on day 100 gives 108.56
                        // degrees.
                        if (specs.getLocation().getLatitude() >= 0) {
                            angle = (float) (specs.getLocation().getLongitude() + (specs.dateTime.getDayOfYear() * 0.9856f));
                        } else { // Mirror sky if below the equator
                            angle = (float) -(specs.getLocation().getLongitude() + (specs.dateTime.getDayOfYear() * 0.9856f));
                        }

                        // The rotation is taken about the face center; the scale after it is about
                        // the canvas origin, so the faceLeft/faceTop draw position is scaled too.
                        canvas.save();
                        canvas.translate(specs.centerX, specs.centerY);
                        canvas.rotate(angle);
                        canvas.translate(-specs.centerX, -specs.centerY);
                        canvas.scale(scale, scale);
                        canvas.drawBitmap(starMap, faceLeft, faceTop, drawPaint);
                        canvas.restore();
                    }
                }
            }
            // overdrawPaint copies drawPaint and then paints with SRC_ATOP, so its radial gradient
            // only tints pixels already drawn. The gradient stays overdrawColor out to 75% of the
            // radius, then blends to ClockPalette.dayColor at the edge.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            Paint overdrawPaint = new Paint();
            overdrawPaint.set(drawPaint);
            overdrawPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

            int[] colorList = new int[] { overdrawColor, overdrawColor, ClockPalette.dayColor };
            float[] posList = new float[] { 0, 0.75f, 1 };
            overdrawPaint.setShader( new RadialGradient( specs.centerX, specs.centerY, specs.radius, colorList, posList, Shader.TileMode.CLAMP ));

            specs.setRadius(secondHandLength);

            // The position from specs.getMoon() supplies the marker placed at sunCoords. With the
            // compass on, its distance comes from its altitude; otherwise it sits at labelOffset.
            // An off-face angle is clamped to 0..360.
            AstroCalc.OrbitalPosition sunDetails = specs.getMoon();
            float sunRadius;
            if (specs.isCompassEnabled()) {
                sunRadius = altitudeToRadius(sunDetails.altitude());
            } else {
                sunRadius = labelOffset;
            }
            ClockSpecs.FaceCoords sunCoords = specs.new FaceCoords(sunDetails.observerTime, sunRadius);
            if (!sunCoords.isVisible()) {
                sunCoords.setAngle(Math.max(0.0f, Math.min(360.0f, sunCoords.getAngle())));
            }

            // On a face with a background and no compass, a black disc is drawn under the marker
            // with drawPaint in SRC mode; drawCoordsDot also sets drawPaint's stroke width and
            // anti-aliasing.
            if (specs.showBackground && !specs.isCompassEnabled()) {
                drawPaint.setColor(Color.BLACK);
                drawCoordsDot(canvas, sunCoords, drawPaint);
            }

            // moonAlt and moonCoords come from specs.getSun(). moonCoords sets the reference time
            // for the horizon and twilight points and carries the sun icon.
            double moonAlt = (float) specs.getSun().altitude();
            ClockSpecs.FaceCoords moonCoords = specs.new FaceCoords(specs.getSun().observerTime, altitudeToRadius(moonAlt));
            // In compass mode the angle is forced to 0 when the latitude is below the declination
            // (converted to degrees), and to 180 otherwise.
            if (specs.isCompassEnabled()) {
                if (specs.getLocation().getLatitude() < Math.toDegrees(specs.getSun().decl)) {
                    moonCoords.setAngle(0.0f);
                } else {
                    moonCoords.setAngle(180.0f);
                }
            }

            // sunDet is a SunPosition 12 hours (43200000 ms) after moonCoords' time; its altitude
            // is used as twilightAltitude when both twilight points fall inside the window.
            Date stub = new Date(moonCoords.getTime() + 43200000L);
            AstroCalc.OrbitalPosition sunDet = new AstroCalc.SunPosition(stub.getTime(), specs.getLocation());
            long moonTime = moonCoords.getTime();
            // Four reference points on the face, built with the same constructor and differing
            // only in altitude, radius and the trailing 2 or 3: the HORIZON_ALTITUDE pair sits on
            // ringRadius, and the specs.twilightAltitude pair on outerRadius.
            ClockSpecs.FaceCoords standardDawnFace = specs.new FaceCoords(AstroCalc.SunPosition.class, HORIZON_ALTITUDE, moonTime, ringRadius, 2);
            ClockSpecs.FaceCoords standardDuskFace = specs.new FaceCoords(AstroCalc.SunPosition.class, HORIZON_ALTITUDE, moonTime, ringRadius, 3);
            ClockSpecs.FaceCoords observerDawnFace = specs.new FaceCoords(AstroCalc.SunPosition.class, specs.twilightAltitude, moonTime, outerRadius, 2);
            ClockSpecs.FaceCoords observerDuskFace = specs.new FaceCoords(AstroCalc.SunPosition.class, specs.twilightAltitude, moonTime, outerRadius, 3);
            RectF shadeRect;
            // On square faces the shade rectangle is the circle through the corners (1.415 *
            // radius), so wedges drawn from the center reach the corners.
            if (specs.isSquare) {
                float faceRadius1 = specs.radius * 1.415f; // Diagonal of the square face
                shadeRect = new RectF(specs.centerX - faceRadius1, specs.centerY - faceRadius1, specs.centerX + faceRadius1, specs.centerY + faceRadius1);
            } else {
                shadeRect = widf;
            }

            // Three cases set refAltitude and skipShading: a horizon crossing on the face shades
            // normally; otherwise a moonAlt below the horizon point's altitude shades normally
            // with that as reference; otherwise the whole face is covered and no twilight shading
            // follows.
            drawPaint.setColor(overdrawColor);
            double refAltitude;
            boolean skipShading;
            if (standardDawnFace.isVisible() || standardDuskFace.isVisible()) {
                refAltitude = standardDawnFace.getAltitude();
                skipShading = false;
            } else if (moonAlt < standardDawnFace.getAltitude()) {
                refAltitude = moonAlt;
                skipShading = false;
            } else {
                // No horizon crossing in view: cover the whole face
                drawPaint.setShader(null);
                // Full coverage: the shader is cleared and the alpha restored, and the disc, or
                // the corner-covering circle on square faces, is filled in SRC mode; round
                // non-low-bit faces then get the radial gradient on top.
                drawPaint.setAlpha(0xff);
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                canvas.drawArc(shadeRect, 0, 360, true, drawPaint);
                if (!specs.isSquare && !specs.isLowBitAmbient()) {
                    canvas.drawArc(shadeRect, 0, 360, true, overdrawPaint);
                }
                skipShading = true;
                refAltitude = 0.0;
            }

            // twilightAltitude also has three cases: both twilight offsets 0 uses the twilight
            // point's own altitude; twilight points that overlap the window use sunDet's altitude
            // and are pushed 1 ms outside the window; any other case skips the shading.
            double twilightAltitude;
            if (observerDawnFace.getOffsetMillis() == 0 && observerDuskFace.getOffsetMillis() == 0) {
                twilightAltitude = observerDawnFace.getAltitude();
            } else if (observerDawnFace.getTime() <= specs.windowEnd && observerDuskFace.getTime() >= specs.windowStart) {
                twilightAltitude = sunDet.altitude();
                observerDawnFace.setTime(specs.windowStart - 1);
                observerDuskFace.setTime(specs.windowEnd + 1);
            } else {
                twilightAltitude = 0.0;
                skipShading = true;
            }

            // All twilight shading goes into this separate bitmap first and is composited onto the
            // face in one draw further down.
            Bitmap shadeMap = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
            BitmapUtility.setDensity(shadeMap, specs.displayMetrics.densityDpi);
            Canvas shadeCanvas = new Canvas(shadeMap);
            if (!skipShading) {
                // This branch runs unless both horizon points or both twilight points are on the
                // face.
                if (!(standardDawnFace.isVisible() && standardDuskFace.isVisible())
                        && !(observerDawnFace.isVisible() && observerDuskFace.isVisible())) {
                    // Only one side of the twilight is on the face
                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    // The first four branches set horizonFace, twilightFace and dawnSide together;
                    // twilightFace starts as the dusk twilight point and is replaced on the dawn
                    // branches.
                    long halfWindow;
                    boolean dawnSide;
                    ClockSpecs.FaceCoords horizonFace;
                    ClockSpecs.FaceCoords twilightFace = observerDuskFace;
                    // With the dawn horizon on the face, a twilight lead of more than half the
                    // window is cut to exactly half the window before the horizon; a 24 h window
                    // allows at most 12 h. Otherwise the twilight angle is stepped down by 360
                    // until it is not past the horizon angle, so the span in the fade below comes
                    // out negative.
                    if (standardDawnFace.isVisible()) {
                        long dawnLead = standardDawnFace.getTime() - observerDawnFace.getTime();
                        halfWindow = (specs.windowEnd - specs.windowStart) / 2;
                        if (dawnLead > halfWindow) {
                            observerDawnFace.setTime(standardDawnFace.getTime() - (specs.windowEnd - specs.windowStart) / 2);
                        } else {
                            while (observerDawnFace.getAngle() > standardDawnFace.getAngle()) {
                                observerDawnFace.setAngle(observerDawnFace.getAngle() - 360);
                            }
                        }
                        twilightFace = observerDawnFace;
                        horizonFace = standardDawnFace;
                        dawnSide = true;
                    } else if (standardDuskFace.isVisible()) {
                        // Mirror case for dusk: the lag is capped at half the window after the
                        // horizon, or the twilight angle is stepped up by 360 until it is not
                        // before the horizon angle.
                        long duskLag = observerDuskFace.getTime() - standardDuskFace.getTime();
                        halfWindow = (specs.windowEnd - specs.windowStart) / 2;
                        if (duskLag > halfWindow) {
                            observerDuskFace.setTime(standardDuskFace.getTime() + (specs.windowEnd - specs.windowStart) / 2);
                        } else {
                            while (observerDuskFace.getAngle() < standardDuskFace.getAngle()) {
                                observerDuskFace.setAngle(observerDuskFace.getAngle() + 360);
                            }
                        }
                        horizonFace = standardDuskFace;
                        dawnSide = false;
                    } else if (observerDawnFace.isVisible()) {
                        // When only a twilight point is on the face, the window end (for dawn) or
                        // start (for dusk) at outerRadius stands in for the horizon.
                        horizonFace = specs.new FaceCoords(specs.windowEnd, outerRadius);
                        twilightFace = observerDawnFace;
                        dawnSide = true;
                    } else if (observerDuskFace.isVisible()) {
                        horizonFace = specs.new FaceCoords(specs.windowStart, outerRadius);
                        dawnSide = false;
                    } else {
                        // With no horizon or twilight point on the face, horizonFace is null and
                        // nothing is drawn in this branch.
                        dawnSide = false;
                        horizonFace = null;
                        twilightFace = null;
                    }

                    if (horizonFace != null) {
                        // The fade uses ArcCoords three quarters of the way out, offset 48.19
                        // degrees from the horizon angle. arcOffset (90 or 270) turns the
                        // ArcCoords angle into the start of a 180-degree half-circle sweep.
                        float arcRadius = outerRadius * 3.0f / 4.0f;
                        ClockSpecs.ArcCoords arcCoords;
                        int arcOffset;
                        if (dawnSide) {
                            arcCoords = specs.new ArcCoords(horizonFace.getAngle() - 48.19f, arcRadius);
                            arcOffset = 90;
                        } else {
                            arcCoords = specs.new ArcCoords(horizonFace.getAngle() + 48.19f, arcRadius);
                            arcOffset = 270;
                        }
                        // Simple ambient draws only an outline: on square faces a line from the
                        // center to the horizon point, on round faces one half-circle arc.
                        if (specs.ambient && specs.simpleAmbient) {
                            drawPaint.setStyle(Paint.Style.STROKE);
                            drawPaint.setStrokeWidth(ringStrokeWidth);
                            if (specs.inverted) {
                                drawPaint.setColor(Color.LTGRAY);
                            }
                            if (specs.isSquare) {
                                shadeCanvas.drawLine(specs.centerX, specs.centerY, horizonFace.getX(), horizonFace.getY(), drawPaint);
                            } else {
                                ClockSpecs.ArcCoords outlineCoords = specs.new ArcCoords(arcCoords.getAngle(), arcCoords.radius);
                                outlineCoords.setArcRadius(arcCoords.arcRadius);
                                shadeCanvas.drawArc(outlineCoords.bounds, outlineCoords.getAngle() - arcOffset, 180, false, drawPaint);
                            }
                        } else {
                            // The dark side is filled as a wedge from the center. On a round face
                            // with the dawn horizon before 180, only half of the remaining 360 -
                            // angle is filled here; angle 100 gives a 130-degree wedge, and sweep
                            // stays 130 so the rest is filled after the fade. In every other case
                            // the full wedge is drawn now and sweep is 0.
                            drawPaint.setStyle(Paint.Style.FILL);
                            drawPaint.setStrokeWidth(1);
                            float sweep;
                            if (dawnSide) {
                                if (!specs.isSquare && horizonFace.getAngle() < 180) {
                                    sweep = (360 - horizonFace.getAngle()) / 2.0f;
                                    shadeCanvas.drawArc(shadeRect, horizonFace.getArcAngle(), sweep, true, drawPaint);
                                } else {
                                    shadeCanvas.drawArc(shadeRect, horizonFace.getArcAngle(), 360 - horizonFace.getAngle(), true, drawPaint);
                                    sweep = 0;
                                }
                            } else {
                                // Dusk mirror: on a round face past 180, half the angle is filled
                                // backward from the horizon; otherwise the wedge runs from 12
                                // o'clock (-90) through the horizon angle.
                                if (!specs.isSquare && horizonFace.getAngle() > 180) {
                                    sweep = horizonFace.getAngle() / 2.0f;
                                    shadeCanvas.drawArc(shadeRect, horizonFace.getArcAngle(), -sweep, true, drawPaint);
                                } else {
                                    shadeCanvas.drawArc(shadeRect, -90, horizonFace.getAngle(), true, drawPaint);
                                    sweep = 0;
                                }
                            }
                            // Low-bit ambient skips the soft fade and keeps only the hard-edged
                            // wedge.
                            if (!specs.isLowBitAmbient()) {
                                if (specs.isSquare) {
                                    // Fade the twilight with a sweep gradient
                                    float gradientRadius = specs.radius * 1.412f;
                                    // The square-face fade is drawn straight onto canvas, not into
                                    // shadeMap, as a sweep gradient wedge whose width is 1.8 times
                                    // the arc-angle gap between horizon and twilight. A 10-degree
                                    // gap gives an 18-degree wedge with gradient stops at 0 and
                                    // 0.05. The rotation lines up the transparent end (0) with the
                                    // day side.
                                    RectF gradientRect = new RectF(specs.centerX - gradientRadius, specs.centerY - gradientRadius, specs.centerX + gradientRadius, specs.centerY + gradientRadius);
                                    canvas.save();
                                    float gradientSweep;
                                    int[] gradientColors;
                                    if (dawnSide) {
                                        gradientSweep = (horizonFace.getArcAngle() - twilightFace.getArcAngle()) * 1.8f;
                                        gradientColors = new int[] { 0, overdrawColor };
                                        canvas.rotate(horizonFace.getArcAngle() - gradientSweep + 1.0f, specs.centerX, specs.centerY);
                                    } else {
                                        gradientSweep = (twilightFace.getArcAngle() - horizonFace.getArcAngle()) * 1.8f;
                                        gradientColors = new int[] { overdrawColor, 0 };
                                        canvas.rotate(horizonFace.getArcAngle() - 1.0f, specs.centerX, specs.centerY);
                                    }
                                    float[] gradientStops = { 0, gradientSweep / 360.0f };
                                    drawPaint.setShader(new SweepGradient(specs.centerX, specs.centerY, gradientColors, gradientStops));
                                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                                    canvas.drawArc(gradientRect, 0, gradientSweep, true, drawPaint);
                                    canvas.restore();
                                } else {
                                    // Fade the twilight with a series of half-circle strokes
                                    drawPaint.setStrokeWidth(outerRadius / 50.0f);
                                    // Round faces fade with half-circle strokes, 1/50 of
                                    // outerRadius wide, drawn in SRC mode so each stroke replaces
                                    // the one before it.
                                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                    drawPaint.setStyle(Paint.Style.STROKE);
                                    drawPaint.setAntiAlias(!specs.isLowBitAmbient());
                                    // span is the signed angle from horizon to twilight, and step
                                    // is its sign, so rings advance one degree toward the twilight
                                    // side. limit stops the fade at 35 degrees and keeps it within
                                    // the face's 0..360 range. Dawn with span -20 at horizon 100
                                    // gives max(-20, max(-35, -100)) = -20.
                                    float span = twilightFace.getAngle() - horizonFace.getAngle();
                                    float fadeEnd = arcCoords.getArcAngle() + span;
                                    float step = Math.signum(span);
                                    float limit = dawnSide
                                            ? Math.max(span, Math.max(-35.0f, -horizonFace.getAngle()))
                                            : Math.min(span, Math.min(35.0f, 360.0f - horizonFace.getAngle()));
                                    float stopAngle = arcCoords.getArcAngle() + limit;
                                    // The first ring starts one step behind arcCoords, so the fade
                                    // begins just on the day side of the wedge's edge.
                                    ClockSpecs.ArcCoords ringCoords = specs.new ArcCoords(arcCoords.getAngle() - step, arcCoords.radius);
                                    ringCoords.setArcRadius(arcCoords.arcRadius);
                                    while (true) {
                                        // Alpha is ((fadeEnd - ringAngle) / span) raised to 0.6,
                                        // times 255, clamped to 0..255. With span -20 and a ring
                                        // 10 degrees in, the ratio is 0.5, giving 0.66, about 168.
                                        drawPaint.setAlpha((int) Math.max(0.0, Math.min(255.0, Math.pow((fadeEnd - ringCoords.getArcAngle()) / span, 0.6f) * 255.0)));
                                        if (debugFlags.enabled) Log.v("ClassicGraphics", "angle = " + ringCoords.getArcAngle() + ", bounds = " + ringCoords.bounds.toString());
                                        shadeCanvas.drawArc(ringCoords.bounds, ringCoords.getAngle() - arcOffset, 180, false, drawPaint);
                                        boolean done;
                                        // The loop draws the ring that passes stopAngle and then
                                        // stops; the direction of the test follows the sign of
                                        // step.
                                        if (step > 0) {
                                            done = ringCoords.getArcAngle() > stopAngle;
                                        } else {
                                            done = ringCoords.getArcAngle() < stopAngle;
                                        }
                                        if (done) {
                                            break;
                                        }
                                        ringCoords = specs.new ArcCoords(ringCoords.getAngle() + step, arcCoords.radius);
                                        ringCoords.setArcRadius(arcCoords.arcRadius);
                                    }
                                    // Back to opaque fill for the part of the dark side that was
                                    // held back when the wedge was split in half.
                                    drawPaint.setStyle(Paint.Style.FILL);
                                    drawPaint.setAlpha(255);
                                    // The extra degree overlaps the wedge edge so no hairline gap
                                    // shows between the two fills.
                                    if (sweep > 0) {
                                        if (dawnSide) {
                                            shadeCanvas.drawArc(shadeRect, 270, -sweep - 1.0f, true, drawPaint);
                                        } else {
                                            shadeCanvas.drawArc(shadeRect, -90, sweep + 1.0f, true, drawPaint);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Both sides of the twilight are on the face
                    ClockSpecs.FaceCoords pivotFace;
                    // Here the shading is the disc, or its complement, of the circle through the
                    // two horizon points and a pivot point.
                    ClockSpecs.FaceCoords centerFace;
                    // When refAltitude is below the horizon altitude, which happens only in the
                    // moonAlt case, the pivot is the rim point at moonCoords' angle and is itself
                    // used as the circle center.
                    if (refAltitude < standardDawnFace.getAltitude()) {
                        pivotFace = specs.new ArcCoords(moonCoords.getAngle(), specs.radius);
                        centerFace = pivotFace;
                    } else {
                        if (!(twilightAltitude > observerDawnFace.getAltitude())) {
                            // Unless twilightAltitude exceeds the twilight point's altitude, the
                            // pivot is the midpoint between moonCoords and the face center,
                            // truncated to whole pixels.
                            pivotFace = specs.coordsAt((int) (moonCoords.getX() + specs.centerX) / 2, (int) (moonCoords.getY() + specs.centerY) / 2);
                        } else {
                            // Otherwise the pivot sits diametrically opposite moonCoords at the
                            // same radius.
                            pivotFace = specs.new FaceCoords(moonCoords.getTime(), moonCoords.radius);
                            pivotFace.setAngle(moonCoords.getAngle() + 180);
                        }
                        // findCircleCenter may return null; the branch below handles that with rim
                        // arcs.
                        centerFace = specs.findCircleCenter(standardDawnFace, standardDuskFace, pivotFace);
                    }
                    drawPaint.setStyle(Paint.Style.FILL);
                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    if (centerFace == null) {
                        // No circle fits: fade with concentric arcs along the rim
                        float startAngle = observerDawnFace.getArcAngle();
                        // startAngle and endAngle come from the two twilight points, and fade is
                        // the signed gap from the dawn twilight point to the dawn horizon point.
                        float endAngle = observerDuskFace.getArcAngle();
                        float fade = standardDawnFace.getArcAngle() - startAngle;
                        int direction = fade < 0 ? -1 : 1;
                        // The fade is widened to at least 6 degrees, with the start and end moved
                        // outward from the horizon points to match.
                        if (Math.abs(fade) < 6.0f) {
                            fade = direction * 6;
                            startAngle = standardDawnFace.getArcAngle() - fade;
                            endAngle = standardDuskFace.getArcAngle() + fade;
                        }
                        // Each pass narrows the arc by one degree at each end and raises alpha
                        // along (offset / fade) raised to 0.7; fade 10 at step 5 gives 0.5 raised
                        // to 0.7, about 0.62, or 157. With FILL and useCenter false, each arc
                        // fills the region between the arc and its chord.
                        int step = 0;
                        while (true) {
                            float offset = step;
                            drawPaint.setAlpha((int) Math.max(0.0, Math.min(255.0, Math.pow(offset / fade, 0.7f) * 255.0)));
                            boolean done;
                            if (direction > 0) {
                                shadeCanvas.drawArc(shadeRect, startAngle + offset, endAngle - startAngle - step * 2, false, drawPaint);
                                done = offset > fade;
                            } else {
                                // For a negative direction, 360 is subtracted so the sweep keeps
                                // running the long way round from start to end.
                                shadeCanvas.drawArc(shadeRect, startAngle + offset, endAngle - startAngle - step * 2 - 360.0f, false, drawPaint);
                                done = offset < fade;
                            }
                            step += direction;
                            if (done) {
                                break;
                            }
                        }
                    } else {
                        // circleRadius sets the shaded disc; fadeRadius, where it differs, is the
                        // far edge of the soft fade band.
                        float fadeRadius;
                        float circleRadius;
                        // When the twilight altitude is higher and a horizon point is on the face,
                        // the circle runs through the dawn horizon point and there is no fade
                        // band.
                        if (twilightAltitude > observerDawnFace.getAltitude()
                                && (standardDawnFace.isVisible() || standardDuskFace.isVisible())) {
                            circleRadius = (float) Math.hypot(centerFace.getX() - standardDawnFace.getX(), centerFace.getY() - standardDawnFace.getY());
                            fadeRadius = 0.0f;
                        } else {
                            // Otherwise the circle passes through the pivot, and the fade band
                            // reaches out to whichever twilight point is on the face.
                            circleRadius = (float) Math.hypot(centerFace.getX() - pivotFace.getX(), centerFace.getY() - pivotFace.getY());
                            boolean flip;
                            if (observerDawnFace.isVisible()) {
                                fadeRadius = (float) Math.hypot(centerFace.getX() - observerDawnFace.getX(), centerFace.getY() - observerDawnFace.getY());
                                // flip is set when the twilight point is nearer to moonCoords by
                                // angle than the matching horizon point; the fade band is then
                                // mirrored across the circle to the other side.
                                flip = standardDawnFace.isVisible()
                                        && Math.abs(moonCoords.getAngle() - observerDawnFace.getAngle()) < Math.abs(moonCoords.getAngle() - standardDawnFace.getAngle());
                            } else if (observerDuskFace.isVisible()) {
                                fadeRadius = (float) Math.hypot(centerFace.getX() - observerDuskFace.getX(), centerFace.getY() - observerDuskFace.getY());
                                flip = standardDuskFace.isVisible()
                                        && Math.abs(moonCoords.getAngle() - observerDuskFace.getAngle()) < Math.abs(moonCoords.getAngle() - standardDuskFace.getAngle());
                            } else {
                                flip = false;
                                fadeRadius = 0.0f;
                            }
                            // fadeRadius becomes 2 * circleRadius - fadeRadius; circle 100 with
                            // fade 80 gives 120.
                            if (flip) {
                                fadeRadius += (circleRadius - fadeRadius) * 2.0f;
                            }
                        }
                        // Simple ambient strokes only the boundary circle, in the thick ring
                        // width.
                        if (specs.ambient && specs.simpleAmbient) {
                            drawPaint.setStyle(Paint.Style.STROKE);
                            drawPaint.setStrokeWidth(ringStrokeWidth);
                            if (specs.inverted) {
                                drawPaint.setColor(Color.LTGRAY);
                            }
                            shadeCanvas.drawCircle(centerFace.getX(), centerFace.getY(), circleRadius, drawPaint);
                        } else {
                            boolean inverse;
                            // If the fade lies outside the circle, the disc is filled and the fade
                            // rings grow outward from its edge.
                            if (!(fadeRadius < circleRadius)) {
                                shadeCanvas.drawCircle(centerFace.getX(), centerFace.getY(), circleRadius, drawPaint);
                                inverse = false;
                            } else {
                                // Shade outside the circle instead of inside
                                shadeCanvas.drawRect(0, 0, specs.width, specs.height, drawPaint);
                                // Otherwise the whole bitmap is filled and the disc is punched out
                                // with sourcePaint, so the shade lies outside the circle. The
                                // radii are swapped so the loop still counts upward, from the old
                                // fade radius to one pixel past the circle, and inverse flips the
                                // alpha ramp.
                                shadeCanvas.drawCircle(centerFace.getX(), centerFace.getY(), circleRadius, sourcePaint);
                                inverse = true;
                                float swap = fadeRadius;
                                fadeRadius = circleRadius + 1.0f;
                                circleRadius = swap;
                            }
                            // Low-bit ambient keeps only the hard edge.
                            if (!specs.isLowBitAmbient()) {
                                drawPaint.setStyle(Paint.Style.STROKE);
                                drawPaint.setStrokeWidth(2.0f);
                                float fadeWidth = Math.abs(fadeRadius - circleRadius);
                                // One-pixel steps with 2 px strokes leave no gaps. With circle 100
                                // and fade 120, the ring at 110 has fraction 0.5 and alpha 0.5
                                // raised to 0.8, about 0.57, or 146.
                                for (; circleRadius < fadeRadius; circleRadius += 1.0f) {
                                    float fraction = (fadeRadius - circleRadius) / fadeWidth;
                                    if (inverse) {
                                        fraction = 1.0f - fraction;
                                    }
                                    drawPaint.setAlpha((int) Math.max(0.0, Math.min(255.0, Math.pow(fraction, 0.8f) * 255.0)));
                                    shadeCanvas.drawCircle(centerFace.getX(), centerFace.getY(), circleRadius, drawPaint);
                                }
                                drawPaint.setAlpha(255);
                            }
                        }
                    }
                }

                // Outside simple ambient, the rim gradient is laid over the round face in
                // shadeMap, and the sun icon is drawn at moonCoords when it is on the face and
                // above the horizon altitude.
                if (!specs.simpleAmbient || !specs.ambient) {
                    if (!specs.isSquare && !specs.isLowBitAmbient()) {
                        shadeCanvas.drawArc(widf, 0, 360, true, overdrawPaint);
                    }
                    if (!specs.isCompassEnabled() && specs.showSun && moonCoords.isVisible() && moonAlt > HORIZON_ALTITUDE) {
                        drawSun(shadeCanvas, moonCoords);
                    }
                }

                // With a background, shadeMap is drawn with SRC_ATOP so it only covers painted
                // face pixels. Without one on a round face, the canvas is first filled black and
                // the disc cut back out with DST_OUT; SRC_OUT then lets the shade land only where
                // the canvas is clear (inside the disc) and clears the black outside. Square faces
                // without a background keep drawPaint's current mode.
                if (specs.showBackground) {
                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                } else if (!specs.isSquare) {
                    drawPaint.setColor(Color.BLACK);
                    drawPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPaint(drawPaint);
                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawArc(widf, 0, 360, true, drawPaint);
                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                }
                // setFlags replaces all flags, which also turns off anti-aliasing on drawPaint for
                // the rest of the method.
                drawPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(shadeMap, 0, 0, drawPaint);
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                // tryAcquire does not wait: if another render holds specs.updateLock, the arc is
                // skipped for this face and the lock is not released, since it was not taken.
                if (!specs.isCompassEnabled() && specs.updateLock.tryAcquire()) {
                    try {
                        if (specs.showBackground) {
                            drawTwilightArea(canvas, sunCoords, sunRadius, PorterDuff.Mode.SRC_ATOP, true);
                        } else if (specs.isSquare) {
                            drawTwilightArea(canvas, sunCoords, sunRadius, PorterDuff.Mode.SRC_OVER, true);
                        } else {
                            // On a round face without a background, shadeMap is reused as a mask:
                            // filled black in SRC, the disc cut out with DST_OUT, and the arc
                            // drawn into it with SRC_OUT so it survives only inside the disc. That
                            // mask is put onto the face only when drawTwilightArea reports that it
                            // drew.
                            drawPaint.setColor(Color.BLACK);
                            drawPaint.setStyle(Paint.Style.FILL);
                            shadeCanvas.drawPaint(drawPaint);
                            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                            shadeCanvas.drawArc(widf, 0, 360, true, drawPaint);
                            if (drawTwilightArea(shadeCanvas, sunCoords, sunRadius, PorterDuff.Mode.SRC_OUT, true)) {
                                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                                canvas.drawBitmap(shadeMap, 0, 0, drawPaint);
                            }
                        }
                    } finally {
                        specs.updateLock.release();
                    }
                }

                // Glow where the sun crosses the horizon
                if ((!specs.simpleAmbient || !specs.ambient) && specs.showSunMarkers && !specs.isLowBitAmbient()) {
                    // The core glow has radius 5 * largeHands and the halo 8 times that;
                    // largeHands 4 gives 20 px and 160 px. SRC_ATOP keeps both on already-painted
                    // pixels.
                    float glowRadius = specs.largeHands * 5.0f;
                    drawPaint.setStyle(Paint.Style.FILL);
                    drawPaint.setAntiAlias(true);
                    drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    ClockSpecs.FaceCoords[] markerFaces = { standardDawnFace, standardDuskFace };
                    for (int i = 0; i < 2; i++) {
                        ClockSpecs.FaceCoords markerFace = markerFaces[i];
                        if (markerFace.isVisible()) {
                            float x = markerFace.getX();
                            float y = markerFace.getY();
                            // A crossing below the horizon line slides along its angle onto the
                            // line. The tangent term sets the horizontal spot at chinDistance
                            // from the center.
                            if (specs.hasChin() && y > specs.centerY + specs.chinDistance) {
                                // At face angle 180 the tangent is 0, so the glow slides straight
                                // up to centerX on the chin line.
                                x = specs.centerX - specs.chinDistance * (float) Math.tan(Math.toRadians(markerFace.getAngle()));
                                y = specs.centerY + specs.chinDistance;
                            }
                            float haloRadius = 8.0f * glowRadius;
                            drawPaint.setShader(new RadialGradient(x, y, haloRadius, SUN_GLOW_COLOR, SUN_GLOW_CLEAR, Shader.TileMode.CLAMP));
                            canvas.drawCircle(x, y, haloRadius, drawPaint);
                            drawPaint.setShader(null);
                            drawPaint.setColor(ClockPalette.sunColor);
                            canvas.drawCircle(x, y, glowRadius, drawPaint);
                        }
                    }
                }
            }

            // The moon is drawn under the same non-waiting lock as the arc, outside compass mode
            // only.
            if (!specs.isCompassEnabled() && specs.updateLock.tryAcquire()) {
                try {
                    MoonPhase moonPhase = new MoonPhase(sunDetails.observerTime);
                    // With a background, a marker angle of exactly 0 or 360 (for instance after
                    // the clamp above) gets a flat gray moon; otherwise it is white at alpha 224.
                    if (specs.showBackground && sunCoords.getAngle() % 360.0f == 0.0) {
                        moonPaint.setColor(Color.rgb(207, 207, 207));
                    } else {
                        moonPaint.setColor(Color.WHITE);
                        moonPaint.setAlpha(224);
                    }
                    drawBitmapAtCoords(canvas, drawMoon(moonPhase, moonPaint), sunCoords, moonPaint);
                } finally {
                    specs.updateLock.release();
                }
            }

            // The restore undoes the compass or inverted rotation, so the tick dots are drawn in
            // screen orientation on top of everything.
            canvas.restore();
            drawTicks(canvas);
            return faceMap;
        }
    }

    /**
     * Draws the hour hand, its hub and the fake lighting on both of them around the canvas origin.
     * The hand and hub land at the face center only if the caller has put the origin there, and
     * angle is a rotation in degrees. Compass mode draws no hands.
     */
    @Override
    public void drawHourHand( Canvas canvas, float angle ) {
        synchronized( this ) {
            if (specs.isCompassEnabled()) return;

            if (debugFlags.enabled) Log.v("ClassicGraphics", "drawHourHand: " + handPath.isEmpty() );

            // Builds handPath on first use; maxRadius comes from the base class.
            if (handPath.isEmpty()) updatePaths(maxRadius);

            // This local shadowOffset hides the field: hands use 1/80 of outerRadius instead of
            // 1/100.
            float shadowOffset = outerRadius / 80.0f;

            Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            handPaint.setStrokeWidth(handStrokeWidth);
            Paint shadowPaint;
            Path shadowPath = new Path();

            canvas.save();

            // Rotations are handled here, so handPath is relative to 12 o'clock
            canvas.rotate( angle );
            // The shadow offset is set in the rotated frame as (sin(angle + 45), cos(angle + 45)).
            // Rotated back by angle that vector equals (sin 45, cos 45), so on screen the offset
            // stays down-right at every hand angle.
            float radians = (float)Math.toRadians( angle + 45 );

            // Shadow for hour hand
            handPaint.setColor(HAND_COLOR);
            handPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (!specs.ambient) {
                handPaint.setShadowLayer( shadowOffset, (float) Math.sin( radians ) * shadowOffset, (float) Math.cos( radians ) * shadowOffset, SHADOW_COLOR );
            }
            // A dark disc one stroke width larger than the hub is drawn first, so the hub has an
            // outline.
            canvas.drawCircle( 0, 0, hubRadius+handStrokeWidth, handPaint );


            // Low-bit ambient paints the hand white and drops the lighting paths; shadowPaint
            // stays null, and the radius > 50 guard below is also skipped on this path.
            if (specs.isLowBitAmbient()) {
                handPaint.setColor(Color.WHITE);
                shadowPaint = null;
            } else {
                handPaint.setColor( primaryColor );

                if (!specs.ambient) {
                    // The hand's shadow is pushed 1.412 times further than the hub's.
                    handPaint.setShadowLayer( shadowOffset, (float) Math.sin( radians ) * shadowOffset * 1.412f, (float) Math.cos( radians ) * shadowOffset * 1.412f, SHADOW_COLOR );
                }

                shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                shadowPaint.setStyle( Paint.Style.FILL );
                shadowPaint.setColor( 0xff000000 );
            }
            handPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(handPath, handPaint);

            // Clean up the edges a bit...
            handPaint.setColor(HAND_COLOR);
            // The same path is stroked in HAND_COLOR without a shadow, so the outline sits crisply
            // on top of the fill.
            handPaint.setStyle(Paint.Style.STROKE);
            handPaint.clearShadowLayer();
            canvas.drawPath(handPath, handPaint);

            // Two translucent black panels cover the right and left halves of the hand, following
            // its outline. Their alpha is 0x20 * (1 + sin), so it ranges from 0 to 64. At angle 0
            // the right half gets 64 and the left 32; at angle 180 the right gets 0 and the left
            // 32.
            if (!specs.isLowBitAmbient() && (specs.radius > 50)) {
                shadowPath.moveTo(0, (faceRadius+handRadius) * 0.6f);
                shadowPath.lineTo(faceRadius*0.4f, handRadius*0.6f);
                shadowPath.lineTo(faceRadius*0.4f, 0);
                shadowPath.lineTo(faceRadius, 0);
                shadowPath.lineTo(faceRadius, handRadius);
                shadowPath.lineTo(0, (faceRadius*2)+handRadius);
                shadowPath.close();

                shadowPaint.setAlpha((int)( 0x20 * (1 + Math.sin( Math.toRadians( angle+90 )))));
                canvas.drawPath( shadowPath, shadowPaint );

                // reset empties the path so the left half is built from scratch.
                shadowPath.reset();

                shadowPath.moveTo(0, (faceRadius*2)+handRadius);
                shadowPath.lineTo(-faceRadius, handRadius);
                shadowPath.lineTo(-faceRadius, 0);
                shadowPath.lineTo(-faceRadius*0.4f, 0);
                shadowPath.lineTo(-faceRadius*0.4f, handRadius*0.6f);
                shadowPath.lineTo(0, (faceRadius+handRadius) * 0.6f);
                shadowPath.close();

                shadowPaint.setAlpha((int)( 0x20 * (1 + Math.sin( Math.toRadians( angle+180 )))));
                canvas.drawPath( shadowPath, shadowPaint );
            }

            // The hub is drawn after the restore, so it is not rotated and sits on top of the
            // hand.
            canvas.restore();

            // Hub

            if (specs.isLowBitAmbient()) {
                // A hollow hub is a ring with a stroke width of 0.3 * faceRadius; a solid hub is a
                // filled disc of hubRadius.
                handPaint.setColor(Color.WHITE);
            } else {
                handPaint.setColor(primaryColor);
            }

            if (specs.hollowHub) {
                handPaint.setStrokeWidth(faceRadius*0.3f);
                handPaint.setStyle(Paint.Style.STROKE);
            } else {
                handPaint.setStyle(Paint.Style.FILL);
            }

            handPaint.clearShadowLayer();
            canvas.drawCircle( 0, 0, hubRadius, handPaint );

            handPaint.setStrokeWidth(handStrokeWidth);

            // A sweep gradient from clear to 64-alpha black and back, turned 225 degrees, shades
            // one side of the hub; it reaches its darkest halfway around the sweep.
            if (!specs.isLowBitAmbient() && (specs.radius > 50)) {
                int colors;
                float[] comps = new float[]{ 0, 0.5f, 1 };

                colors = Color.argb( 0, 0, 0, 0);
                int[] colorList = { colors, Color.argb( 64, 0, 0, 0), colors };
                canvas.save();
                canvas.rotate( 225, 0, 0 );
                handPaint.setShader( new SweepGradient( 0, 0, colorList, comps ));
                handPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ));
                canvas.drawCircle( 0, 0, hubRadius, handPaint );
                canvas.restore();
            }
        }
    }

	/**
	 * Draws the minute hand from facePath with the same fixed screen-space shadow and two-panel
	 * lighting as the hour hand, using hourHandLength as the half-width and minuteHandLength as
	 * the length. When showMinuteHand is false facePath stays empty, so every call reruns
	 * updatePaths and draws nothing visible.
	 */
	@Override
	public void drawMinuteHand( Canvas canvas, float angle ) {
        synchronized( this ) {
            if (specs.isCompassEnabled()) return;

            if (debugFlags.enabled) Log.v("ClassicGraphics", "drawMinuteHand: " + facePath.isEmpty() );

            // Builds the paths on first use.
            if (facePath.isEmpty()) updatePaths(maxRadius);

            float shadowOffset = outerRadius / 80.0f;

            Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            handPaint.setStrokeWidth(handStrokeWidth);
            Paint shadowPaint;
            Path shadowPath = new Path();

            canvas.save();

            // Rotates about the canvas origin, so the caller is expected to have moved the origin
            // to the face center.
            canvas.rotate( angle ); 

            if (specs.isLowBitAmbient()) {
                handPaint.setColor(Color.WHITE);
                shadowPaint = null;
            } else {
                // The same angle + 45 trick as for the hour hand keeps the shadow offset fixed on
                // screen.
                float radians = (float)Math.toRadians( 45 + angle );
                handPaint.setColor(secondaryColor);

                if (!specs.ambient) {
                    handPaint.setShadowLayer( shadowOffset, (float) Math.sin( radians ) * shadowOffset, (float) Math.cos( radians ) * shadowOffset, SHADOW_COLOR );
                }
                shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                shadowPaint.setStyle( Paint.Style.FILL );
                shadowPaint.setColor( 0xff000000 );
            }

            handPaint.setStyle(Paint.Style.FILL);
            // Fill first, then a shadowless HAND_COLOR outline of the same path.
            canvas.drawPath(facePath, handPaint);

            handPaint.setColor(HAND_COLOR);
            handPaint.setStyle(Paint.Style.STROKE);
            handPaint.clearShadowLayer();
            canvas.drawPath(facePath, handPaint);

            // The lighting panels follow facePath's outline; the alpha formula matches the hour
            // hand's, 0 to 64.
            if (!specs.isLowBitAmbient() && (specs.radius > 50)) {
                shadowPath.moveTo(0, (hourHandLength+minuteHandLength) * 0.6f);
                shadowPath.lineTo(hourHandLength*0.4f, minuteHandLength*0.6f);
                shadowPath.lineTo(hourHandLength*0.4f, 0);
                shadowPath.lineTo(hourHandLength, 0);
                shadowPath.lineTo(hourHandLength, minuteHandLength);
                shadowPath.lineTo(0, (hourHandLength*2)+minuteHandLength);
                shadowPath.close();

                shadowPaint.setAlpha((int)( 0x20 * (1 + Math.sin( Math.toRadians( angle+90 )))));
                canvas.drawPath( shadowPath, shadowPaint );

                shadowPath.reset();

                shadowPath.moveTo(0, (hourHandLength*2)+minuteHandLength);
                shadowPath.lineTo(-hourHandLength, minuteHandLength);
                shadowPath.lineTo(-hourHandLength, 0);
                shadowPath.lineTo(-hourHandLength*0.4f, 0);
                shadowPath.lineTo(-hourHandLength*0.4f, minuteHandLength*0.6f);
                shadowPath.lineTo(0, (hourHandLength+minuteHandLength) * 0.6f);
                shadowPath.close();

                shadowPaint.setAlpha((int)( 0x20 * (1 + Math.sin( Math.toRadians( angle+180 )))));
                canvas.drawPath( shadowPath, shadowPaint );
            }

            canvas.restore();
	    } 
	}

	/**
	 * Draws the dial text. Compass mode draws 8 direction labels from the inherited labels array.
	 * Otherwise it draws 12 numerals placed by angle, optional noon/midnight and morning/evening
	 * words, and an AM/PM sign on 12-hour faces. Each label's baseline is the position plus size /
	 * 2.6 to roughly center it vertically, and on faces with a chin, labels are kept above the
	 * chin line.
	 */
	@Override
	public void drawExtras(Canvas canvas) {
        TextPaint labelPaint = createLabelPaint();
        String text;
        float x, y;
        float size;
        double angle;
        float labelRadius;
        // Word labels use their short forms when the numeral size is above 10% of the radius.
        boolean abbreviate = detailThreshold > (specs.radius * 0.1f);

        // Even indices use the large size and are centered on their point; odd ones use the small
        // size and are shifted left by only a third of their width.
        if (specs.isCompassEnabled()) {
            for (int i = 0; i < 8; i++) {
                labelRadius = 0.79f * specs.radius;
                angle = i * 2.0f * 3.1415927f / 8.0f;
                x = specs.getX(angle, labelRadius);
                text = labels[i];
                if (i % 2 == 0) {
                    size = largeTextSize;
                    labelPaint.setTextSize(size);
                    x = (float) (x - labelPaint.measureText(text) / 2.0);
                } else {
                    size = smallTextSize;
                    labelPaint.setTextSize(size);
                    x = (float) (x - labelPaint.measureText(text) / 3.0);
                }
                y = specs.getY(angle, labelRadius) + (size / 2.6f);
                canvas.drawText(text, x, y, labelPaint);
            }
        } else {
            // size and position start out here and are updated inside the loop; the 12-hour branch
            // never changes position, so it stays 0 there.
            size = detailThreshold;
            labelPaint.setTextSize(size);
            int position = 0;

            for (int i = 0; i < 12; i++) {
                // Alignment is reset to LEFT at the top of every pass because the morning label
                // below sets RIGHT.
                labelPaint.setTextAlign(Paint.Align.LEFT);
                labelRadius = 0.79f * specs.radius;
                angle = i * 2.0f * 3.1415927f / 12.0f;
                x = specs.getX(angle, labelRadius);
                text = "12";
                // 12-hour numerals: index 0 shows "12". One-digit numbers are centered; 10 and 11
                // shift by only 0.3 of their width.
                if (specs.hourFormat == 12) {
                    if (i != 0) {
                        text = String.valueOf(i);
                    }
                    x = (float) (x - ((i < 10) ? (labelPaint.measureText(text) * 0.5) : (labelPaint.measureText(text) * 0.3)));
                    y = 0;
                } else if (specs.useWordLabels) {
                    // Indices 0 and 6 get noon or midnight words at 90% horizontal scale.
                    // Utils.xorBoolean of inverted and i == 0 picks the midnight strings, which
                    // also move in to 95% of the label radius.
                    if (i % 6 == 0) {
                        labelPaint.setTextScaleX(0.9f);
                        if (Utils.xorBoolean(specs.inverted, i == 0)) {
                            labelRadius = (float) (labelRadius * 0.95);
                            text = abbreviate ? resources.getString(R.string.midnight_short) : resources.getString(R.string.midnight);
                        } else {
                            text = abbreviate ? resources.getString(R.string.noon_short) : resources.getString(R.string.noon);
                        }
                        // The numeral size applies unless the chosen string is exactly "12".
                        size = text.equals("12") ? detailThreshold : numeralTextSize;
                    } else {
                        labelPaint.setTextScaleX(1.0f);
                        // The other positions show even hours: i * 2 % 12, so index 7 shows "2".
                        text = String.valueOf(i * 2 % 12);
                        size = detailThreshold;
                    }
                    labelPaint.setTextSize(size);
                    y = 0;
                    // On square faces, positions that are not multiples of 3 snap one coordinate
                    // to the tick ring: even indices take their y from it, odd ones their x.
                    if (specs.isSquare && i % 3 != 0) {
                        if (i % 2 == 0) {
                            y = specs.getY(angle, tickRadius2) + (size / 2.6f);
                        } else {
                            x = specs.getX(angle, tickRadius2);
                        }
                    }
                    // Indices 5 and 11 get their own left shifts (0.75 and 0.4 of the width); the
                    // rest are centered.
                    if (i == 5) {
                        x = (float) (x - labelPaint.measureText(text) * 0.75);
                    } else if (i == 11) {
                        x = (float) (x - labelPaint.measureText(text) * 0.4);
                    } else {
                        x = (float) (x - labelPaint.measureText(text) * 0.5);
                    }
                    position = i;
                } else {
                    // 24-hour digits show position * 2, with positions rotated by 6 when inverted,
                    // so index 0 reads "12" on an inverted face and "0" otherwise.
                    position = specs.inverted ? (i + 6) % 12 : i;
                    text = String.valueOf(position * 2);
                    y = 0;
                    // other half-tick not fully cleared by occluding bitmap
                    if (specs.isSquare && position % 3 != 0) {
                        // The same square-face snapping to the tick ring, keyed by position rather
                        // than index.
                        if (position % 2 == 0) {
                            y = specs.getY(angle, tickRadius2) + (size / 2.6f);
                        } else {
                            x = specs.getX( angle, tickRadius2);
                        }
                    }
                    // Left shifts per position, as a fraction of the text width, differ for
                    // inverted and upright faces.
                    if (specs.inverted) {
                        switch (position) {
                            case 5: x = (float) (x - labelPaint.measureText(text) * 0.3);
                                break;
                            case 7:
                            case 11: x = (float) (x - labelPaint.measureText(text) * 0.8);
                                break;
                            case 8:
                            case 9:
                            case 10: x = (float) (x - labelPaint.measureText(text) * 0.7);
                                break;
                            default: x = (float) (x - labelPaint.measureText(text) * 0.5);
                        }
                    } else {
                        switch (position) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 6: x = (float) (x - labelPaint.measureText(text) * 0.5);
                                break;
                            case 5: x = (float) (x - labelPaint.measureText(text) * 0.75);
                                break;
                            default: x = (float) (x - labelPaint.measureText(text) * 0.3333333);
                        }
                    }
                }
                // y == 0 means no branch set it, so it is computed from the angle and label
                // radius.
                if (y == 0) {
                    y = specs.getY(angle, labelRadius) + (size / 2.6f);
                }
                // Keep labels above the horizon line
                if (specs.hasChin() && shadowOffset + y > specs.centerY + specs.chinDistance) {
                    // tan(pi + angle) equals tan(angle). The label slides along its angle onto the
                    // chin line, centered on that spot and lifted by shadowOffset so its shadow
                    // stays above the line.
                    x = specs.centerX - specs.chinDistance * (float) Math.tan(Math.PI + angle) - labelPaint.measureText(text) * 0.5f;
                    y = specs.centerY + specs.chinDistance - shadowOffset;
                }
                canvas.drawText(text, x, y, labelPaint);

                // Only positions 3 and 9 get a word (morning or evening, swapped when inverted),
                // drawn at 85% of the label radius on the numeral's baseline; position 3 is
                // right-aligned so it ends at that point.
                if (specs.useWordLabels) {
                    if (position == 3) {
                        text = specs.inverted ? resources.getString(R.string.evening) : resources.getString(R.string.morning);
                        labelPaint.setTextAlign(Paint.Align.RIGHT);
                    } else if (position == 9) {
                        text = specs.inverted ? resources.getString(R.string.morning) : resources.getString(R.string.evening);
                    } else {
                        continue;
                    }
                    size = signTextSize;
                    labelPaint.setTextSize(size);
                    canvas.drawText(text,
                            specs.getX( angle, labelRadius * 0.85),
                            y,
                            labelPaint);
                }
            }

            // AM or PM is chosen from the hour of day and drawn centered horizontally at y =
            // radius / 2.
            if (specs.hourFormat == 12) {
                text = specs.dateTime.getHourOfDay() < 12 ? resources.getString(R.string.am) : resources.getString(R.string.pm);
                labelPaint.setTextSize(signTextSize);
                canvas.drawText(text, specs.centerX - (labelPaint.measureText(text) / 2.0f), specs.radius / 2.0f, labelPaint);
            }
		}
	}

    /**
     * Builds the moon bitmap used at the marker. When tickRadius is at least 10 dp, and the face
     * is not both ambient and inverted, it scales the moon image into a 2 * tickRadius square and
     * hands it to MoonPhase.shadowBitmap with the computed orientation; otherwise it defers to the
     * base class.
     */
    @Override
    protected Bitmap drawMoon( MoonPhase moonPhase, Paint globe ) {
        if (debugFlags.enabled) Log.d("ClassicGraphics", "getMoon, adjusted radius = " + (tickRadius / specs.displayMetrics.density));
        if (!(tickRadius / specs.displayMetrics.density < 10.0f) && (!specs.ambient || !specs.inverted)) {
            Bitmap globeTemp = BitmapFactory.decodeResource(resources, R.drawable.moon);
            // Rounded up so the scaled moon is never clipped; tickRadius 24 gives a 48 px square,
            // and a 256 px source scales by 0.1875.
            int finalBitmapRad = (int)Math.ceil(2 * tickRadius);
            float drawScale = (float)finalBitmapRad / globeTemp.getWidth();

            // ARGB_4444 halves memory against ARGB_8888 at the cost of color depth in the moon
            // image.
            Bitmap globe2 = Bitmap.createBitmap( finalBitmapRad, finalBitmapRad, Bitmap.Config.ARGB_4444);
            Canvas temp2 = new Canvas( globe2 );
            temp2.save();
            temp2.scale( drawScale, drawScale );
            temp2.drawBitmap( globeTemp, 0, 0, new Paint( Paint.FILTER_BITMAP_FLAG ));
            temp2.restore();
            return moonPhase.shadowBitmap( globe2, false, moonPhase.computeOrientation(null, specs.getMoon()), tickRadius);
        } else {
            return super.drawMoon(moonPhase, globe);
        }
    }

    /**
     * Draws the sun (which == 0) or the moon marker at the body's azimuth, at a distance set by
     * its altitude; below the horizon it adds an arrow at the rim. For the moon it also draws the
     * twilight arc without a marker. On round faces it finally clears everything outside the face
     * disc.
     */
    @Override
    public void drawLabels( Canvas canvas, int which) {
        // Both a time and a location are needed for the position calculations; without either the
        // method logs a warning and returns.
        if (specs.dateTime == null) {
            Log.w("ClassicGraphics", "drawMarker called with null specs.dateTime");
            return;
        }
        if (specs.getLocation() == null) {
            Log.w("ClassicGraphics", "drawMarker called with null location (specs.here)");
            return;
        }

        if (debugFlags.enabled) Log.d("ClassicGraphics", "drawMarker " + (which == 0 ? "sun" : "moon"));

        // Acquiring and at once releasing waits for any render holding the lock to finish, without
        // keeping it. On interrupt the thread's interrupt flag is restored and no release runs.
        try { specs.updateLock.acquire(); specs.updateLock.release(); } catch(InterruptedException e ) { Thread.currentThread().interrupt(); }

        // The body is computed fresh for the current time and location; compass mode subtracts the
        // device rotation from the azimuth so the marker stays fixed to the sky.
        AstroCalc.OrbitalPosition body = (which == 0) ? new AstroCalc.SunPosition(specs.getTimeMillis(), specs.getLocation()) : new AstroCalc.MoonPosition(specs.getTimeMillis(), specs.getLocation());
        float altit = (float)body.altitude();
        float curZ = (float)Math.toDegrees(body.azimuth());

        if (specs.isCompassEnabled()) {
            curZ = curZ - specs.getRotation();
        }

        // moonAlpha starts at 0xe0 and becomes 0xff when the body is below the horizon.
        int moonAlpha = 0xe0;
        boolean simplified;

        // Above the horizon altitude the body is drawn in place (simplified). Below it, an arrow
        // is drawn and the body is drawn as if at altitude 0.35 rad.
        if (altit > HORIZON_ALTITUDE) {
            simplified = true;
        } else {
            // Below the horizon: draw an arrow at the rim, pointing along the azimuth
            Paint temp2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            // For radius 200 the arrow sits 170 px out, is 20 px wide and 24 px deep, with a 1 px
            // outline.
            temp2.setStrokeWidth(specs.radius * 0.005f);
            Path trianglePath = new Path();
            float lineSize, arrowWidth2, arrowHeight2;
            lineSize = specs.radius * 0.85f;
            arrowWidth2 = specs.radius * 0.10f;
            arrowHeight2 = 1.2f * arrowWidth2;

            // The path is newly created just above, so it is empty here and is always built.
            if (trianglePath.isEmpty()) {
                trianglePath.moveTo(0, lineSize);
                trianglePath.lineTo(arrowHeight2, lineSize - (arrowWidth2 / 2));
                trianglePath.lineTo(0, lineSize + arrowWidth2);
                trianglePath.lineTo(-arrowHeight2, lineSize - (arrowWidth2 / 2));
                trianglePath.close();
            }

            canvas.save();
            canvas.translate(specs.centerX, specs.centerY);
            // The arrow points down the +y axis in its own frame; rotating by 180 + azimuth turns
            // it to the body's bearing.
            canvas.rotate( (180+curZ));

            if (which == 0) {
                temp2.setColor(primaryColor);
            } else {
                temp2.setColor(MARKER_GRAY);
            }

            temp2.setAlpha(0xe0);
            temp2.setStyle(Paint.Style.FILL);
            canvas.drawPath(trianglePath, temp2);
            temp2.setColor(Color.BLACK);
            temp2.setStyle(Paint.Style.STROKE);
            canvas.drawPath(trianglePath, temp2);

            canvas.restore();
            // 0.35 rad gives altitudeToRadius about 0.78 * (radius - edgeInset), so the body sits
            // inside the rim next to its arrow.
            altit = 0.35f;
            simplified = false;
        }

        // temp is SRC here but switched to DST_OUT before its only use, for the knock-out mask at
        // the end.
        Paint temp = new Paint();
        temp.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC) );

        if (which == 0) {
            drawSun( canvas, specs.new ArcCoords( curZ, altitudeToRadius(altit) ));
        } else {
            // newHand comes from the freshly computed body; the arc below is instead built from
            // specs.getMoon() at its own altitude and azimuth.
            specs.setRadius( secondHandLength );
            MoonPhase p2 = specs.isCompassEnabled() ? new MoonPhase( body.observerTime ) : new MoonPhase( specs.getMoon().observerTime );
            ClockSpecs.ArcCoords newHand = specs.new ArcCoords( curZ, altitudeToRadius(altit) );

            altit = (float)specs.getMoon().altitude();
            curZ = (float)Math.toDegrees(specs.getMoon().azimuth());

            float distanceFromCenter2 = altitudeToRadius(altit);
            ClockSpecs.ArcCoords oldHand = specs.new ArcCoords( curZ, distanceFromCenter2 );
            // The arc is drawn straight onto canvas with SRC_OVER and without the marker hole;
            // this runs without taking specs.updateLock.
            drawTwilightArea( canvas, oldHand, distanceFromCenter2, PorterDuff.Mode.SRC_OVER, false);
            // Above the horizon a marker disc is drawn at the body with sourcePaint, which
            // replaces those canvas pixels with almost clear ones under the moon; below it the
            // moon is drawn fully opaque instead.
            if (simplified) {
                drawCoordsDot(canvas, newHand, sourcePaint);
            } else {
                moonAlpha = 0xff;
            }
            moonPaint.setAlpha(moonAlpha);
            Bitmap moonMap = drawMoon( p2, moonPaint);
            drawBitmapAtCoords(canvas, moonMap, newHand, moonPaint);
        }

        if (!specs.isSquare) {
            // Knock out everything outside the round face
            Bitmap temp2 = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
            // The mask is black everywhere, with the face disc made almost clear by sourcePaint.
            // Drawn with DST_OUT, it erases the canvas wherever the mask is opaque, so only pixels
            // outside the disc are removed.
            BitmapUtility.setDensity(temp2, specs.displayMetrics.densityDpi);
            Canvas temp3 = new Canvas(temp2);
            temp3.drawColor(Color.BLACK);

            temp3.drawCircle(specs.centerX, specs.centerY, specs.radius, sourcePaint);

            temp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT)); // Knock-out mask mode
            canvas.drawBitmap(temp2, 0, 0, temp);
        }
    }

    /**
     * Sets the hand sizes from the radius and builds handPath and facePath if they are empty. With
     * radius 200, maxLength 180 and the minute hand shown, hourHandLength is 8, minuteHandLength
     * 150, faceRadius 10, handRadius 93.75 and hubRadius 13.33. Square faces lengthen both hands
     * by 10%.
     */
    @Override
    public void updatePaths(float maxLength) {
        if (debugFlags.enabled) Log.d("ClassicGraphics", "loadHands");
        // hourHandLength is used as the half-width of facePath, with a 1.8 px floor.
        hourHandLength = Math.max(1.8f, specs.radius * 0.04f);
        minuteHandLength = Math.min(maxLength, specs.radius * 0.75f);
        // With the minute hand shown, the hour hand (handPath) gets a wider base and a shorter
        // shaft (62.5% of the minute length) than when it is the only hand (75%).
        if (specs.showMinuteHand) {
            faceRadius = Math.max(2.5f, specs.radius * 0.05f);
            handRadius = minuteHandLength * 0.625f;
        } else {
            faceRadius = Math.max(2.0f, specs.radius * 0.04f);
            handRadius = minuteHandLength * 0.75f;
        }
        if (specs.isSquare) {
            minuteHandLength = (float) (minuteHandLength * 1.1);
            handRadius = (float) (handRadius * 1.1);
        }
        // The hub radius is 4/3 of faceRadius.
        hubRadius = faceRadius / 0.75f;
        // handStrokeWidth is 1/200 of outerRadius and ringStrokeWidth three times that;
        // outerRadius 192 gives 0.96 and 2.88.
        ringStrokeWidth = (handStrokeWidth = outerRadius / 200.0f) * 3.0f;
        // The paths are built only while empty, so later radius changes do not reshape an existing
        // path.
        if (handPath.isEmpty()) {
            // Shrink the hub temporarily so the hand's base sits inside it
            if (specs.hollowHub) {
                // With the full hub of 13.33 px, a hollow hub uses 11.73 and a solid one 6.67
                // while the base is placed, and the same factor restores it afterwards.
                hubRadius = (float) (hubRadius * 0.88);
            } else {
                hubRadius = (float) (hubRadius * 0.5);
            }
            // The outline runs up the right side to handRadius, out to a tip at 2 * faceRadius
            // beyond it, back down the left, then inward through a slot half as wide that reaches
            // 60% of the length. With the sample sizes the tip is at 113.75 px.
            handPath.moveTo(faceRadius, hubRadius);
            handPath.lineTo(faceRadius, handRadius);
            handPath.lineTo(0, faceRadius * 2 + handRadius);
            handPath.lineTo(-faceRadius, handRadius);
            handPath.lineTo(-faceRadius, hubRadius);
            handPath.lineTo(-faceRadius * 0.5f, hubRadius);
            handPath.lineTo(-faceRadius * 0.5f, handRadius * 0.6f);
            handPath.lineTo(0, (faceRadius + handRadius) * 0.6f);
            handPath.lineTo(faceRadius * 0.5f, handRadius * 0.6f);
            handPath.lineTo(faceRadius * 0.5f, hubRadius);
            handPath.close();
            if (specs.hollowHub) {
                hubRadius = (float) (hubRadius / 0.88);
            } else {
                hubRadius = (float) (hubRadius / 0.5);
            }
        }
        // facePath uses the same outline shape with hourHandLength as the half-width; the tip is
        // at 2 * 8 + 150 = 166 px with the sample sizes, and the slot reaches 60% of the length.
        if (specs.showMinuteHand && facePath.isEmpty()) {
            facePath.moveTo(hourHandLength, 0);
            facePath.lineTo(hourHandLength, minuteHandLength);
            facePath.lineTo(0, hourHandLength * 2 + minuteHandLength);
            facePath.lineTo(-hourHandLength, minuteHandLength);
            facePath.lineTo(-hourHandLength, 0);
            facePath.lineTo(-hourHandLength * 0.4f, 0);
            facePath.lineTo(-hourHandLength * 0.4f, minuteHandLength * 0.6f);
            facePath.lineTo(0, (hourHandLength + minuteHandLength) * 0.6f);
            facePath.lineTo(hourHandLength * 0.4f, minuteHandLength * 0.6f);
            facePath.lineTo(hourHandLength * 0.4f, 0);
            facePath.close();
        }
    }

}
