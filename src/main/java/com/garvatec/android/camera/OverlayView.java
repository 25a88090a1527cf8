/*
 * Draws an augmented-reality sky layer over a camera preview: a horizon line carrying an azimuth
 * scale, a vertical line carrying an elevation scale, today's sun and moon tracks with half-hour
 * ticks, both bodies at their current places, a compass dial, and optional readout panels with
 * arrows toward bodies that are off screen. Callers write azimuth, elevation, roll and
 * deviceRotation, and call resume and pause around a one-minute refresh loop that recomputes
 * positions from the device location. Scales, paints and sizes are built once, on the first draw.
 * Each draw runs rotateCanvas, drawHorizon, drawReadouts and drawCompassNeedle in that order, and
 * drawReadouts relies on screen points that drawHorizon stores.
 */
package com.garvatec.android.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garvatec.android.GarvaTec;
import com.garvatec.android.license.R;

import java.util.Calendar;

import name.raltelio.common.AppSettings;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.spacetime.MoonPhase;
import name.raltelio.common.spacetime.ShadowGraphics;

/**
 * Draws a set of overlays onto the image from the camera.
 */
public class OverlayView extends View {
  private static final AppSettings.DebugFlags debugConfig = AppSettings.DEBUG_FLAGS;
  /**
   * Black at alpha 128 of 255; the halo paint draws panels and line outlines with it, and
   * drawHorizon sets the halo alpha back to 128 when it finishes.
   */
  private static final int OVERLAY_COLOR = Color.argb(128, 0, 0, 0);

  /**
   * Direction of the view in degrees, read by onDraw; volatile, so a value written on any thread
   * is visible to the next draw. The elevation sign is opposite to what is shown, since
   * drawReadouts displays -elevation.
   */
  public volatile float azimuth, elevation, roll;
  /**
   * Extra rotation in degrees, added to the horizon rotation in drawHorizon and to the arrow
   * angles in drawReadouts.
   */
  public int deviceRotation;
  /**
   * Quarter turns used in the rotation terms; rotateCanvas sets it on every draw before the other
   * steps read it, and an odd value swaps width and height there.
   */
  private int orientation;
  /**
   * Must be set before the first draw: prepareScale reads it once, using its view angles to set
   * pixelsPerDegree, or 40 pixels per degree when it is null.
   */
  public Camera.Parameters cameraParameters = null;

  /**
   * 24 or 12, from the system clock format; chooses between ":00" labels and am/pm labels in
   * drawTick.
   */
  private int hoursPerDay;
  private boolean azElMode;
  /**
   * Width and height of the drawing frame, set by rotateCanvas on every draw.
   */
  private int viewWidth, viewHeight;
  private Bitmap moonIcon, moonBitmap, sunBitmap, azimuthIcon, elevationIcon;
  private int needleLength, labelWidth, panelWidth, panelHeight;
  /**
   * pixelsPerDegree stays zero until the first prepareScale call, and its nonzero value is the
   * marker that scales and paints are built.
   */
  private float pixelsPerDegree = 0.0f, density, tickLength;
  private float smallTextSize, largeTextSize, shadowRadius, cornerRadius;
  private int fieldMargin, fieldPadding;
  private String northLabel;
  final private int handColor;

  /**
   * 49 positions in degrees (azimuth, altitude), one per half hour from midnight through the next
   * midnight; entries stay null until a location is known.
   */
  private PointF[] sunTrack = new PointF[49], moonTrack = new PointF[49];
  /**
   * Current body positions in degrees and their projections in view pixels; drawHorizon fills the
   * screen points and drawReadouts reads them.
   */
  private PointF sunPoint, sunScreenPoint, moonPoint, moonScreenPoint;
  /**
   * Paths are reset and reused on every draw rather than allocated per frame.
   */
  private Path compassNeedle, horizonPath = new Path(), verticalPath = new Path(), sunPath = new Path(), moonPath = new Path(), tickPath = new Path();
  private Paint haloPaint, linePaint, textPaint;
  /**
   * Two full turns of ticks and labels, built once in prepareScale and shifted in drawHorizon to
   * follow the azimuth.
   */
  private Bitmap azimuthScale, elevationScale;
  private Resources resources;
  private SharedPreferences prefs;
  private FileOperations fileOps;

  public OverlayView(Context context) {
    this(context, null);
  }

  public OverlayView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OverlayView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Lets the framework call onDraw for this view.
    setWillNotDraw(false);

    // Density scales every size given in dp below; onDraw draws nothing while it is still zero.
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager window= (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = window.getDefaultDisplay();
    display.getMetrics(metrics);
    density = metrics.density;

    resources = getResources();
    largeTextSize = resources.getDimensionPixelSize(R.dimen.camera_large_text);
    smallTextSize = resources.getDimensionPixelSize(R.dimen.camera_small_text);
    shadowRadius = resources.getDimensionPixelSize(R.dimen.camera_shadow);
    fieldMargin = resources.getDimensionPixelSize(R.dimen.camera_field_margin);
    fieldPadding = resources.getDimensionPixelSize(R.dimen.camera_field_padding);
    cornerRadius = resources.getDimensionPixelSize(R.dimen.camera_field_corner);
    northLabel = resources.getString(R.string.north_abbrev);
    handColor = resources.getColor(R.color.hour_hand);

    fileOps = new FileOperations(context, null);
    prefs = AppSettings.getPrefs(context);
    sunBitmap = BitmapFactory.decodeResource(resources,R.drawable.ar_sun);
    moonIcon = BitmapFactory.decodeResource(resources,R.drawable.ic_moon_white_24dp_enabled);

    invalidate();
  }

  /**
   * Removes every queued refresh message, which ends the one-minute loop until resume starts it
   * again.
   */
  void pause() {
    if (debugConfig.enabled)
      Log.d("OverlayView", "onPause");
    updateHandler.removeMessages(0);
  }

  void resume() {
    if (debugConfig.enabled)
      Log.d("OverlayView", "onResume");
    // The readout icons are loaded only in az/el mode, the only mode in which drawReadout, their
    // sole user, is called.
    azElMode = prefs.getBoolean("camera_az_el", false);
    if (azElMode) {
      azimuthIcon = fileOps.prepareIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_explore_white_48dp), true);
      elevationIcon = fileOps.prepareIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_elevation_48dp), true);
    }
    // Positions are computed at once and the first refresh is queued one minute out; calling
    // resume twice without pause queues a second message, and each message requeues itself.
    refreshPositions();
    updateHandler.sendEmptyMessageDelayed(0, 60000);
  }

  /**
   * Each message recomputes positions, redraws and queues the next message after 60000 ms, so
   * refreshes repeat until pause removes the pending one. Returning false lets the Handler's own
   * handleMessage run as well.
   */
  private final Handler updateHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      refreshPositions();
      invalidate();
      updateHandler.sendEmptyMessageDelayed(0, 60000);
      return false;
    }
  });

  /**
   * Reads the current time and device location, stores the sun and moon positions, builds the moon
   * icon for the current phase and fills both day tracks. Without a location nothing changes, so
   * points and tracks keep their earlier values, which are null before the first fix.
   */
  private void refreshPositions() {
    final Context context = getContext();
    Calendar now = GarvaTec.now();
    long epoch = now.getTimeInMillis();
    DeviceLocation location = DeviceLocation.getInstance(context);
    if (location.hasLocation()) {
      Location here = location.getLocation();
      sunPoint = positionOf(new AstroCalc.SunPosition(epoch, here));
      moonPoint = positionOf(new AstroCalc.MoonPosition(epoch, here));
      // Half the sun bitmap width sets the moon icon size, tying the two icons' scales together.
      int iconWidth = sunBitmap.getWidth() / 2;
      // A nearly new moon is drawn as an outline.
      MoonPhase phase = new MoonPhase(now.getTimeInMillis());
      // Below 5% lit, a circle is stroked inside a square of iconWidth + shadowRadius pixels; e.g.
      // iconWidth 24, shadowRadius 4 and density 2 give a 28-pixel square, a 4-pixel stroke and
      // radius (28 - 8) / 2 = 10, which leaves room for stroke and shadow inside the bitmap.
      if (phase.getIlluminatedFraction() < 0.05) {
        float thickness = 2 * density;
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setColor(Color.WHITE);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(thickness);
        stroke.setShadowLayer(shadowRadius, 0, 0, Color.BLACK);
        int size = (int)(iconWidth + shadowRadius);
        moonBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(moonBitmap);
        canvas.drawCircle(size / 2.0f, size / 2.0f, (size - (thickness + shadowRadius)) / 2.0f, stroke);
      } else {
        // Otherwise the lit part is drawn for the phase angle at this location, then given a black
        // shadow of shadowRadius.
        float phaseAngle = phase.getPhaseForLocation(context, here);
        Paint fill = new Paint();
        fill.setColor(Color.WHITE);
        Bitmap mask = phase.drawMoon(iconWidth / 2.0f, fill, phaseAngle);
        moonBitmap = ShadowGraphics.addShadow(mask, shadowRadius, 0.0f, shadowRadius, Color.BLACK);
      }

      // Precompute today's expected tracks.
      now.set(Calendar.HOUR_OF_DAY, 0);
      now.set(Calendar.MINUTE, 0);
      // The Calendar was moved to hour 0 and minute 0 in place just above; the phase was read
      // before that, so it reflects the current instant.
      epoch = now.getTimeInMillis();
      int i;
      // 49 samples 1800000 ms (30 minutes) apart: index i is i / 2 hours after the start, so index
      // 24 is noon and index 48 the next midnight, the numbering drawTick uses for its labels.
      for (i = 0; i < 49; ++i) {
        AstroCalc.SunPosition sunEpoch = new AstroCalc.SunPosition(epoch, here);
        sunTrack[i] = positionOf(sunEpoch);
        AstroCalc.MoonPosition moonEpoch = new AstroCalc.MoonPosition(epoch, here);
        moonTrack[i] = positionOf(moonEpoch);
        epoch += 1800000;
      }
    }
  }

  /**
   * Builds on the first call only: pixels per degree, paints, panel sizes, the compass arrowhead
   * and the two scale bitmaps. It always returns true; because a nonzero pixelsPerDegree marks it
   * done, later changes to cameraParameters or the view size do not change the scale.
   */
  private boolean prepareScale(Canvas canvas) {
    if (pixelsPerDegree != 0.0f)
      return true;		// prepared previously

    if (cameraParameters == null) {
      // No camera parameters: use a default scale.
      pixelsPerDegree = 40f;
    } else {
      // Compare to the available screen height.
      float forecast = Math.max(canvas.getHeight(), canvas.getWidth());
      float available = Math.min(canvas.getHeight(), canvas.getWidth());
      // The larger ratio of view side to view angle wins; e.g. a 1920 x 1080 canvas with 60° and
      // 45° angles gives max(1920 / 60, 1080 / 45) = max(32, 24) = 32 pixels per degree.
      pixelsPerDegree = Math.max(
              forecast / cameraParameters.getHorizontalViewAngle(),
              available / cameraParameters.getVerticalViewAngle());
    }
    haloPaint = new Paint();
    haloPaint.setColor(OVERLAY_COLOR);
    haloPaint.setAntiAlias(true);
    haloPaint.setStrokeCap(Paint.Cap.ROUND);

    linePaint = new Paint();
    linePaint.setAntiAlias(true);
    linePaint.setFilterBitmap(true);
    linePaint.setColor(Color.LTGRAY);

    textPaint = new TextPaint();
    textPaint.setAntiAlias(true);
    textPaint.setSubpixelText(true);
    textPaint.setStrokeWidth(0);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTypeface(Typeface.SANS_SERIF);
    textPaint.setTextSize(largeTextSize);
    // Icons are drawn into a square one large-text size wide.
    labelWidth = (int)largeTextSize;
    // Panel width is the value text (the %3d format of 0 gives "  0°") plus one icon and four
    // paddings; the height fits two text rows, each with one padding.
    panelWidth = (int)(textPaint.measureText(String.format("%3d\u00b0", 0)) + labelWidth + 4 * fieldPadding);
    panelHeight = (int)((largeTextSize + fieldPadding) * 2);

    hoursPerDay = DateFormat.is24HourFormat(AppSettings.APP_CONTEXT) ? 24 : 12;
    tickLength = 15f * density;

    // Arrowhead of the compass needle.
    compassNeedle = new Path();
    // Triangle pointing along +x: tip 1 pixel inside needleLength, base 9 dp back and 6 dp wide;
    // callers rotate it into place.
    needleLength = (int)(24 * density);
    compassNeedle.moveTo(needleLength - 1, 0.0f);
    compassNeedle.lineTo(needleLength - 9 * density, -3 * density);
    compassNeedle.lineTo(needleLength - 9 * density, 3 * density);
    compassNeedle.close();

    // The scale spans two full turns.
    int scaleWidth = (int)((pixelsPerDegree * 360f) * (360.0 / (2 * 180.0) + 1.0));
    // 70 dp tall; drawHorizon centres each scale on its line using half this height.
    bitmapHeight = (int)(70 * density);
    azimuthScale = Bitmap.createBitmap(scaleWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    elevationScale = Bitmap.createBitmap(scaleWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    Canvas azimuthCanvas = new Canvas(azimuthScale);
    Canvas elevationCanvas = new Canvas(elevationScale);

    // Draw the tick marks for two full turns.
    haloPaint.setStyle(Style.FILL);
    int labelBase = (int) (15 * density);
    linePaint.setStyle(Style.STROKE);
    linePaint.setColor(Color.LTGRAY);
    linePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
    textPaint.setColor(Color.LTGRAY);
    textPaint.setTextSize(smallTextSize);
    textPaint.setTextAlign(Align.CENTER);
    textPaint.setShadowLayer(shadowRadius, 0.0f, 0.0f, Color.BLACK);
    Path path = new Path();
    String label="";
    // A tick every 5 degrees from 0 through 720 on both bitmaps; every 15 degrees the tick is
    // longer and labelled, and every 45 degrees a compass point goes above it on the azimuth scale
    // only.
    for (int degrees = 0; degrees <= 720; degrees += 5) {
      // Bitmap degree 0 is bearing 180, so the scale starts at south; e.g. degree 200 gives
      // bearing 20 and degree 540 gives bearing 0.
      int bearing = (180 + degrees) % 360;	// re-orient to south
      float x = degrees * pixelsPerDegree;
      path.moveTo(x, labelBase * 2 + 1);
      if (degrees % 15 == 0) {
        path.lineTo(x, labelBase * 2 + 15 * density);
        azimuthCanvas.drawText(String.valueOf(bearing) + "°", x, labelBase * 2 + 35 * density, textPaint);
        // Elevation labels fold the bearing into -90..75: below 90 as is, below 270 minus 180,
        // else minus 360; e.g. 45 stays 45, 225 gives 45, 90 gives -90 and 300 gives -60.
        if (bearing < 90)
          label = String.valueOf(bearing);
        else if (bearing < 270)
          label = String.valueOf(bearing -180);
        else
          label = String.valueOf(bearing -360);
        elevationCanvas.drawText(label + "°", x, labelBase * 2 + 35 * density, textPaint);
      } else {
        path.lineTo(x, labelBase * 2 + 10 * density);
      }
      azimuthCanvas.drawPath(path, linePaint);
      elevationCanvas.drawPath(path, linePaint);
      if (degrees % 45 == 0) {
        // Every multiple of 45 from 0 to 315 has a case here, so label always holds a compass
        // point when it is drawn.
        switch (bearing) {
          case 0:
            label = "N";
            break;
          case 180:
            label = "S";
            break;
          case 135:
            label = "SE";
            break;
          case 90:
            label = "E";
            break;
          case 45:
            label = "NE";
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
        // Compass points sit above the ticks, whose top edge is at twice labelBase.
        azimuthCanvas.drawText(label, x, 3f / 2 * labelBase - 1, textPaint);
      }
    }
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (density == 0.0f)
      return;
    if (prepareScale(canvas)) {
      // SRC with a transparent colour clears the whole layer, so nothing from the previous frame
      // stays under the overlay.
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
      rotateCanvas(canvas);
      // drawHorizon must run before drawReadouts: it stores sunScreenPoint and moonScreenPoint,
      // which drawReadouts reads whenever sunPoint or moonPoint is set.
      drawHorizon(canvas, azimuth, elevation);
      drawReadouts(canvas, azimuth, roll, elevation);
      drawCompassNeedle(canvas, azimuth, roll);
      // Undoes the save made in rotateCanvas.
      restoreCanvas(canvas);
    }
  }

  /**
   * Saves the canvas for restoreCanvas, rotates it by orientation quarter turns about the frame
   * centre and sets viewWidth and viewHeight for that frame.
   */
  private void rotateCanvas(Canvas canvas) {

    // orientation is set to 0 here on every call, so the even branch runs and the rotation is 0
    // degrees.
    orientation = 0;
    int degrees = orientation * -90;

    canvas.save();

    // True only for an odd orientation, where the float half differs from the integer half: 1 / 2f
    // is 0.5 but 1 / 2 is 0.
    if (orientation / 2f != orientation / 2) {
      // Portrait: back to landscape.
      viewWidth = getHeight();
      viewHeight = getWidth();
      canvas.rotate(degrees, viewHeight / 2, viewWidth / 2);
      canvas.translate((canvas.getWidth() - viewWidth) / 2, (canvas.getHeight() - viewHeight) / 2);
    } else {
      viewWidth = getWidth();
      viewHeight = getHeight();
      canvas.rotate(degrees, viewWidth / 2, viewHeight / 2);
    }
  }

  private void restoreCanvas(Canvas canvas) {
    canvas.restore();
  }

  /**
   * Draws a dial in the top left corner: a dark disc, an upright north label, the dial turned by
   * the heading with three short rim marks and the arrowhead, plus a sun needle and a moon needle
   * at their azimuths relative to the dial when those are known.
   */
  private void drawCompassNeedle(Canvas canvas, float azimuth, float roll) {

    haloPaint.setStyle(Paint.Style.FILL);
    haloPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));

    linePaint.setStyle(Style.FILL_AND_STROKE);
    linePaint.setTextSize(largeTextSize);
    linePaint.setColor(Color.LTGRAY);
    linePaint.setTextAlign(Align.LEFT);
    linePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));

    canvas.save();
    // Tucked into the corner.
    float radius = needleLength + 3 * density;
    // Moves the origin so a disc of needleLength plus a 3 dp margin fits in the corner.
    canvas.translate(radius, radius);

    canvas.drawCircle(0, 0, needleLength, haloPaint);

    // Label "magnetic north", centered, roughly.
    linePaint.setStrokeWidth(1.0f);
    // Drawn before any rotation, so the label stays upright.
    canvas.drawText(northLabel, -linePaint.measureText(northLabel) / 2.0f, largeTextSize / 2.0f - 4.0f, linePaint);

    // E.g. azimuth 30 and roll 0 turn the dial by 60 degrees, clockwise on screen as positive
    // Canvas rotations are.
    canvas.rotate(orientation * 90 + 90 - (azimuth + roll));

    linePaint.setStrokeWidth(2 * density);
    // Rim marks run 5 dp inward from the rim on the left, bottom and top; the arrowhead marks the
    // fourth side.
    float noon = needleLength - 5 * density;
    canvas.drawLine(-(needleLength - 1), 0, -noon, 0, linePaint);
    canvas.drawLine(0, needleLength - 1, 0, noon, linePaint);
    canvas.drawLine(0, -(needleLength - 1), 0, -noon, linePaint);

    linePaint.setStrokeWidth(0);
    canvas.drawPath(compassNeedle, linePaint);

    linePaint.setStyle(Paint.Style.FILL);
    if (sunPoint != null) {
      linePaint.setColor(handColor);
      // The sun needle is the same arrowhead turned a further sunPoint.x degrees, then turned back
      // so the moon needle also starts from the dial frame.
      canvas.rotate(sunPoint.x);
      canvas.drawPath(compassNeedle, linePaint);
      canvas.rotate(-sunPoint.x);
    }
    if (moonPoint != null) {
      linePaint.setColor(Color.WHITE);
      canvas.rotate(moonPoint.x);
      canvas.drawPath(compassNeedle, linePaint);
      canvas.rotate(-moonPoint.x);
    }
    canvas.restore();
  }

  /** The body's place in the sky: x = azimuth, y = altitude, in degrees. */
  final private PointF positionOf(AstroCalc.OrbitalPosition orbital) {
    return new PointF((float) Math.toDegrees(orbital.azimuth()), (float) Math.toDegrees(orbital.altitude()));
  }

  /**
   * Height of both scale bitmaps in pixels, set in prepareScale.
   */
  private int bitmapHeight;

  /**
   * Maps a position in degrees to view pixels. x is the view centre plus the azimuth difference,
   * passed through Utility.normalizeDegrees, times pixelsPerDegree; y is the centre minus
   * pixelsPerDegree times altitude plus elevation, the elevation field having the opposite sign of
   * the shown value. E.g. viewHeight 1080, 32 pixels per degree, altitude 20 and elevation -10
   * give 540 - 32 * 10 = 220.
   */
  private PointF project(PointF targetPoint, float azimuth, float elevation) {
    float x = viewWidth / 2.0f;
    float bearingOffset = (float)Utility.normalizeDegrees(targetPoint.x - azimuth);
    float y = viewHeight / 2.0f -
              pixelsPerDegree * (targetPoint.y + elevation);
    x += bearingOffset * pixelsPerDegree;
    return new PointF(x, y);
  }

  /**
   * Draws, in a frame turned by the device rotation and roll, the horizon with its azimuth scale,
   * the vertical line with its elevation scale, both day tracks with ticks and the two body icons,
   * storing the bodies' screen points on the way. Alpha and path effect on the shared paints are
   * set back at the end for the later draw steps.
   */
  private void drawHorizon(Canvas canvas, float azimuth, float elevation) {

    /* Apply 90-degree portrait-rotations.*/
    int rotation = (orientation * 90 + deviceRotation) % 360;

    // Alpha 72 for outlines and lines alike; the end of this method sets them back to 128 and 255.
    haloPaint.setAlpha(72);
    haloPaint.setStrokeWidth(3.0f);
    haloPaint.setStyle(Paint.Style.STROKE);
    linePaint.setAlpha(72);
    linePaint.setStrokeWidth(2.0f);
    linePaint.setStyle(Paint.Style.STROKE);

    // Center the scale on the view, oriented to true south.
    int rotatedShift = -
        (int)((this.azimuthScale.getWidth() - (viewWidth)) / 2 +
            pixelsPerDegree * (azimuth - 180.0f));

    linePaint.setColor(Color.LTGRAY);
    linePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));

    canvas.save();
    // Turns the frame by rotation + 180 - roll about the view centre, so the horizon tilts with
    // the roll; the line runs from -viewWidth to 2 * viewWidth so it still crosses the whole view
    // when tilted.
    canvas.rotate(rotation + 180 - roll, viewWidth / 2, viewHeight / 2);
    float y = viewHeight / 2.0f - pixelsPerDegree * elevation;
    horizonPath.reset();
    horizonPath.moveTo(-viewWidth, y);
    horizonPath.lineTo(viewWidth * 2, y);
    canvas.drawPath(horizonPath, haloPaint);
    canvas.drawPath(horizonPath, linePaint);

    // The shift puts bitmap degree 360 + (azimuth - 180) = 180 + azimuth at the view centre, whose
    // bearing (180 + 180 + azimuth) % 360 is the azimuth itself; e.g. azimuth 200 centres degree
    // 380, labelled 200. The bitmap is centred vertically on the horizon.
    canvas.drawBitmap(this.azimuthScale, rotatedShift, y - bitmapHeight / 2.0f, linePaint);

    // Keep the same center for horizontal and vertical lines.
    float verticalX;
    if (azimuth < 90f) {
      verticalX = viewWidth / 2.0f - (azimuth * pixelsPerDegree);
    } else if (azimuth < 270f) {
      verticalX = viewWidth / 2.0f - ((azimuth - 180f) * pixelsPerDegree);
    } else {
      verticalX = viewWidth / 2.0f - ((azimuth - 360f) * pixelsPerDegree);
    }
    verticalPath.reset();
    verticalPath.moveTo(verticalX, -viewHeight);
    verticalPath.lineTo(verticalX, viewHeight * 2);
    canvas.drawPath(verticalPath, haloPaint);
    canvas.drawPath(verticalPath, linePaint);

    // The elevation scale is drawn along the vertical line.
    canvas.save();
    // The elevation scale uses the same shift as the azimuth scale, turned a quarter turn
    // counterclockwise about the point where the two lines cross.
    canvas.rotate(-90f, verticalX, y);
    canvas.drawBitmap(this.elevationScale, rotatedShift, y - bitmapHeight / 2.0f, linePaint);
    canvas.restore();

    // DST_OVER puts the halo behind what is already drawn.
    haloPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OVER));
    linePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
    textPaint.setTextSize(smallTextSize);
    textPaint.setTextAlign(Align.CENTER);
    textPaint.setShadowLayer(shadowRadius, 0.0f, 0.0f, Color.BLACK);

    // Previous points start at (0, 0), so a first point more than a view width from x = 0 takes
    // the break branch, which with an empty path only starts the path.
    PointF previousMoon = new PointF(0, 0), previousSun = new PointF(0, 0);
    sunPath.reset();
    moonPath.reset();
    PointF currentMoon = null, currentSun = null;
    for (int i = 0; i < 49; ++i) {
      if (moonTrack[i] != null) {
        currentMoon = project(moonTrack[i], azimuth, elevation);
        // A jump wider than the view between consecutive points is treated as a break: the part
        // collected so far is stroked and a new path starts here, so no line spans the gap.
        if (Math.abs(previousMoon.x - currentMoon.x) > viewWidth) {
          if (!moonPath.isEmpty()) {
            haloPaint.setStrokeWidth(density * 3.0f);
            linePaint.setStrokeWidth(density * 2.0f);
            linePaint.setColor(Color.WHITE);
            canvas.drawPath(moonPath, haloPaint);
            canvas.drawPath(moonPath, linePaint);
          }
          moonPath.reset();
          moonPath.moveTo(currentMoon.x, currentMoon.y);
        } else {
          if (moonPath.isEmpty())
            moonPath.moveTo(currentMoon.x, currentMoon.y);
          else
            moonPath.lineTo(currentMoon.x, currentMoon.y);
        }
        if (i > 0) {
          // The tick angle follows the segment from the previous point; at i == 1 the same slope
          // also serves point 0, which has no earlier point.
          double slope = Math.atan((currentMoon.y - previousMoon.y) / (currentMoon.x - previousMoon.x));
          drawTick(canvas, currentMoon, i, slope, Color.WHITE);
          if (i == 1)
            drawTick(canvas, previousMoon, 0, slope, Color.WHITE);
        }
        // Not updated at the last index, so after the loop previousMoon holds point 47 and
        // currentMoon point 48, the segment redrawn below.
        if (i < 48)
          previousMoon = currentMoon;
      }
      if (sunTrack[i] != null) {
        currentSun = project(sunTrack[i], azimuth, elevation);
        if (Math.abs(previousSun.x - currentSun.x) > viewWidth) {
          if (!sunPath.isEmpty()) {
            haloPaint.setStrokeWidth(density * 3.0f);
            linePaint.setStrokeWidth(density * 2.0f);
            linePaint.setColor(handColor);
            canvas.drawPath(sunPath, haloPaint);
            canvas.drawPath(sunPath, linePaint);
          }
          sunPath.reset();
          sunPath.moveTo(currentSun.x, currentSun.y);
        } else {
          if (sunPath.isEmpty())
            sunPath.moveTo(currentSun.x, currentSun.y);
          else
            sunPath.lineTo(currentSun.x, currentSun.y);
        }
        // Same slope rule as the moon, without a tick at point 0.
        if (i > 0)
          drawTick(canvas, currentSun, i, Math.atan((currentSun.y - previousSun.y) / (currentSun.x - previousSun.x)), handColor);
        if (i < 48)
          previousSun = currentSun;
      }
    }

    // Draw all connected paths with the same pathEffect and thickness.
    PathEffect pathEffect = new CornerPathEffect(100 * density);
    haloPaint.setPathEffect(pathEffect);
    haloPaint.setStrokeWidth(3.0f * density);
    linePaint.setPathEffect(pathEffect);
    linePaint.setStrokeWidth(2.0f * density);

    if (!moonPath.isEmpty()) {
      linePaint.setColor(Color.WHITE);
      canvas.drawPath(moonPath, haloPaint);
      canvas.drawPath(moonPath, linePaint);
      // Below API 23, redraw the last segment without the path effect.
      if (AppSettings.apiLevel < 23 && currentMoon != null) {
        // The path effect cleared here is set again for the sun path below.
        linePaint.setPathEffect(null);
        moonPath.reset();
        moonPath.moveTo(previousMoon.x, previousMoon.y);
        moonPath.lineTo(currentMoon.x, currentMoon.y);
        canvas.drawPath(moonPath, linePaint);
      }
    }
    if (!sunPath.isEmpty()) {
      // Set again because the moon branch may have cleared it.
      linePaint.setPathEffect(pathEffect);
      linePaint.setColor(handColor);
      canvas.drawPath(sunPath, haloPaint);
      canvas.drawPath(sunPath, linePaint);
      // Below API 23, redraw the last segment without the path effect.
      if (AppSettings.apiLevel < 23 && currentSun != null) {
        linePaint.setPathEffect(null);
        sunPath.reset();
        sunPath.moveTo(previousSun.x, previousSun.y);
        sunPath.lineTo(currentSun.x, currentSun.y);
        canvas.drawPath(sunPath, linePaint);
      }
    }

    linePaint.setStyle(Paint.Style.FILL);
    // SRC copies the icon pixels, alpha included, over what lies beneath.
    linePaint.setXfermode(new PorterDuffXfermode(Mode.SRC));

    // moonBitmap exists whenever moonPoint does, since refreshPositions sets both in the same
    // branch; each icon is centred on its projected point using half its width on both axes.
    if (moonPoint != null) {
      moonScreenPoint = project(moonPoint, azimuth, elevation);
      float width = moonBitmap.getWidth() / 2.0f;
      canvas.drawBitmap(moonBitmap, moonScreenPoint.x - width, moonScreenPoint.y - width, linePaint);
    }
    if (sunPoint != null) {
      sunScreenPoint = project(sunPoint, azimuth, elevation);
      float width = sunBitmap.getWidth() / 2.0f;
      linePaint.setColor(handColor);
      canvas.drawBitmap(sunBitmap, sunScreenPoint.x - width, sunScreenPoint.y - width, linePaint);
    }

    // Ends the frame saved before the horizon was drawn.
    canvas.restore();

    linePaint.setPathEffect(null);
    // Restores full line alpha and the halo alpha of 128, matching OVERLAY_COLOR, for the readouts
    // and the dial.
    linePaint.setAlpha(255);
    haloPaint.setAlpha(128);
  }

  /**
   * Draws a tick across a track at a point, turned to the track's slope, with an hour label above
   * whole hours. Points more than a view width or height from the centre are skipped. Index i is i
   * / 2 hours after midnight, so even indexes get full-length ticks and labels, odd ones
   * half-length ticks and an empty label.
   */
  private void drawTick(Canvas canvas, PointF point, int index, double slope, int color) {
    if (!(Math.abs(point.x - viewWidth / 2.0f) < viewWidth && Math.abs(point.y - viewHeight / 2.0f) < viewHeight))
      return;
    tickPath.reset();
    int hour = index / 2;
    String label;
    if (index / 2.0f == hour) {
      tickPath.moveTo(point.x, point.y - tickLength);
      tickPath.lineTo(point.x, point.y + tickLength);
      // 24-hour labels use hour modulo 24, so index 48 reads 0:00; 12-hour labels use the midnight
      // string at 0 and 48, the noon string at 24, else hour modulo 12 with an am or pm suffix,
      // e.g. index 30 is hour 15, labelled 3 with the pm string.
      if (hoursPerDay == 24) {
        label = String.valueOf(hour % hoursPerDay) + ":00";
      } else if (index == 0 || index == 48) {
        label = AppSettings.APP_CONTEXT.getString(R.string.midnight_abbrev);
      } else if (index == 24) {
        label = AppSettings.APP_CONTEXT.getString(R.string.noon_abbrev);
      } else {
        label = String.valueOf(hour % hoursPerDay);
        if (index < 24)
          label += AppSettings.APP_CONTEXT.getString(R.string.am_abbrev);
        else
          label += AppSettings.APP_CONTEXT.getString(R.string.pm_abbrev);
      }
    } else {
      tickPath.moveTo(point.x, point.y - tickLength / 2.0f);
      tickPath.lineTo(point.x, point.y + tickLength / 2.0f);
      label = "";
    }
    haloPaint.setStrokeWidth(density * 2.0f);
    linePaint.setStrokeWidth(density * 1.0f);
    linePaint.setColor(color);
    textPaint.setColor(color);
    canvas.save();
    // The label is drawn in the turned frame, tickLength plus fieldMargin above the point, so it
    // leans with the track.
    canvas.rotate((float) Math.toDegrees(slope), point.x, point.y);
    canvas.drawPath(tickPath, haloPaint);
    canvas.drawPath(tickPath, linePaint);
    canvas.drawText(label, point.x, point.y - (tickLength + fieldMargin), textPaint);
    canvas.restore();
  }

  @SuppressLint({"DefaultLocale", "RtlHardcoded"})
  private void drawReadout(Canvas canvas, float azimuth, float elevation, int gravity, int y, int color) {
    float radius;

    haloPaint.setStyle(Paint.Style.FILL);
    haloPaint.setPathEffect(null);
    linePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));

    textPaint.setTextSize(largeTextSize);
    textPaint.setTextAlign(Align.RIGHT);
    textPaint.setColor(color);
    textPaint.clearShadowLayer();

    int x = fieldMargin;
    if (gravity == Gravity.RIGHT)
      x = viewWidth - (panelWidth + x);

    RectF rect = new RectF(x, y, x + panelWidth, y + panelHeight);
    radius = cornerRadius;
    canvas.drawRoundRect(rect, radius, radius, haloPaint);
    canvas.drawText(String.format("%3d°", Math.round(elevation)), rect.right - fieldPadding / 2.0f, y + largeTextSize, textPaint);
    canvas.drawText(String.format("%3d°", Math.round(azimuth)), rect.right - fieldPadding / 2.0f, y + fieldPadding + largeTextSize * 2, textPaint);

    // Tint the icons to the readout color.
    new Canvas(elevationIcon).drawColor(color, Mode.SRC_IN);
    // SRC_IN recolours the shared icon bitmaps in place, so each call's tint stays until the next
    // call tints them again.
    new Canvas(azimuthIcon).drawColor(color, Mode.SRC_IN);
    //
    // Place the icons to the left of the values.
    //
    int xx = x + fieldPadding / 2, yy = y + fieldPadding / 2;
    // Icons scale into labelWidth squares; the second icon is one text size plus padding lower,
    // matching the value rows.
    Rect inputBounds = new Rect(0, 0, elevationIcon.getWidth(), elevationIcon.getHeight());
    Rect outputBounds = new Rect(xx, yy, xx + labelWidth, yy + labelWidth);
    canvas.drawBitmap(elevationIcon, inputBounds, outputBounds, textPaint);
    yy += (int)(fieldPadding + largeTextSize);
    inputBounds = new Rect(0, 0, azimuthIcon.getWidth(), azimuthIcon.getHeight());
    outputBounds = new Rect(xx, yy, xx + labelWidth, yy + labelWidth);
    canvas.drawBitmap(azimuthIcon, inputBounds, outputBounds, linePaint);
  }

  @SuppressLint("RtlHardcoded")
  private void drawReadouts(Canvas canvas, float azimuth, float pitch, float elevation) {

    // Azimuth/elevation readout in screen coordinates.
    haloPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
    int x, y;
    if (azElMode) {
      // The elevation is negated for display, and the panel starts below the compass disc, whose
      // diameter is 2 * needleLength.
      drawReadout(canvas, azimuth, -elevation, Gravity.LEFT, needleLength * 2 + fieldMargin * 2, Color.LTGRAY);
      x = viewWidth - (panelWidth + labelWidth + fieldPadding + fieldMargin * 2);
    } else {
      x = viewWidth - (labelWidth + fieldPadding + fieldMargin);
      haloPaint.setStyle(Paint.Style.FILL);
      haloPaint.setPathEffect(null);
      linePaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
    }

    // orientation * 90 % 360 groups as (orientation * 90) % 360, subtracted from the roll passed
    // in as pitch.
    float pointRotation = pitch - orientation * 90 % 360;

    if (sunPoint != null) {
      y = fieldMargin;
      if (azElMode)
        drawReadout(canvas, sunPoint.x, sunPoint.y, Gravity.RIGHT, y, handColor);
      // Off screen: draw an arrow pointing toward it.
      if (sunScreenPoint.x < 0.0f || sunScreenPoint.x > viewWidth || sunScreenPoint.y < 0.0f || sunScreenPoint.y > viewHeight) {
        // labelWidth / 2 is integer division, done before the conversion to float.
        float halfWidth = labelWidth / 2;
        float radius;
        RectF rect = new RectF(x, y, x + labelWidth + fieldPadding, y + panelHeight);
        radius = cornerRadius;
        canvas.drawRoundRect(rect, radius, radius, haloPaint);
        int xx = x + fieldPadding / 2, yy = y + fieldPadding / 2;
        Rect inputBounds = new Rect(0, 0, sunBitmap.getWidth(), sunBitmap.getHeight());
        Rect outputBounds = new Rect(xx, yy, xx + labelWidth, yy + labelWidth);
        canvas.drawBitmap(sunBitmap, inputBounds, outputBounds, linePaint);
        x = xx - fieldPadding / 2;
        float arrowX = x + halfWidth + fieldPadding / 2.0f;
        // The arrow sits one icon row plus padding below the icon, centred in the box.
        float arrowY = yy + halfWidth + (labelWidth + fieldPadding);
        Path sunArrow = new Path();
        // Triangle pointing along +x from its centre: tip halfWidth - 2 dp ahead, base 0.7
        // halfWidth behind.
        sunArrow.moveTo(arrowX + halfWidth + -2 * density, arrowY);
        sunArrow.lineTo(arrowX - (halfWidth * 0.7f), arrowY - (halfWidth / 2.0f));
        sunArrow.lineTo(arrowX - (halfWidth * 0.7f), arrowY + (halfWidth / 2.0f));
        sunArrow.close();
        linePaint.setStyle(Style.FILL_AND_STROKE);
        linePaint.setColor(handColor);
        canvas.save();
        // atan2 gives the angle in degrees from the arrow centre to the body's screen point, to
        // which deviceRotation - (pointRotation + 180) is added; e.g. a point straight to the
        // right gives 0 from atan2.
        float rotation = (deviceRotation - (pointRotation + 180)) +
          (float)Math.toDegrees(Math.atan2(sunScreenPoint.y - arrowY, sunScreenPoint.x - arrowX));
        canvas.rotate(rotation, arrowX, arrowY);
        canvas.drawPath(sunArrow, linePaint);
        canvas.restore();
      }
    }
    if (moonPoint != null) {
      // The moon panel and box sit one panel height plus a margin below the sun's.
      y = fieldMargin * 2 + panelHeight;
      if (azElMode)
        drawReadout(canvas, moonPoint.x, moonPoint.y, Gravity.RIGHT, y, Color.WHITE);
      if (moonScreenPoint.x < 0.0f || moonScreenPoint.x > viewWidth || moonScreenPoint.y < 0.0f || moonScreenPoint.y > viewHeight) {
        float halfWidth = labelWidth / 2;
        float radius;
        // Uses the same x as the sun box, so both boxes share a column.
        RectF rect = new RectF(x, y, x + labelWidth + fieldPadding, y + panelHeight);
        radius = cornerRadius;
        canvas.drawRoundRect(rect, radius, radius, haloPaint);
        int xx = x + fieldPadding / 2, yy = y + fieldPadding / 2;
        Rect inputBounds = new Rect(0, 0, moonIcon.getWidth(), moonIcon.getHeight());
        Rect outputBounds = new Rect(xx, yy, xx + labelWidth, yy + labelWidth);
        canvas.drawBitmap(moonIcon, inputBounds, outputBounds, linePaint);
        x = xx - fieldPadding / 2;
        float arrowX = x + halfWidth + fieldPadding / 2.0f;
        float arrowY = yy + halfWidth + (labelWidth + fieldPadding);
        Path moonArrow = new Path();
        moonArrow.moveTo(arrowX + halfWidth + -2 * density, arrowY);
        moonArrow.lineTo(arrowX - (halfWidth * 0.7f), arrowY - (halfWidth / 2.0f));
        moonArrow.lineTo(arrowX - (halfWidth * 0.7f), arrowY + (halfWidth / 2.0f));
        moonArrow.close();
        linePaint.setStyle(Style.FILL_AND_STROKE);
        linePaint.setColor(Color.WHITE);
        canvas.save();
        float rotation = (deviceRotation - (pointRotation + 180)) +
          (float)Math.toDegrees(Math.atan2(moonScreenPoint.y - arrowY, moonScreenPoint.x - arrowX));
        canvas.rotate(rotation, arrowX, arrowY);
        canvas.drawPath(moonArrow, linePaint);
        canvas.restore();
      }
    }
  }
}
