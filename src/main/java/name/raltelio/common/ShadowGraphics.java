package name.raltelio.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Location;
import android.util.FloatMath;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Draw spherical and map shadows.
 *
 */

public class ShadowGraphics {
    private static final String TAG = "ShadowGraphics";
    private static final boolean DOLOG = false;
    public static final boolean CACHE_SHADOW = true;
    public static final boolean DEBUG_SHADOW = false;
    /**
     * Whole-map shadow names bucket time into spans of this many hours; the literal 205200000 in
     * buildShadowName is 57 × 3,600,000 ms and must change together with this value.
     */
    public static final int SHADOW_INTERVAL = 57;

    /**
     * Draws the night and twilight overlay for a whole map or for one tile, and caches each result
     * as a PNG named from size, projection, tile, time and nightOpacity.
     */
    public static class MapShadow {
        /**
         * The size of the final image, perhaps a tile of a larger map.
         * mapWidth is the size of the entire map. These may differ
         * when drawing tiled maps; when they're the same, the image
         * will be a whole map, shifted into the current time zone.
         */
        private int mapWidth;
        private int mapHeight;
        private int imageWidth;
        private int imageHeight;
        char projection;    // 'm' for Mercator, 'e' for equirectangular
        private float pxPerLonDegree;
        final HashMap<String, MapTransition> transitions = new HashMap<String, MapTransition>(4, 1.0f);
        /**
         * Index 0 holds the twilight bound (dawn, dusk) and index 1 the horizon bound (rise, set);
         * findTwilight and drawShadowLine depend on this order.
         */
        final MapTransition[] rising = new MapTransition[2];   // rising dawn, rise; used for map images
        final MapTransition[] setting = new MapTransition[2]; // setting dusk, set; used for map images

        /**
         * Map display opacity for night side, range 0 to 255
         */
        public static int nightOpacity = 208;
        /**
         * Reads nightOpacity once, when the object is built; a later change to the static alters
         * alpha and file names but not this fill color.
         */
        final int nightColor = Color.argb(nightOpacity, 0, 0, 0);

        // used only in creating the current instance of the map
        /**
         * Location of the upper left corner of the image.
         */
        Location origin;
        private Canvas shadowCanvas;
        final AstroCalc.SunPosition sunPos = new AstroCalc.SunPosition();

        /**
         * Range of altitudes from rise/set to dawn/dusk
         */
        double twilightSpan;
        float[]     sinLat;
        float[]     cosLat;
        float[]     cosLon;

        /**
         * Zoom level of a tiled map; 0 when the image is the whole map.
         */
        public int zoom = 0;
        final Paint nightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Paint twilightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        /**
         * Construct a MapShadow for the specific image
         * size, projection, and file ops
         * @param width
         * @param height
         * @param projection
         * @param fileOps
         */
        public MapShadow(int width, int height, char projection, FileOperations fileOps) {
            mapWidth = width;
            imageWidth = width;
            mapHeight = height;
            imageHeight = height;
            // Example: a 1024-px map gives about 2.844 px per degree.
            pxPerLonDegree = mapWidth/360f;
            this.projection = projection;
            this.fileOps = fileOps;
        }
        /**
         * Construct a MapShadow for a map tile.
         * @param width whole map width
         * @param height whole map height
         * @param tileDim tile size in pixels
         * @param context Context for preferences and file access, with automatically generated
         *                FileOperations object.
         */
        public MapShadow(int width, int height, int tileDim, Context context) {
            this(width, height, 'm', new FileOperations(context, null));
            imageHeight = tileDim;
            imageWidth = tileDim;

            if (mapWidth == imageWidth) {
                zoom = 0; // one image for the entire map
            } else {
                // The integer division runs first: a 1024-px map with 256-px tiles gives log2(4) =
                // 2.
                zoom = 31 - Integer.numberOfLeadingZeros(mapWidth/imageWidth);
            }
            SharedPreferences settings =
                    context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_preferences",
                            Context.MODE_WORLD_READABLE);
            // The preference holds seconds and is stored here in ms; a non-numeric value throws
            // NumberFormatException.
            mapInterval = Integer.parseInt(settings.getString("interval", context.getString(R.string.pref_interval_default))) * 1000;
        }

        public StringBuilder shadowName;
        private int mapInterval;
        public FileOperations fileOps;

        /**
         * Build shadow name for whole map (no tile number considered)
         * @param date
         * @return String shadow name
         */
        public StringBuilder buildShadowName(Calendar date) {
            return buildShadowName(date, 0, 0);
        }

        /**
         * Build shadow name
         * @param date
         * @param tx tile number horizontally
         * @param ty tile number vertically
         * @return String shadow name
         */
        public StringBuilder buildShadowName(Calendar date, int tx, int ty) {
            // Tile names add tx_ty_zoom_roundedMillis, and whole-map names add the first hour of a
            // 57-hour bucket; both end in _opacity.png, so a new nightOpacity never matches old
            // files.
            StringBuilder ret = new StringBuilder(MapUtility.basePrefix("shadow", projection, mapWidth, mapHeight));
            if (mapWidth != imageWidth) {
                ret.append(tx).append('_').append(ty).append('_').append(zoom).append('_')
                        .append(Utility.roundToInterval(date.getTimeInMillis(), mapInterval));
            } else {
                // 205200000 ms = SHADOW_INTERVAL hours
                ret.append(SHADOW_INTERVAL * (date.getTimeInMillis()/205200000L));
            }
            ret.append('_').append(nightOpacity).append(".png");
            return ret;
        }

        /**
         * Draw a whole map shadow of the current size,
         * setting shadowName in the process.
         * @param date date to display
         * @return bitmap with drawn/loaded image
         * @throws MapUtility.MapException
         */
        public Bitmap drawMapShadow(Calendar date) throws MapUtility.MapException {
            System.gc();
            return drawMapShadow(date, 0, 0);
        }

        /**
         * Draw a tile of the map shadow
         * @param date date to display
         * @param tx tile number horizontally
         * @param ty tile number vertically
         * @return bitmap with drawn/loaded image
         * @throws MapUtility.MapException
         */
        public Bitmap drawMapShadow(Calendar date, int tx, int ty) throws MapUtility.MapException {
            Date mapDate;
            Bitmap shadow = null;
            shadowName = buildShadowName(date, tx, ty);

            // A whole map is always drawn for midnight of the calendar's day and shifted later by
            // the time of day; a tile is drawn for the time rounded to mapInterval.
            if (mapWidth == imageWidth) {
                Calendar mapCal = (Calendar)date.clone();
                mapCal.set(Calendar.HOUR_OF_DAY, 0);
                mapCal.set(Calendar.MINUTE, 0);
                mapCal.set(Calendar.SECOND, 0);
                mapCal.set(Calendar.MILLISECOND, 0);
                mapDate = new Date(mapCal.getTimeInMillis());
            } else {
                mapDate = new Date(Utility.roundToInterval(date.getTimeInMillis(), mapInterval));
            }

            StringBuilder found = fileOps.findFile(shadowName);
            // An empty result means no cached file; a load that fails leaves shadow null, so the
            // image is drawn instead.
            if (found.length() != 0) {
                shadowName = found;
                shadow = fileOps.loadBitmap(shadowName, true, null);
            }

            if (shadow == null) {
                shadow = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                shadowCanvas = new Canvas(shadow);

                nightPaint.setColor(nightColor);
                nightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                twilightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                // These are rebuilt on every draw so the arrays and the map refer to the same
                // objects.
                transitions.clear();
                transitions.put("dawn", rising[0] = new MapTransition("dawn", AstroCalc.DAWN_DUSK_ALT));
                transitions.put("rise", rising[1] = new MapTransition("rise", AstroCalc.SUN_RISE_SET_ALT));
                transitions.put("set", setting[1] = new MapTransition("set", AstroCalc.SUN_RISE_SET_ALT));
                transitions.put("dusk", setting[0] = new MapTransition("dusk", AstroCalc.DAWN_DUSK_ALT));

                if (mapWidth == imageWidth) {
                    /**
                     * Origin is the location of the upper left corner of the image.
                     * Longitude is the same for both projections.
                     * For Mercator, the latitude is unprojected from the top pixel row.
                     */
                    float originLat = 90;
                    if (projection == 'm') {
                        // mapHeight/2 truncates before the float divide, so an odd height drops
                        // half a pixel.
                        originLat = (float)MapUtility.rawLat(mapHeight/2/pxPerLonDegree);
                    }
                    origin = Geo.newLocation(originLat, -180, "");
                } else {
                    origin = MapUtility.mapTileCorner(zoom, tx, ty);
                }

                /**
                 * Now that we have the origin, we may compute the upper left corner's
                 * pixel latitude, which is rounded.
                 */
                long pixelLat0;
                if (projection == 'm') {
                    // Rounded so that every row's projected latitude is exactly (pixelLat0 -
                    // y)/pxPerLonDegree.
                    pixelLat0 = Math.round(MapUtility.mercatorLat(origin.getLatitude())*pxPerLonDegree);
                } else {
                    pixelLat0 = Math.round(origin.getLatitude() * pxPerLonDegree);
                }

                /**
                 * Latitudes and longitudes can be precomputed.
                 */
                sinLat = new float[imageHeight];
                cosLat = new float[imageHeight];
                // One extra column, because drawGradient visits col == imageWidth inclusive.
                cosLon = new float[imageWidth+1];

                /**
                 * Prepare sine and cosine latitude.
                 *
                 */
                for (int y = 0; y < imageHeight; ++y) {
                    float pixelLat;
                    if (projection == 'm') {
                        pixelLat = (float)Math.toRadians(MapUtility.rawLat((pixelLat0 - y)/pxPerLonDegree));
                    } else {
                        pixelLat = (float)Math.toRadians((pixelLat0 - y)/pxPerLonDegree);

                        /**
                         * Stay away from the cosine
                         * singularity at the pole.
                         */
                        if (Math.abs(pixelLat) >= 1.5697963267948967) {
                            pixelLat -= Math.signum(pixelLat) * .001;
                        }
                    }

                    sinLat[y] = FloatMath.sin(pixelLat);
                    cosLat[y] = FloatMath.cos(pixelLat);
                }

                // Must run before the cosLon loop and findTwilight, which read sunPos.lon and the
                // declination terms.
                sunPos.calculate(mapDate);
                /**
                 * Cosine of each column's longitude relative to the sun's longitude.
                 * Mercator and equirectangular projections have the same longitude,
                 * so we don't account for projection here.
                 */
                for (int x = 0; x <= imageWidth; ++x) {
                    float pixelLon = (float)Math.toRadians(origin.getLongitude() + x/pxPerLonDegree);
                    // The cosine of the hour angle is 1 in the column under the sun's longitude.
                    cosLon[x] = FloatMath.cos(sunPos.lon - pixelLon);
                }

                /*
                 * Draw one row at a time, checking periodically for interruption.
                 */
                for (int y = 0; y < imageHeight; ++y) {
                    findTwilight(y);
                    drawShadowLine(y);
                    // Checked on rows 0, 10, 20, and so on; throwing here skips saveBitmap, so a
                    // partial image is never cached.
                    if (y % 10 == 0 && Thread.currentThread().isInterrupted()) {
                        throw new MapUtility.MapException("drawMap interrupted");
                    }
                }

                // free local memory
                cosLon = null;
                sinLat = null;
                cosLat = null;
                shadowCanvas = null;
                // saveBitmap may return a different name, and shadowName then holds whatever it
                // returns.
                shadowName = fileOps.saveBitmap(shadowName, shadow);
            } else {
                shadowCanvas = new Canvas(shadow);
            }

            if (mapWidth == imageWidth) {
                String prefix = MapUtility.basePrefix("shadow", projection, imageWidth, imageHeight);
                // Only whole maps clear the cache, and the name just used is passed along with the
                // shared prefix.
                fileOps.clearCache(prefix, shadowName.toString());

                // The fraction of a day past midnight, in [0, 1). At 18:00 it is 0.75, so a
                // 1024-px map passes −768 to shiftImage. The modulo keeps a 25-hour day below 1.
                float timeFraction = (date.getTimeInMillis() - mapDate.getTime()) % 86400000L /
                        8.64E07F;
                MapUtility.shiftImage(shadow, -Math.round(imageWidth *timeFraction));
            }

            return shadow;
        }

        /**
         * Adds the pixel column of the transition on the current row. ±Integer.MAX_VALUE marks a
         * row where the sun never crosses that altitude; −MAX_VALUE is used rather than MIN_VALUE
         * so Math.abs stays positive.
         */
        private static class MapTransition extends AstroCalc.Transition {
            private static final long serialVersionUID = -207659761689133017L;
            /**
             * x coordinate of the transition: sunrise, dawn, sunset, or dusk
             */
            private int xCoord;

            MapTransition(String key, double alt) {
                super(key, alt);
            }
        }

        /**
         * Draw one row of the shadow. Fills the night parts of the row
         * outside the dawn/dusk transitions, then calls drawGradient for
         * the twilight sections between the transitions, or fills the
         * whole row for all night.
         * @param row row to draw, after findTwilight has set the transition
         *   pixel locations for it
         */

        final void drawShadowLine(int row) {
            // MAX_VALUE in dawn means the sun stays below twilight altitude across the row;
            // MAX_VALUE in set means it stays above the horizon altitude.
            if (rising[0].xCoord == Integer.MAX_VALUE) {
                // all night
                shadowCanvas.drawLine(0, row, imageWidth, row, nightPaint);
                return;
            } else if (setting[1].xCoord == Integer.MAX_VALUE) {
                // all day
                return;
            }

            // When dusk lies left of dawn, night is the single span between them. Otherwise it
            // wraps and is filled as 0..dawn here and dusk..imageWidth below.
            if (rising[0].xCoord >= 0) {
                if (setting[0].xCoord < rising[0].xCoord) {
                    shadowCanvas.drawLine(setting[0].xCoord, row, rising[0].xCoord, row, nightPaint);
                } else {
                    shadowCanvas.drawLine(0, row, Math.min(imageWidth, rising[0].xCoord), row, nightPaint);
                }
            }
            if (setting[0].xCoord < imageWidth) {
                if (rising[0].xCoord < setting[0].xCoord) {
                    shadowCanvas.drawLine(Math.max(0, setting[0].xCoord), row, imageWidth, row, nightPaint);
                }
            }

            // The all-night row has already returned, so an absolute value of MAX_VALUE can only
            // mean the sun never reaches that altitude's far side.
            if (Math.abs(rising[0].xCoord) == Integer.MAX_VALUE) {
                // no dawn or dusk on this row; gradient between set and rise
                drawGradient(setting[1].xCoord, rising[1].xCoord, row);
            } else if (Math.abs(setting[1].xCoord) == Integer.MAX_VALUE) {
                // no rise or set on this row; gradient between dawn and dusk
                drawGradient(rising[0].xCoord, setting[0].xCoord, row);
            } else {
                drawGradient(rising[0].xCoord, rising[1].xCoord, row);
                drawGradient(setting[1].xCoord, setting[0].xCoord,row);
            }
        }

        /**
         * Draw a gradient.
         * @param otherTop x where the gradient starts
         * @param top x where the gradient ends; if not greater than otherTop,
         *   the gradient wraps around the edge of the map
         * @param row row to fill
         */
        final void drawGradient(int otherTop, int top, int row) {
            // Both ends are clipped to [0, imageWidth], because tile columns may fall outside the
            // tile.
            if (otherTop < top) {
                final int top0 = Math.min(top, imageWidth);
                for (int col = Math.max(0, otherTop); col <= top0; ++col) {
                    computeAndDrawPixel(col, row);
                }
            } else {
                // Example with mapWidth = imageWidth = 1000, otherTop = 900 and top = 100: the
                // first loop covers 0..100 and the second covers 900..1000.
                final int otherPadded = otherTop - mapWidth; // start shifted one map width to the left
                final int otherRestored = Math.min(top, imageWidth); // end of the first part
                int col = Math.max(0, otherPadded);

                for (; col <= otherRestored; ++col) {
                    computeAndDrawPixel(col, row);
                }

                // second part, shifted back one map width to the right
                col = Math.max(0, otherPadded + mapWidth);

                int end0 = Math.min(otherRestored + mapWidth, imageWidth);
                for (; col <= end0; ++col) {
                    computeAndDrawPixel(col, row);
                }
            }
        }

        /**
         * Compute the pixel color for the map.
         * @param x screen x
         * @param y screen y
         */
        final void computeAndDrawPixel(int x, int y) {
            // Uses sin(alt) = sinLat·sinDecl + cosLat·cosDecl·cos(hour angle). The result is in
            // radians, so each transition alt must be in radians as well.
            float pixelSolarAlt = (float)Math.asin(
                    sinLat[y]*sunPos.sinDecl + cosLat[y]*sunPos.cosDecl*cosLon[x]);

            int alpha;
            // Alpha goes from 0 at rise altitude to nightOpacity at dawn altitude. In
            // equirectangular projection, with opacity 208, a point halfway gets 104.
            if (pixelSolarAlt < rising[0].alt) {
                alpha = nightOpacity;
            } else if (pixelSolarAlt < rising[1].alt) {
                // Twilight is linear in equirectangular projection; otherwise,
                // it gets a gamma curve.
                if (projection == 'e') {
                    alpha = (int)(nightOpacity*((rising[1].alt - pixelSolarAlt)/twilightSpan));
                } else {
                    alpha = (int)(nightOpacity*Math.pow((rising[1].alt - pixelSolarAlt)/twilightSpan, 0.6));
                }
            } else {
                alpha = 0;
            }
            // twilightPaint keeps Paint's default black, and because of SRC mode alpha 0 writes a
            // transparent pixel instead of leaving the old one.
            twilightPaint.setAlpha(alpha);
            shadowCanvas.drawPoint(x, y, twilightPaint);
        }

        /**
         * Must run for a row before drawShadowLine, which reads the xCoord values and twilightSpan
         * set here.
         */
        final void findTwilight(int row) {
            for (int sign = 0; sign <= 1; ++sign) {
                double angle = sunPos.localHourAngle(rising[sign].sinAlt, sinLat[row], cosLat[row]);

                if (angle == Double.NEGATIVE_INFINITY) {
                    // the sun stays above this altitude on this row
                    rising[sign].xCoord = -Integer.MAX_VALUE;
                    setting[sign].xCoord = Integer.MAX_VALUE;
                } else if (angle == Double.POSITIVE_INFINITY) {
                    // the sun stays below this altitude on this row
                    rising[sign].xCoord = Integer.MAX_VALUE;
                    setting[sign].xCoord = -Integer.MAX_VALUE;
                } else {
                    double lon1 = Utility.normalizeDegrees180(Math.toDegrees(sunPos.lon - angle));
                    double lon2 = Utility.normalizeDegrees180(Math.toDegrees(sunPos.lon + angle));
                    // The rising side is the sun's longitude minus the hour angle. On a whole map,
                    // normalised longitudes −180..180 map to columns 0..mapWidth.
                    rising[sign].xCoord = (int)Math.round((lon1 - origin.getLongitude())*pxPerLonDegree);
                    setting[sign].xCoord = (int)Math.round((lon2 - origin.getLongitude())*pxPerLonDegree);
                }
            }
            // The same value on every row, in radians.
            twilightSpan = Math.abs(rising[0].alt - rising[1].alt);
        }
    }

    public enum ShadowGradientType {
        DARK_SIDE, // shadow gradient on the dark side of the sphere
        NONE,      // no gradient
        LIGHT_SIDE // gradient on the light side of the sphere
    }

    public enum ShadowBitmapStyle {
        TRANSPARENT,  // shadow drawn over the background bitmap
        DISC,         // semitransparent disc with the shadow, no background bitmap
        FINAL         // shadow drawn only atop the background bitmap's pixels
    }

    /**
     * Draw elliptical shadow on the sphere.
     * @param background Sphere will be drawn atop this background.
     * @param radius radius in pixels
     * @param gradientType one of the enumerated gradient types
     * @param style bitmap style, TRANSPARENT, DISC, or FINAL
     * @param rotation rotation angle, clockwise, in degrees
     * @param shadowFraction range 0 to 1, position of the shadow
     * @param darkest maximum opacity for sphere shadow
     * @return requested bitmap. For DISC, a semitransparent white disc
     * with the shadow; otherwise the rotated background bitmap with
     * the shadow drawn over it.
     */
    @SuppressLint("FloatMath")
    public static Bitmap drawSphericalShadow(Bitmap background, float radius,
            ShadowGradientType gradientType, ShadowBitmapStyle style, float rotation,
            float shadowFraction, int darkest) {
        Bitmap result = null;
        Bitmap shadowBitmap = null;
        Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint shadowPaint;
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Canvas shadowCanvas;

        // DISC, and TRANSPARENT without a background, draw straight into a 2r-square result; other
        // styles draw the shadow on a layer the size of the background and composite it at the
        // end.
        if (style == ShadowBitmapStyle.DISC) {
            result = Bitmap.createBitmap((int)Math.ceil(2*radius), (int)Math.ceil(2*radius), Bitmap.Config.ARGB_8888);
            shadowCanvas = new Canvas(result);
        } else if (style == ShadowBitmapStyle.TRANSPARENT && background == null) {
            result = Bitmap.createBitmap((int)Math.ceil(2*radius), (int)Math.ceil(2*radius), Bitmap.Config.ARGB_8888);
            shadowCanvas = new Canvas(result);
        } else {
            shadowBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
            shadowCanvas = new Canvas(shadowBitmap);
        }

        float discCenter;
        if (style == ShadowBitmapStyle.DISC) {
            discPaint.setARGB(159, 255, 255, 255);
            discCenter = radius;

            shadowCanvas.drawARGB(0, 0, 0, 0);
            /**
             * Draw semitransparent white sphere on a transparent background,
             * then rotate the canvas for the shadow.
             */
            shadowCanvas.drawCircle(discCenter, discCenter, radius, discPaint);
            shadowCanvas.rotate(rotation, discCenter, discCenter);
        } else {
            // With alpha 0 and SRC mode, ovals drawn with discPaint erase the shadow to
            // transparent.
            discPaint.setARGB(0, 255, 255, 255);
            // Both axes use height/2, so the disc is centred only on a square background.
            discCenter = background == null ? radius : background.getHeight()/2f;
            if (background == null) {
                shadowCanvas.rotate(rotation, discCenter, discCenter);
            }
        }
        shadowPaint.setARGB(darkest, 5, 10, 10);

        // Padded 0.25 px past the radius so the anti-aliased edge is fully covered.
        RectF arcRec = new RectF(discCenter - radius - 0.25f, discCenter - radius - 0.25f,
                discCenter + radius + 0.25f, discCenter + radius + 0.25f);

        /**
         * shadowOffset runs from -0.5 to 0.5; each quarter draws a shadowed
         * half disc plus an ellipse for the terminator.
         */
        float shadowOffset = shadowFraction - 0.5f;
        float delta; // half height of the terminator ellipse
        int slantSign;
        int gradientSign;
        // At offset −0.5, sin(−3π/2) = 1, so delta = radius and the disc is fully dark; at −0.25,
        // delta is 0 and only the top half is dark. An arc from 180° sweeping 180° is the upper
        // half.
        if (shadowOffset < -0.25) {
            float sunAltitude = FloatMath.sin((float)Math.PI / 2 * (shadowOffset - 0.25f) / 0.25f);
            delta = sunAltitude*radius;
            shadowCanvas.drawArc(arcRec, 180f, 180f, true, shadowPaint);
            RectF erase = new RectF(discCenter - radius - 0.25f, discCenter - delta, discCenter + radius + 0.25f, discCenter + delta);
            shadowCanvas.drawOval(erase, shadowPaint);
            slantSign = 1;
            gradientSign = 1;
        } else if (shadowOffset < 0f) {
            // delta grows from 0 to radius as the offset goes from −0.25 to 0, and the cleared
            // ellipse removes the top-half shadow entirely at 0.
            float sunAltitude = FloatMath.cos((float)Math.PI / 2 * shadowOffset / 0.25f);
            delta = sunAltitude*radius;
            shadowCanvas.drawArc(arcRec, 180f, 180f, true, shadowPaint);
            RectF fill;
            if (gradientType == ShadowGradientType.LIGHT_SIDE) {
                // LIGHT_SIDE leaves a 1-px shadow rim at each side.
                fill = new RectF(discCenter - radius + 1, discCenter - delta, discCenter + radius - 1, discCenter + delta);
            } else {
                fill = new RectF(discCenter - radius, discCenter - delta, discCenter + radius, discCenter + delta);
            }
            shadowCanvas.drawOval(fill, discPaint);
            slantSign = -1;
            gradientSign = 1;
        } else if (shadowOffset < 0.25f) {
            float sunAltitude = FloatMath.cos((float)Math.PI / 2 * shadowOffset / 0.25f);
            delta = sunAltitude*radius;
            // An arc from 0° is the lower half; this quarter mirrors the previous one.
            shadowCanvas.drawArc(arcRec, 0f, 180f, true, shadowPaint);
            RectF fill;
            if (gradientType == ShadowGradientType.LIGHT_SIDE) {
                fill = new RectF(discCenter - radius + 1, discCenter - delta, discCenter + radius - 1, discCenter + delta);
            } else {
                fill = new RectF(discCenter - radius, discCenter - delta, discCenter + radius, discCenter + delta);
            }
            shadowCanvas.drawOval(fill, discPaint);
            slantSign = 1;
            gradientSign = -1;
        } else {
            // At offset 0.25, delta is 0; at 0.5, delta = radius and the disc is fully dark again.
            float sunAltitude = FloatMath.sin((float)Math.PI / 2 * (shadowOffset - 0.25f) / 0.25f);
            delta = sunAltitude*radius;
            shadowCanvas.drawArc(arcRec, 0f, 180f, true, shadowPaint);
            RectF erase = new RectF(discCenter - radius - 0.25f, discCenter - delta, discCenter + radius + 0.25f, discCenter + delta);
            shadowCanvas.drawOval(erase, shadowPaint);
            slantSign = -1;
            gradientSign = -1;
        }
        if (gradientType != ShadowGradientType.NONE) {
            float angle = (float)(2*Math.PI*shadowOffset);
            int excess = 1;
            float gradientLength = 1;
            float yFraction = 0;
            float exponent = 1;

            if (gradientType == ShadowGradientType.LIGHT_SIDE) {
                /**
                 * Light side; use position on sphere and square of its radius
                 */
                excess = (int)(radius*radius);
                // This is 1 at offset 0 and 0.5 at offset ±0.5.
                exponent = 1 - Math.abs(shadowOffset);
            } else {
                // dark side: gradient length follows the twilight altitude span
                double z = Math.abs(AstroCalc.DAWN_DUSK_ALT - AstroCalc.SUN_RISE_SET_ALT);
                // z is the asin argument and must stay within [−1, 1]. The length is 0 at
                // fractions 0, 0.5 and 1 and largest at 0.25 and 0.75.
                gradientLength = (float)(radius*Math.asin(z)*Math.abs(Math.sin(2*Math.PI*shadowFraction)));
                gradientSign *= -1;
            }

            shadowPaint.setAntiAlias(false);
            if (style == ShadowBitmapStyle.DISC) {
                // SRC_ATOP keeps gradient pixels inside the disc already drawn, and darkest
                // becomes 210 whatever the caller passed.
                shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                darkest = 210;
            }
            // Steps through half-pixel column centres; each one is drawn at discCenter ± x, so one
            // pass covers both halves.
            for (float x = 0.5f; x <= 1+radius; x+= 1) {
                float shadowFlatBottomY;

                if (x < radius) {
                    // point on the terminator ellipse
                    shadowFlatBottomY = discCenter + slantSign*delta*FloatMath.sqrt(1 - (float)Math.pow(x/radius, 2));
                } else {
                    shadowFlatBottomY = (int)discCenter;
                }

                /**
                 * For the light side, the gradient ends at the edge of the sphere.
                 * For the dark side, we keep the gradient length constant.
                 */
                int shadowLastPixelY;
                if (gradientType == ShadowGradientType.LIGHT_SIDE) {
                    if (x < radius) {
                        // The edge of the circle is at sqrt(r² − x²), rounded toward the gradient
                        // direction; excess is r² truncated to an int.
                        shadowLastPixelY = Utility.roundTowards(gradientSign, gradientSign*FloatMath.sqrt(excess - x*x) + discCenter);
                    } else {
                        shadowLastPixelY = (int)discCenter;
                    }
                    gradientLength = (int)Math.abs(radius - shadowLastPixelY);
                    final float xAngle = (float)Math.asin(x/radius);
                    yFraction = FloatMath.cos(xAngle);
                } else {
                    shadowLastPixelY = (int)(gradientSign*gradientLength + shadowFlatBottomY);
                }

                // A column whose end lies on the wrong side of the terminator gets no gradient.
                if (Math.signum(shadowLastPixelY - shadowFlatBottomY) == gradientSign) {
                    // The start is rounded against gradientSign and the end is an int, so stepping
                    // by gradientSign reaches shadowLastPixelY exactly; the end row itself is not
                    // drawn.
                    for (int y = Utility.roundTowards(-gradientSign, shadowFlatBottomY); y != shadowLastPixelY; y += gradientSign) {
                        int alpha;
                        if (gradientType == ShadowGradientType.LIGHT_SIDE) {
                            float yAngle = (float)Math.asin((radius - y)/gradientLength);
                            alpha = (int)(darkest * (1.0
                                    - yFraction*Math.pow(Math.max(0f, FloatMath.cos(angle - yAngle)), exponent)));
                        } else {
                            alpha = (int)(darkest * Math.pow(Math.abs(shadowFlatBottomY - y)/gradientLength, 0.9));
                        }
                        shadowPaint.setAlpha(alpha);
                        shadowCanvas.drawPoint(discCenter + x, y, shadowPaint);
                        shadowCanvas.drawPoint(discCenter - x, y, shadowPaint);
                    }
                }
            }
        }

        // The rotation applies to both the background and the shadow layer.
        if (style != ShadowBitmapStyle.DISC && background != null) {
            Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas finalCanvas = new Canvas(result);
            finalCanvas.rotate(rotation, background.getWidth()/2f, background.getHeight()/2f);
            finalCanvas.drawBitmap(background, 0, 0, bitmapPaint);

            // FINAL uses SRC_ATOP, so the shadow lands only on the background's non-transparent
            // pixels; TRANSPARENT uses SRC_OVER and draws it everywhere.
            if (style == ShadowBitmapStyle.FINAL) {
                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            } else {
                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            }
            finalCanvas.drawBitmap(shadowBitmap, 0, 0, bitmapPaint);
        }
        return result;
    }
}
