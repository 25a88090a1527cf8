/*
 * Draws shadows onto Android bitmaps in three ways: a phase-dependent shadow over a sphere seen as
 * a disc, a blurred drop shadow behind any bitmap, and a day/night shade for a world map. The
 * sphere routine builds an alpha layer from arcs, an ellipse and optional per-pixel gradients,
 * then blends it with the source bitmap. The map renderer works out, row by row, the map columns
 * where the sun reaches two fixed altitudes below the horizon. It fills full shade between those
 * columns and shades each pixel between them from the sun's altitude. Finished maps go through
 * FileOperations as a cache, and a cached daily map is shifted sideways to the requested time of
 * day.
 */
package name.raltelio.common.spacetime;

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

import java.util.Calendar;
import java.util.Date;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.Config;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;

public class ShadowGraphics {
  private final static Config.DebugFlags debugSettings = Config.DEBUG;
  public final static boolean cacheEnabled = true;

  /**
   * Chooses whether drawSphericalShadow adds a per-pixel gradient: NONE adds none, LIGHT_SIDE
   * takes the first gradient branch, and every other value takes the second.
   */
  public static enum ShadowGradientType {
    DARK_SIDE, NONE, LIGHT_SIDE, ALL
  }

  /**
   * DISC returns the raw alpha layer; the other styles blend that layer with the source bitmap
   * using a different Porter-Duff mode.
   */
  public static enum ShadowBitmapStyle {
    TRANSPARENT, DISC, FINAL, MASK
  }

  /**
   * phase sets the shadow's shape: 0.5 lights almost the whole disc, while 0 and 1 shade almost
   * all of it. rotationAngle turns the shadow about the centre, and alpha gives the shadow opacity
   * (0 to 255). Each call allocates new bitmaps and returns a new one.
   */
  public static Bitmap drawSphericalShadow(Bitmap original, float radius,
      ShadowGradientType gradientType, ShadowBitmapStyle bitmapType,
      float rotationAngle, double phase, float alpha) {
    Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    discPaint.setStyle(Paint.Style.FILL);
    discPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

    Paint ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ovalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    ovalPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

    Bitmap alphaBitmap = null;
    Canvas alphaCanvas = null;

    // Because && binds tighter than ||, DISC always gets a square canvas of side ceil(2 * radius),
    // and TRANSPARENT gets one only when original is null. Every other case takes its size from
    // original.
    if (bitmapType == ShadowBitmapStyle.DISC
        || bitmapType == ShadowBitmapStyle.TRANSPARENT
        && original == null) {
      alphaBitmap = Bitmap.createBitmap((int) Math.ceil(2 * radius),
          (int) Math.ceil(2 * radius), Bitmap.Config.ARGB_8888);
      alphaCanvas = new Canvas(alphaBitmap);
    } else {
      alphaBitmap = Bitmap.createBitmap(original.getWidth(),
          original.getHeight(), Bitmap.Config.ARGB_8888);
      alphaCanvas = new Canvas(alphaBitmap);
    }

    float circleCenterY;
    // DISC paints a translucent white disc first. The rotation applies only to later drawing, so
    // the shadow turns while the disc stays put.
    if (bitmapType == ShadowBitmapStyle.DISC) {
      discPaint.setARGB(0x9F, 0xFF, 0xFF, 0xFF);
      alphaCanvas.drawARGB(0, 0, 0, 0);
      alphaCanvas.drawCircle(radius, radius, radius, discPaint);
      alphaCanvas.rotate(rotationAngle, radius, radius);
      circleCenterY = radius;
    } else {
      discPaint.setARGB(0, 0xFF, 0xFF, 0xFF);
      circleCenterY = alphaBitmap.getHeight() / 2.0f;
    }

    // A phase of 0.5 gives 0 here. The later subtraction of cutoff shifts it just below zero, so
    // that phase falls into the second branch.
    double shadowAngle = (float) (phase - 0.500);

    int baseAlpha = (int) alpha;
    ovalPaint.setARGB(baseAlpha, 0x05, 0x0A, 0x0A);
    double cutoff = 0.001;

    // The same centre value serves both axes, so the circle sits at (circleCenterY,
    // circleCenterY).
    float circleLeftX = circleCenterY - radius;
    float circleRightX = circleCenterY + radius;

    // The quarter-pixel margin lets the shadow arc spill slightly past the disc's edge.
    RectF rect = new RectF(circleLeftX - 0.25f, circleLeftX - 0.25f, circleRightX
        + 0.25f, circleRightX + 0.25f);
    RectF ovalRect = null;
    float deltaRadius = 0;
    int direction = 0;
    int shadowOpacityMultiplier = -1;

    // the shifted angle selects which half of the disc is shaded and how wide
    // the terminator ellipse is
    float angle = (float) (shadowAngle - cutoff);

    // The shadow half-disc is drawn first, then an ellipse with horizontal radius about r and
    // vertical radius deltaRadius. Here the ellipse adds shadow; in the middle two branches
    // discPaint overwrites it, which clears that part back to lit. For phase 0, angle is -0.501
    // and deltaRadius = r * sin(-0.751 * 2π), about r, so almost the whole disc is shaded.
    if (angle < -0.25) {
      deltaRadius = radius
          * (float) Math.sin((angle - 0.25f)
              * (float) Math.PI / 2 / 0.25f);
      direction = 1;
      shadowOpacityMultiplier = 1;

      alphaCanvas.drawArc(rect, 180, 180, true, ovalPaint);
      ovalRect = new RectF(circleLeftX - 0.25f, circleCenterY - deltaRadius,
          circleRightX + 0.25f, circleCenterY + deltaRadius);
      alphaCanvas.drawOval(ovalRect, ovalPaint);
    } else if (angle < 0) {
      // For phase 0.5, angle is -0.001 and deltaRadius = r * cos(-0.00628), about r, so the
      // ellipse clears almost the whole top half and the disc looks lit.
      deltaRadius = radius * (float) Math.cos(angle * (float) Math.PI / 2
          / 0.25f);
      direction = -1;
      shadowOpacityMultiplier = 1;

      ovalRect = new RectF(circleLeftX, circleCenterY - deltaRadius,
          circleRightX, circleCenterY + deltaRadius);
      alphaCanvas.drawArc(rect, 180, 180, true, ovalPaint);
      alphaCanvas.drawOval(ovalRect, discPaint);
    } else if (angle < 0.25) {
      // From here on the bottom half (arc angles 0 to 180) is shaded instead of the top half.
      deltaRadius = radius
          * (float) Math.cos(angle * (float) Math.PI / 2 / 0.25f);
      direction = 1;
      shadowOpacityMultiplier = -1;

      alphaCanvas.drawArc(rect, 0, 180, true, ovalPaint);
      ovalRect = new RectF(circleLeftX, circleCenterY - deltaRadius,
          circleRightX, circleCenterY + deltaRadius);
      alphaCanvas.drawOval(ovalRect, discPaint);
    } else {
      deltaRadius = radius
          * (float) Math.sin((angle - 0.25f)
              * (float) Math.PI / 2 / 0.25f);
      direction = -1;
      shadowOpacityMultiplier = -1;

      alphaCanvas.drawArc(rect, 0, 180, true, ovalPaint);
      ovalRect = new RectF(circleLeftX - 0.25f, circleCenterY - deltaRadius,
          circleRightX + 0.25f, circleCenterY + deltaRadius);
      alphaCanvas.drawOval(ovalRect, ovalPaint);
    }

    if (gradientType != ShadowGradientType.NONE) {
      double middleAngle = (float) (angle * 2 * Math.PI);
      double shadowGradientIntensity = 0.0;
      double shadowBrightnessAngle;
      double pixelBufferSize;
      int pixelY;
      int minStep;

      // ce2 ranges from 1.5 to 3.5 and scales the LIGHT_SIDE brightness.
      double ce2 = 2.5 - Math.cos(middleAngle);

      if (gradientType == ShadowGradientType.LIGHT_SIDE) {
        // The square of the radius, used below to find the circle's edge: y = c ± sqrt(r² - x²).
        minStep = (int) (radius * radius);

        // This uses only the fractional part of alpha: with alpha 200.5, baseAlpha becomes 200 *
        // 0.5 = 100. A whole-number alpha leaves it unchanged.
        float minAlpha = baseAlpha;
        if (alpha != minAlpha) {
          baseAlpha = (int) (minAlpha * (alpha - minAlpha));
        }

        double shadowRadialOffsetAngle = Math.abs(angle);
        shadowBrightnessAngle = 1.1 - 1.5 * shadowRadialOffsetAngle;
        pixelBufferSize = 1.0;
      } else {
        double moonAngularSize = Math.abs(-0.09017534521965977);
        double sunWidth = Math.asin(moonAngularSize);

        // This band's width in pixels is zero at phases 0, 0.5 and 1, and widest at the quarter
        // phases.
        pixelBufferSize = Math.abs(Math.sin(2 * Math.PI * phase))
            * (radius * sunWidth);
        // The opposite sign makes the gradient band run away from the terminator, into the side
        // the ellipse left unshaded.
        shadowOpacityMultiplier *= -1;
        shadowBrightnessAngle = 0.0;
        minStep = 1;
      }

      // Anti-aliasing is turned off so that each drawPoint sets exactly one pixel.
      ovalPaint.setAntiAlias(false);

      // SRC_ATOP limits the gradient points to pixels the disc already covers.
      if (bitmapType == ShadowBitmapStyle.DISC) {
        ovalPaint.setXfermode(new PorterDuffXfermode(
            PorterDuff.Mode.SRC_ATOP));
        baseAlpha = 210;
      }

      if (debugSettings.enabled)
        Log.d("ShadowGraphics", "drawSphericalShadow: applying gradient, radius = "
            + radius);

      // the limb
      for (float norm = 0.5f; norm <= radius + 1; norm++) {

        // norm is the column's horizontal distance from the centre. The terminator's y on the
        // ellipse is c + direction * deltaRadius * sqrt(1 - (norm/r)²). Columns at or beyond the
        // radius use the centre row.
        float termLineY; // y-coordinate of terminator
        if (norm < radius)
          termLineY = direction * deltaRadius
              * (float) Math.sqrt(1 - Math.pow(norm / radius, 2)) + circleCenterY;
        else
          termLineY = (int) circleCenterY;
        // pixelY marks where the gradient stops: the circle's edge for LIGHT_SIDE, or a fixed band
        // width past the terminator otherwise.
        if (gradientType == ShadowGradientType.LIGHT_SIDE) {
          // pixelY = max y value on x = +/- xCircle
          if (norm < radius)
            pixelY = Utility.truncate(
                shadowOpacityMultiplier,
                (float) shadowOpacityMultiplier * (float) Math.sqrt(minStep - norm
                    * norm) + circleCenterY);
          else
            pixelY = (int) circleCenterY;

          // This replaces the placeholder 1.0 set earlier with this column's distance from the
          // radius to the edge row.
          pixelBufferSize = Math.abs(radius - pixelY);

          // cos(asin(t)) equals sqrt(1 - t²), so brightness falls off toward the left and right
          // edges of the disc.
          shadowGradientIntensity = Math.cos(Math.asin(norm / radius))
              * ce2;
        } else {
          pixelY = (int) (termLineY + shadowOpacityMultiplier * pixelBufferSize);
        }

        // draw the gradient
        if (Math.signum(pixelY - termLineY) == shadowOpacityMultiplier) {
          // The loop stops only when i equals pixelY exactly. The sign check above runs it only
          // when pixelY lies on the side the step moves toward, and skips it when the two rows are
          // equal.
          for (int i = Utility.truncate(-shadowOpacityMultiplier, termLineY)
              - shadowOpacityMultiplier; i != pixelY; i += shadowOpacityMultiplier) {
            int pixelAlpha;
            if (gradientType == ShadowGradientType.LIGHT_SIDE) {
              // Brightness follows the cosine of the gap between the phase angle and this row's
              // angle on the sphere. It is clamped to [0, 1], raised to shadowBrightnessAngle and
              // inverted, so brighter rows get less shadow.
              double o = radius - i;
              double gamma = Math.asin(o / pixelBufferSize);
              double epsilon = Math.min(1.0,
                  Math.cos(middleAngle - gamma) * shadowGradientIntensity);
              epsilon = Math.max(0.0, epsilon);
              epsilon = Math.pow(epsilon, shadowBrightnessAngle);
              epsilon = 1.0 - epsilon;
              pixelAlpha = (int) (baseAlpha * epsilon);
            } else {
              // Alpha grows from 0 at the terminator toward baseAlpha at the far end of the band.
              // For example, a distance of 5 in a band of 10 with base 200 gives 0.5^0.9 ≈ 0.536,
              // which is alpha 107.
              double distance = Math.abs(termLineY - i);
              double fade = distance / pixelBufferSize;
              double borderFade = 0.9;
              fade = Math.pow(fade, borderFade);
              pixelAlpha = (int) (baseAlpha * fade);
            }

            // draw alpha pixel
            ovalPaint.setAlpha(pixelAlpha);
            // Each column is mirrored left and right of the centre, so the loop only needs to
            // visit one side.
            alphaCanvas.drawPoint(circleCenterY + norm, i, ovalPaint);
            alphaCanvas.drawPoint(circleCenterY - norm, i, ovalPaint);

          }
        }
      }
    }

    // blend alpha mask with original bitmap
    Bitmap result = null;
    if (bitmapType != ShadowBitmapStyle.DISC) {
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      result = Bitmap.createBitmap(alphaBitmap.getWidth(),
          alphaBitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas resultCanvas = new Canvas(result);
      // The result is turned about its centre, so the whole shadow takes the rotation as it is
      // blended.
      resultCanvas.rotate(rotationAngle, (float) alphaBitmap.getWidth() / 2,
          (float) alphaBitmap.getHeight() / 2);
      if (bitmapType != ShadowBitmapStyle.TRANSPARENT) {
        resultCanvas.drawBitmap(original, 0, 0, paint);
        // Enlarging the shadow layer by 1% about the centre lets it cover the edge of the
        // original.
        resultCanvas.scale(1.01f, 1.01f,
            (float) alphaBitmap.getWidth() / 2, (float) alphaBitmap
                .getHeight() / 2);
      }
      // FINAL tints only the original's opaque pixels, MASK removes the original where the layer
      // has alpha, and TRANSPARENT lays the layer over an empty bitmap.
      if (bitmapType == ShadowBitmapStyle.FINAL) {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
      } else if (bitmapType == ShadowBitmapStyle.MASK) {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
      } else {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
      }
      resultCanvas.drawBitmap(alphaBitmap, 0, 0, paint);
    } else {
      // The DISC layer is returned as it is, with no blending.
      result = alphaBitmap;
    }

    return result;
  }

  /**
   * The shadow is the part of a shifted silhouette that the unshifted one does not cover. It is
   * blurred, coloured, and drawn under the original, which is fitted at the top-left. The result
   * is the original's size plus radius plus the absolute translation on each axis.
   */
  public static Bitmap createBlurredShadow(Bitmap bitmap, float radius,
      float translationX, float translationY, int color) {

    // Despite their names, x holds the output height and y holds the output width.
    int x = (int) (bitmap.getHeight() + radius + Math.abs(translationY));
    int y = (int) (bitmap.getWidth() + radius + Math.abs(translationX));
    Bitmap alphaMask = Bitmap.createBitmap(y, x, Bitmap.Config.ALPHA_8);
    Matrix mat1 = new Matrix();
    // The target size subtracts the signed translation. A negative translation therefore enlarges
    // the fitted area instead of shrinking it.
    mat1.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap
        .getHeight()), new RectF(0, 0, y - translationX, x
        - translationY), Matrix.ScaleToFit.CENTER);
    Matrix mat2 = new Matrix(mat1);
    mat2.postTranslate(translationX, translationY);
    Canvas alphaMaskCanvas = new Canvas(alphaMask);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    alphaMaskCanvas.drawBitmap(bitmap, mat1, paint);
    // SRC_OUT keeps the shifted copy only where the first draw left the pixel transparent, leaving
    // a crescent-like offset edge.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    alphaMaskCanvas.drawBitmap(bitmap, mat2, paint);
    // After reset the paint keeps only anti-aliasing, the colour and the blur. An ALPHA_8 bitmap
    // drawn with this paint takes the paint's colour.
    paint.reset();
    paint.setAntiAlias(true);
    paint.setColor(color);

    BlurMaskFilter blur = new BlurMaskFilter(radius,
        BlurMaskFilter.Blur.NORMAL);
    paint.setMaskFilter(blur);
    paint.setFilterBitmap(true);
    Bitmap shadow = Bitmap.createBitmap(y, x, Bitmap.Config.ARGB_8888);
    Canvas shadowCanvas = new Canvas(shadow);
    shadowCanvas.drawBitmap(alphaMask, 0, 0, paint);
    // The original is drawn last, at the unshifted spot, so it sits on top of its shadow.
    shadowCanvas.drawBitmap(bitmap, mat1, null);
    // The mask exists only inside this method, so it is freed as soon as the shadow is drawn.
    alphaMask.recycle();
    return shadow;
  }

  /**
   * Renders a day/night alpha map for a given time and caches it through FileOperations.
   * renderShadow fills the shared precomputed trig arrays and the sun's position, then calls
   * computeRow before drawRow for each row. drawRow, drawSpan and drawPixel rely on that state, so
   * they work only during that loop. When width equals initialWidth, one map per day is stored and
   * shifted to the requested hour.
   */
  public static class MapShadowRenderer {
    private Location origin;
    private int initialWidth;
    private int initialHeight;
    private int width;
    private int height;
    private char projection;
    public FileOperations fileOps;
    /**
     * The top opacity of the returned map; any value below 0xFF scales down every pixel's alpha at
     * the end.
     */
    public int maxAlpha = 0xD0;
    /**
     * For example, a width of 1024 gives about 2.844 pixels per degree of longitude.
     */
    private float pixelsPerDegree;
    public int sourceId = 0;
    private int offsetMillis;
    private Canvas canvas;
    /**
     * Index 0 holds the deeper sun altitude and index 1 the one nearer the horizon. outerBounds
     * hold the column where the sun reaches that altitude at sun longitude minus the hour angle,
     * and innerBounds hold the column at plus the hour angle.
     */
    private final ShadowBoundary[] outerBounds = new ShadowBoundary[2];
    private final ShadowBoundary[] innerBounds = new ShadowBoundary[2];
    private double sinDeclination, cosDeclination;
    private double angularRange;
    private AstroCalc.SunPosition sunPosition;
    /**
     * Per-row sine and cosine of latitude and per-column cosine of the sun's hour angle. They are
     * filled before the drawing loop and set to null after it.
     */
    private float[] sinLatitudes, cosLatitudes, cosLongitudeOffsets;
    private final Paint lightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * When set, shading pixels take a colour that runs from yellow toward black, and cached files
     * get an "_rs" suffix.
     */
    public boolean rsVariant = false;

    private static class ShadowBoundary {
      private int pixelX;
      private final double angle;

      ShadowBoundary(double angle) {
        this.angle = angle;
      }
    }

    /**
     * pixelsPerDegree comes from the starting width spread across 360 degrees. width and height
     * start equal to the given size.
     */
    public MapShadowRenderer(int width, int height, char projection,
        FileOperations fileOps) {
      this.initialWidth = width;
      this.width = width;
      this.initialHeight = height;
      this.height = height;
      this.pixelsPerDegree = (float) this.initialWidth / 360;
      this.projection = projection;
      this.fileOps = fileOps;
    }

    /**
     * The cache name holds the key, then either the output size, source id and rounded time, or
     * millisToDegrees of the time. It ends with "_rs" when rsVariant is set, then ".png".
     */
    public CharSequence fileName(Calendar time, int outWidth, int outHeight) {
      StringBuilder b = new StringBuilder(MapUtility.getFileKey("shadow",
          this.projection, initialWidth, initialHeight));
      if (initialWidth != width) {
        b.append(outWidth);
        b.append('_');
        b.append(outHeight);
        b.append('_');
        b.append(sourceId);
        b.append('_');
        b.append(Utility.roundToInterval(time.getTimeInMillis(), offsetMillis));
      } else {
        b.append(millisToDegrees(time.getTimeInMillis()));
      }
      if (this.rsVariant) {
        b.append("_rs");
      }
      b.append(".png");
      return b;
    }

    /**
     * Rounds the time down to a whole multiple of 57 hours and returns it in hours. For example,
     * 300,000,000 ms holds one 57-hour block (205,200,000 ms), so it returns 57.
     */
    public long millisToDegrees(long millis) {
      return millis / (57 * 60 * 60 * 1000) * 57;
    }

    /**
     * Asks for a garbage collection before the large bitmap allocations, then renders with no
     * output size.
     */
    public Bitmap renderNow(Calendar time) throws MapUtility.MapException {
      System.gc();
      return renderShadow(time, 0, 0);
    }

    public Bitmap renderShadow(Calendar time, int outWidth, int outHeight)
        throws MapUtility.MapException {
      CharSequence fileName = fileName(time, outWidth, outHeight);
      Bitmap bitmap = null;
      Date roundTime;
      // A map the same width as its starting width is drawn for midnight in the calendar's time
      // zone. It is then shifted later to the requested time.
      if (initialWidth == width) {
        Calendar cal = (Calendar) time.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        roundTime = new Date(cal.getTimeInMillis());
      } else {
        roundTime = new Date(Utility.roundToInterval(time.getTimeInMillis(),
            offsetMillis));
      }
      CharSequence existingFile = this.fileOps.getCachedFileName(fileName);

      // check the cache
      if (cacheEnabled && !TextUtils.isEmpty(existingFile)) {
        // This is true when the later alpha step will draw on the bitmap or the requested time
        // differs from the rounded one.
        boolean roundTruncate = maxAlpha < 0xFF
            || time.getTimeInMillis() != roundTime.getTime();
        bitmap = this.fileOps.loadBitmap(existingFile, roundTruncate, null);
      } else {
        existingFile = fileName;
      }

      // Resetting canvas lets the alpha step below tell a freshly drawn bitmap from one loaded
      // from the cache.
      canvas = null;
      if (bitmap == null) {

        if (debugSettings.enabled) Log.d("ShadowGraphics", "Drawing map shadow");
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // Opaque black with SRC overwrites pixels completely, matching the full alpha drawPixel
        // gives to the deepest shade.
        lightPaint.setColor(Color.BLACK);
        lightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // sun altitudes, in radians, that bound the shadow gradient
        outerBounds[0] = new ShadowBoundary(-0.10471975511965977); // 6 degrees below the horizon
        outerBounds[1] = new ShadowBoundary(-0.0145444099); // 0.8333 degrees below the horizon
        innerBounds[1] = new ShadowBoundary(-0.0145444099);
        innerBounds[0] = new ShadowBoundary(-0.10471975511965977);

        // The full map starts at longitude -180. Its top latitude is 90 or, for projection 'm',
        // the Mercator latitude at half the map's height.
        if (this.initialWidth == width) {
          final float latitude = (projection == 'm') ? (float) MapUtility.mercatorToLatitude(
              ((float) initialHeight / 2) / pixelsPerDegree)
              : 90;
          this.origin = Geo.makeLocation(latitude, -180.0, "");
        } else {
          this.origin = MapUtility.getMapOrigin(sourceId, outWidth, outHeight);
        }

        // pixel row of the map's top edge
        long loni;
        // Holds the top edge's distance from the equator in pixels, so row y lies at latitude
        // (loni - y) / pixelsPerDegree. For example, 2 pixels per degree with a top at 90° puts
        // row 90 at 45°.
        if (projection == 'm') {
          loni = Math.round(MapUtility.latitudeToMercator(this.origin.getLatitude())
              * pixelsPerDegree);
        } else {
          loni = Math.round(this.origin.getLatitude() * pixelsPerDegree);
        }

        // sine and cosine of the latitude of each row
        sinLatitudes = new float[height];
        cosLatitudes = new float[height];
        // The extra column is there because drawSpan includes its end column, which can equal
        // width.
        cosLongitudeOffsets = new float[width + 1];

        for (int y = 0; y < height; y++) {
          float latRad;

          if (projection == 'm') {
            latRad = (float) Math.toRadians(MapUtility.mercatorToLatitude(
                (loni - y) / pixelsPerDegree));
          } else {
            // An unprojected map maps rows straight to degrees of latitude.
            latRad = (float) Math.toRadians((loni - y) / pixelsPerDegree);
            // keep away from the poles
            if (Math.abs(latRad) >= 1.5697963267948967)
              latRad -= Math.signum(latRad) * 0.001;
          }

          sinLatitudes[y] = (float) Math.sin(latRad);
          cosLatitudes[y] = (float) Math.cos(latRad);
        }

        // The sun's position is worked out once for the rounded time, not the requested one.
        sunPosition = new AstroCalc.SunPosition(roundTime.getTime(), null);
        sinDeclination = Math.sin(sunPosition.decl);
        cosDeclination = Math.cos(sunPosition.decl);

        // Each column's entry is the cosine of the longitude gap between that column and the point
        // beneath the sun.
        for (int x = 0; x <= width; x++) {
          double longitude = Math.toRadians(this.origin.getLongitude()
              + x / pixelsPerDegree);
          cosLongitudeOffsets[x] = (float) Math.cos(sunPosition.lon
              - longitude);
        }

        // computeRow sets the boundary columns that drawRow uses next, so the two must stay in
        // this order.
        for (int y = 0; y < height; y++) {
          computeRow(y);
          drawRow(y);

          // Checking for interruption every tenth row lets a cancelled render stop with a
          // MapException instead of running to the end.
          if (y % 10 == 0 && Thread.currentThread().isInterrupted()) {
            throw new MapUtility.MapException("ShadowGraphics", "drawMap interrupted");
          }

        }

        cosLongitudeOffsets = null;
        sinLatitudes = null;
        cosLatitudes = null;

        // The returned name replaces the cache file name; it is stored below.
        existingFile = this.fileOps.saveBitmap(existingFile, bitmap);

      }

      // remember the file for this map size, and shift the daily map
      // to the requested time of day
      if (initialWidth == width) {
        final String shadowFileKey = MapUtility.getFileKey(
            "shadow", projection, width, height);
        fileOps.saveString(shadowFileKey, String.valueOf(existingFile));

        // Time after midnight maps to a westward shift of the daily map. For example, 6 hours is
        // 0.25 of a day, which shifts a 1024-pixel map 256 pixels left.
        long mapTimeMillis = roundTime.getTime();
        if (time.getTimeInMillis() != mapTimeMillis) {
          final long millisPerDay = 24 * 60 * 60 * 1000L;
          final long timeOffset = time.getTimeInMillis()
              - mapTimeMillis;
          final float dayProportion = (timeOffset % millisPerDay)
              / (float) millisPerDay;
          MapUtility.shiftBitmap(bitmap, -Math.round((float) this.width
              * dayProportion));
        }
      }

      if (maxAlpha < 0xFF) {
        if (canvas == null) {
          canvas = new Canvas(bitmap);
        }
        // SRC_IN keeps each pixel's coverage but paints it black at maxAlpha times its old alpha.
        // For example, with 0xD0 a fully opaque pixel becomes 0xD0.
        canvas.drawColor(Color.argb(maxAlpha, 0, 0, 0), PorterDuff.Mode.SRC_IN);
      }

      return bitmap;
    }

    /**
     * First fills full-shade stretches with opaque black, then shades each twilight span pixel by
     * pixel. A row whose deeper boundary is Integer.MAX_VALUE is filled completely.
     */
    final void drawRow(int y) {
      if (outerBounds[0].pixelX == Integer.MAX_VALUE) {
        canvas.drawLine(0, y, width, y, lightPaint);
        return;
      }

      // When the right deep boundary lies left of the left one, the full shade lies between them.
      // Otherwise it runs from column 0 to the left boundary.
      if (outerBounds[0].pixelX >= 0) {
        if (innerBounds[0].pixelX < outerBounds[0].pixelX) {
          canvas.drawLine(innerBounds[0].pixelX, y,
              outerBounds[0].pixelX, y, lightPaint);
        } else {
          canvas.drawLine(0, y, Math.min(width,
              outerBounds[0].pixelX), y, lightPaint);
        }
      }
      // The full shade past the right deep boundary runs to the right edge, but only when that
      // boundary is right of the left one.
      if (innerBounds[0].pixelX < width
          && outerBounds[0].pixelX < innerBounds[0].pixelX) {
        canvas.drawLine(Math.max(0, innerBounds[0].pixelX), y, width,
            y, lightPaint);
      }

      // If the deeper altitude has no crossing on this row, only the shallow boundaries form a
      // span. If the shallow one has none, the deep boundaries form one. Otherwise there are two
      // twilight bands: left from deep to shallow, and right from shallow to deep.
      if (Math.abs(outerBounds[0].pixelX) == Integer.MAX_VALUE) {
        drawSpan(innerBounds[1].pixelX, outerBounds[1].pixelX, y);
      } else if (Math.abs(innerBounds[1].pixelX) == Integer.MAX_VALUE) {
        drawSpan(outerBounds[0].pixelX, innerBounds[0].pixelX, y);
      } else {
        // draw both gradient spans
        drawSpan(outerBounds[0].pixelX, outerBounds[1].pixelX, y);
        drawSpan(innerBounds[1].pixelX, innerBounds[0].pixelX, y);
      }

    }

    /**
     * Shades columns start through end, both included, clipped to the bitmap.
     */
    final void drawSpan(int start, int end, int y) {
      int shift = 0;
      // In a normal span start is left of end; negative starts are clamped to 0.
      if (start < end) {
        end = Math.min(end, width);
        shift = Math.max(0, start);
      } else {
        // the span wraps around the edge of the map
        shift = start - initialWidth;
        // A span with start at or beyond end wraps past the right edge. For example, with a width
        // of 720, start 700 and end 20 shade columns 700 to 720, then 0 to 20.
        end = Math.min(end, width);
        int finalShift = Math.max(0, shift + initialWidth);
        shift = Math.max(0, shift);
        int finalEnd = Math.min(end + initialWidth, width);
        for (int finalX = finalShift; finalX <= finalEnd; finalX++) {
          drawPixel(finalX, y);
        }
      }
      for (int x = shift; x <= end; x++) {
        drawPixel(x, y);
      }
    }

    /**
     * Computes the sun's altitude from the usual formula sin(alt) = sin(lat)·sin(decl) +
     * cos(lat)·cos(decl)·cos(hour angle), using the row and column arrays.
     */
    final void drawPixel(int x, int y) {
      // determine altitude of the sun.
      double altitude = (float) Math.asin(sinLatitudes[y]
          * sinDeclination + cosLatitudes[y] * cosDeclination
          * cosLongitudeOffsets[x]);

      int pixelAlpha;
      // Below the deeper altitude a pixel gets full alpha, above the shallow one it gets 0, and in
      // between it grows with the depth below the shallow altitude.
      if (altitude < outerBounds[0].angle) {
        pixelAlpha = 0xFF;
      } else {
        if (altitude < outerBounds[1].angle) {
          // Projection 'e' fades linearly; others use a 0.6 power. For example, an altitude of
          // -0.05 rad is 0.393 of the range, giving 100 when linear and 145 with the power.
          if (projection == 'e') {
            pixelAlpha = (int) ((outerBounds[1].angle - altitude)
                / angularRange * 0xFF);
          } else {
            pixelAlpha = (int) (Math.pow(
                (outerBounds[1].angle - altitude) / angularRange,
                0.6) * 0xFF);
          }
        } else {
          pixelAlpha = 0;
        }
      }
      if (this.rsVariant) {
        shadowPaint.setColor(Color.rgb(Math.max(0, 0xFF - pixelAlpha),
            Math.max(0, 0xC0 - pixelAlpha), 0));
      }
      // Only the alpha changes from pixel to pixel; with SRC the point replaces the pixel.
      shadowPaint.setAlpha(pixelAlpha);
      canvas.drawPoint(x, y, shadowPaint);
    }

    /**
     * For each of the two altitudes, finds the hour angle at which the sun reaches it at this
     * row's latitude and turns the two longitudes into map columns.
     */
    final void computeRow(int y) {
      for (int b = 0; b <= 1; b++) {
        double requiredAngle = sunPosition.localHourAngle(Math.sin(outerBounds[b].angle),
            sinLatitudes[y], cosLatitudes[y]);
        // Infinite hour angles have no column. They are marked with ±Integer.MAX_VALUE, which
        // drawRow tests for; the outer and inner boundaries get opposite signs.
        if (requiredAngle == Double.NEGATIVE_INFINITY) {
          this.outerBounds[b].pixelX = -Integer.MAX_VALUE;
          this.innerBounds[b].pixelX = Integer.MAX_VALUE;
        } else if (requiredAngle == Double.POSITIVE_INFINITY) {
          this.outerBounds[b].pixelX = Integer.MAX_VALUE;
          this.innerBounds[b].pixelX = -Integer.MAX_VALUE;
        } else {
          // The normalised longitudes are measured from the map origin and multiplied by
          // pixelsPerDegree, so a boundary can land outside the range 0 to width.
          final double longitudeLeft = Utility.normalizeDegrees(Math.toDegrees(
              sunPosition.lon - requiredAngle));
          final double longitudeRight = Utility.normalizeDegrees(Math.toDegrees(
              sunPosition.lon + requiredAngle));
          outerBounds[b].pixelX = (int) Math.round((longitudeLeft
              - this.origin.getLongitude())
              * this.pixelsPerDegree);
          innerBounds[b].pixelX = (int) Math.round((longitudeRight
              - this.origin.getLongitude())
              * this.pixelsPerDegree);
        }
      }

      // The gap between the two thresholds; drawPixel divides by it to scale twilight alpha.
      angularRange = Math.abs(outerBounds[0].angle - outerBounds[1].angle);
    }
  }
}
