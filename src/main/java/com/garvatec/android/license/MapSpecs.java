/*
 * Holds the settings and derived geometry for a single map render. The constructor reads
 * preferences and the map time. loadSettings then derives the projection, layer flags, map and
 * margin sizes, bitmap config, cache file prefix and id. applyCrosshair, applySun and applyMoon
 * overlay markers on a canvas, each mapping longitude and latitude to pixels through the same
 * mapWidth, mapHeight, pxPerLonDegree and margin values. Sun and moon positions and bitmaps are
 * cached on the instance until setTime clears them and reruns loadSettings. clearCache and
 * MapFileAgeFilter use filePrefix and the map time to pick cached map files.
 */
package com.garvatec.android.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.MapUtility;
import name.raltelio.common.SharedPreferencesCompat;
import name.raltelio.common.Utility;

/**
 * Maintain all state associated with a map drawing operation
 */
public class MapSpecs implements Cloneable {
    /**
     * Bits of configFlags, read and written by the flag accessors at the end of the class.
     */
    public static final int FLAG_APP_IN_FOREGROUND = 0x01;
    public static final int BASE_CROSSHAIR_SIZE = 25;
    public static final int FLAG_MUTABLE_NEEDED = 0x02;
    public static final int FLAG_ALLOW_DOWNSAMPLING = 0x04;
    private static final boolean DOLOG = false;
    private static String TAG = "MapSpecs";
    /**
     * Zero selects flat-map settings: unprefixed keys and a chosen projection. Any other value
     * selects "globe_" keys and projection 'e', and 1 also widens the crosshair by latitude.
     */
    public int destination;
    public TerraFileOps fileOps;
    public boolean drawCitylights;
    public boolean drawClouds;
    public boolean drawShadow;
    public boolean drawIce;
    /**
     * 'y' shows the crosshair for any location; 'm' shows it only when the location provider is
     * "manual".
     */
    public char drawLocation;
    /**
     * Length in minutes of one map time window, used by the file filter and the timestamp and
     * added into getState.
     */
    public int interval;
    /** Total number of map increments */
    public int totalIncrements = 12;
    /**
     * Rendered map size in pixels, capped by loadSettings to the image size, so getScale is at
     * most 1.
     */
    public int mapWidth = 0;
    public int mapHeight = 0;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public long addMinutes = 0;
    /**
     * Maximum heap in bytes; it picks the Mercator map width and whether mainConfig is ARGB_8888
     * or RGB_565.
     */
    protected long heapSize = Runtime.getRuntime().maxMemory();
    public Class<? extends MapGraphics> drawingClass = MapGraphics.class;
    public MapFileAgeFilter fileFilter;
    public float density;
    /** Location of sun, when shown */
    private AstroCalc.SunPosition sunPos = null;
    /**
     * 'm' draws latitude through MapUtility.mercatorLat; any other value maps latitude linearly.
     */
    public char projection;
    private String prefPrefix;
    public Bitmap.Config mainConfig;
    public String filePrefix;
    /**
     * Sun and moon positions in map pixels, without the margin offset.
     */
    private final Point moonCoords = new Point();
    private AstroCalc.MoonPosition moonPos;
    private final Point sunCoords = new Point();
    /**
     * Vertical offset in image pixels that centres a map shorter than the image.
     */
    public int margin = 0;
    private int moonRadius;
    private Bitmap moonBitmap;
    private Bitmap sunBitmap;
    private String packageName;
    /**
     * Static, so a single crosshair bitmap is shared by all instances once loaded.
     */
    private static Bitmap crossBitmap;
    protected Resources resources;
    protected DisplayMetrics metrics;
    public Context appContext;
    public SharedPreferences settings;
    private boolean wallpaper;
    private int configFlags;
    private String id;

    /**
     * Fields are assigned before loadSettings because it reads destination, the image size,
     * settings, resources and the time.
     */
    public MapSpecs(Context context, SharedPreferences preferences, int destination, int width,
            int height, long time, int configFlags) {
        this.appContext = context.getApplicationContext();
        if (preferences == null) {
            this.settings = BaseApp.getSharedPrefs(this.appContext);
        } else {
            this.settings = preferences;
        }
        this.fileOps = new TerraFileOps(this.appContext);
        this.packageName = this.appContext.getPackageName();
        this.resources = this.appContext.getResources();
        this.metrics = this.resources.getDisplayMetrics();
        this.density = this.metrics.density;
        this.when = new Date();
        this.when.setTime(time);
        // A random offset of under one hour, stored once so later instances reuse it; a stored 0
        // counts as unset and is drawn again.
        this.jitter = this.settings.getInt("jitter", 0);
        if (this.jitter == 0) {
            this.jitter = (int) (Math.random() * (1000 * 60 * 60));
            SharedPreferencesCompat.apply(this.settings.edit().putInt("jitter", this.jitter));
        }
        this.destination = destination;
        this.imageWidth = width;
        this.imageHeight = height;
        this.moonRadius = (int) (9 * this.density);
        this.configFlags = configFlags;
        loadSettings();
    }

    /**
     * Deletes cached files only when the app is in the background or the display is current. A
     * fileType containing '_' is used as the full prefix as it stands, and skipFile must not be
     * null.
     */
    public void clearCache(String fileType, StringBuilder skipFile) {
        if (!this.isAppInForeground() || TerraTimeApp.isDisplayCurrent()) {
            String prefix = fileType.contains("_") ? fileType : this.basePrefix(fileType).toString();
            this.fileOps.clearCache(prefix, skipFile.toString());
        }
    }

    public CharSequence basePrefix(String fileType) {
        return MapUtility.basePrefix(fileType, this.projection, this.mapWidth, this.mapHeight);
    }

    /**
     * Encodes the layer flags into the cache file name. For example, clouds, shadow and city
     * lights without ice give base + "c_n_l__". City lights add "_l" only when shadow is on.
     */
    public CharSequence fullPrefix() {
        StringBuilder prefix = new StringBuilder(basePrefix("map"));
        if (this.drawClouds) {
            prefix.append('c');
        }
        prefix.append('_');
        if (this.drawShadow) {
            prefix.append('n');
            if (this.drawCitylights) {
                prefix.append("_l");
            }
        }
        prefix.append('_');
        if (this.drawIce) {
            prefix.append('i');
        }
        prefix.append('_');
        return prefix.toString();
    }

    /**
     * Shallow copy: the Date, the two Points, the bitmaps and fileFilter are shared with the
     * original, and the shared fileFilter still points at the original specs.
     */
    @Override
    public MapSpecs clone() {
        MapSpecs me = null;
        try {
            me = (MapSpecs) super.clone();
        } catch (CloneNotSupportedException e) {
            // never thrown
        }
        return me;
    }

    /**
     * Recomputes every derived field from the preferences and the current time, and must run again
     * whenever either changes.
     */
    public void loadSettings() {
        if (this.destination == 0) {
            prefPrefix = "";
            projection = settings.getString("map_projection", String.valueOf('m')).charAt(0);
        } else {
            prefPrefix = "globe_";
            projection = 'e';
        }
        // Clouds and ice are forced off when the map time is more than 12 hours from now.
        if (Math.abs(getTime() - System.currentTimeMillis()) > DateUtils.HOUR_IN_MILLIS * 12) {
            drawClouds = false;
            drawIce = false;
        } else {
            drawClouds = getSettingsFlag(appContext, "clouds");
            drawIce = getSettingsFlag(appContext, "ice");
        }
        drawShadow = getSettingsFlag(appContext, "shadow");
        drawCitylights = getSettingsFlag(appContext, "citylights");
        wallpaper = getSettingsFlag(appContext, "wallpaper");
        drawLocation = settings.getString(new StringBuilder(prefPrefix).append("location_layer")
                .toString(), String.valueOf('m')).charAt(0);
        // Integer.parseInt throws NumberFormatException if the stored interval is not a number.
        interval = Integer.parseInt(settings.getString("interval",
                appContext.getString(R.string.pref_interval_default)));
        float imageAspect = ((float) imageWidth) / imageHeight;
        if (projection == 'm') {
            System.gc();
            int maxWidth = resources.getInteger(R.integer.max_mercator_width);
            // The width is a whole multiple of 160. For example, a 64 MiB heap gives sqrt 8192 / 4
            // / 160 = 12.8, which truncates to 12, so 1920 pixels before the resource cap and the
            // image-width cap.
            int memoryWidth = (int) (Math.sqrt(heapSize)
                    / (BaseApp.PLATFORM_VERSION <= 4 ? 5 : 4)
                    / 160.0);
            mapWidth = Math.min(maxWidth, memoryWidth * 160);
        } else {
            mapWidth = GlobeRenderer.getMapWidth(appContext);
            // The globe path forces a 2:1 map regardless of the image shape.
            imageAspect = 2f;
        }
        mapWidth = Math.min(imageWidth, mapWidth);
        mapHeight = Math.min(imageHeight, Math.round(mapWidth / imageAspect));
        pxPerLonDegree = (float) mapWidth / 360.0F;
        // For example, an 800x800 image with an 800x400 map has scale 1 and margin (800 - 400) / 2
        // = 200.
        margin = Math.max(0, Math.round(imageHeight - mapHeight / getScale()) / 2);
        if (heapSize > 32 * 1024 * 1024) {
            mainConfig = Bitmap.Config.ARGB_8888;
        } else {
            mainConfig = Bitmap.Config.RGB_565;
        }
        // These steps stay in this order: the prefix needs the flags and sizes, the filter reads
        // filePrefix, and setId needs interval and the sizes.
        filePrefix = fullPrefix().toString();
        fileFilter = new MapFileAgeFilter(appContext, this);
        setId();
    }

    /**
     * Identifies the render by geometry and rounded minute timestamp, with "_AD" when downsampling
     * is allowed, so specs with the same values share an id.
     */
    private void setId() {
        this.id = new StringBuilder(basePrefix("").toString()).append('_')
                .append(getTimestamp()).toString();
        if (allowDownsampling()) {
            this.id += "_AD";
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Date/time of map
     */
    private Date when;
    private int jitter;

    public Date getDate() {
        return this.when;
    }

    public long getTime() {
        return this.when == null ? System.currentTimeMillis() : this.when.getTime();
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(getDate());
        return calendar;
    }

    /**
     * The map time shifted back by the stored jitter.
     */
    public long getFileTime() {
        return when.getTime() - jitter;
    }

    /**
     * loadSettings runs again because the time decides clouds, ice and the id. The cached sun and
     * moon data are then dropped so that they are recomputed for the new time.
     */
    public void setTime(long when) {
        this.when.setTime(when);
        loadSettings();
        this.moonBitmap = null;
        this.sunBitmap = null;
        this.sunPos = null;
        this.moonPos = null;
    }

    public float getScale() {
        return (float) mapWidth / imageWidth;
    }

    /**
     * Set by loadSettings and also used for latitude, so one degree spans the same pixels on both
     * axes.
     */
    float pxPerLonDegree;

    /**
     * Returns the crosshair rectangle in image pixels. For example, with mapWidth 800, longitude
     * 90 gives x = 800 * 0.75 = 600. Map coordinates are divided by scale, and the margin is then
     * added to y.
     */
    protected Rect getCrosshairLocation(Location location) {
        float pxPerLonDegree = mapWidth / 360.0F;
        float crosshairSize = BASE_CROSSHAIR_SIZE;
        float scale = (float) mapWidth / imageWidth;
        int centerX = (int) (mapWidth * (0.5 + location.getLongitude() / 360.0));
        int centerY;
        if (projection == 'm') {
            centerY = mapHeight / 2 - (int) (MapUtility.mercatorLat(location.getLatitude()) * pxPerLonDegree);
        } else {
            centerY = mapHeight / 2 - (int) (location.getLatitude() * pxPerLonDegree);
        }
        // The compound assignment truncates the float result back to int.
        centerX /= scale;
        centerY /= scale;
        float widthFactor = crosshairSize;
        // At 60 degrees latitude the factor 1 / cos doubles the crosshair width.
        if (destination == 1) {
            widthFactor /= Math.cos(Math.toRadians(location.getLatitude()));
        } else if (projection == 'm') {
            // On Mercator the crosshair scales with map width relative to 640 pixels, and is
            // shrunk by a further 1.5 on large screens.
            float mapScale = mapWidth / 640f;
            if (resources.getBoolean(R.bool.is_large)) {
                mapScale /= 1.5;
            }
            widthFactor *= mapScale;
            crosshairSize *= mapScale;
        }
        int margin = Math.max(0, Math.round(imageHeight - mapHeight / scale) / 2);
        return new Rect(Math.round(centerX - widthFactor / 2f), Math.round(centerY - crosshairSize / 2f
                + margin),
                Math.round(centerX + widthFactor / 2f), Math.round(centerY + crosshairSize / 2f
                        + margin));
    }

    public boolean shouldShowCrosshair(Location location) {
        // A null location always yields false.
        return location == null ? false
                : drawLocation == 'y'
                        || (drawLocation == 'm' && location.getProvider().equals("manual"));
    }

    public void applyCrosshair(Canvas map, Location location) {
        if (shouldShowCrosshair(location)) {
            // The bitmap is loaded once. If loading fails, the error is printed and nothing is
            // drawn, and the load is tried again on the next call because the bitmap stays null.
            if (crossBitmap == null) {
                try {
                    FileOperations.SafeOptions options = new FileOperations.SafeOptions();
                    InputStream in = resources.getAssets().open("crosshair.png");
                    try {
                        crossBitmap = BitmapFactory.decodeStream(in,
                                null,
                                options);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (crossBitmap != null) {
                MapUtility.drawOnMap(map, crossBitmap, getCrosshairLocation(location));
            }
        }
    }

    public void clearSunPos() {
        this.sunPos = null;
    }

    /**
     * Computes the sun position once per time and caches it with sunCoords. Longitude is in
     * radians, so pi/2 gives x = mapWidth * 0.75. It depends on mapWidth and pxPerLonDegree from
     * loadSettings.
     */
    public AstroCalc.SunPosition loadSunPos() {
        if (sunPos == null) {
            sunPos = new AstroCalc.SunPosition();
            sunPos.calculate(getDate());
            sunCoords.x = (int) (mapWidth * (0.5 + sunPos.lon / 6.2831855F));
            if (projection == 'm') {
                sunCoords.y = mapHeight / 2
                        - (int) (MapUtility.mercatorLat(Math.toDegrees(sunPos.lat)) * pxPerLonDegree);
            } else {
                sunCoords.y = mapHeight / 2 - (int) (Math.toDegrees(sunPos.lat) * pxPerLonDegree);
            }
        }
        return sunPos;
    }

    public void applySun(Canvas map) {
        if (getSettingsFlag(appContext, "sun")) {
            loadSunPos();
            if (sunBitmap == null) {
                sunBitmap = BitmapFactory.decodeResource(resources, R.drawable.noon_sun,
                        new FileOperations.SafeOptions());
            }
            int w = sunBitmap.getWidth();
            int h = sunBitmap.getHeight();
            // The modulo keeps a negative x negative, and the branch below handles that case.
            int xw = (sunCoords.x - w / 2) % mapWidth;
            int yw = sunCoords.y - h / 2 + margin;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            map.drawBitmap(sunBitmap, xw, yw, paint);
            // A sun straddling either edge is drawn again one map width away. For example, with
            // mapWidth 800, x 770 and width 40, a second copy is drawn at -30.
            if (xw < mapWidth && xw + w > mapWidth) {
                map.drawBitmap(sunBitmap, xw - mapWidth, yw, paint);
            } else if (xw < 0 && xw + w > 0) {
                map.drawBitmap(sunBitmap, xw + mapWidth, yw, paint);
            }
        }
    }

    public void applyMoon(Canvas map) {
        if (getSettingsFlag(appContext, "moon")) {
            // The sun position is needed here because the moon's rotation is measured from
            // sunCoords.
            loadSunPos();
            if (moonPos == null) {
                moonPos = new AstroCalc.MoonPosition();
                moonPos.calculate(getTime());
                moonCoords.x = (int) (mapWidth * (0.5 + moonPos.lon / 6.2831855F));
                if (projection == 'm') {
                    moonCoords.y = mapHeight / 2
                            - (int) (MapUtility.mercatorLat(Math.toDegrees(moonPos.lat)) * pxPerLonDegree);
                } else {
                    moonCoords.y = mapHeight / 2 - (int) (Math.toDegrees(moonPos.lat) * pxPerLonDegree);
                }
            }
            if (moonBitmap == null) {
                AstroCalc.MoonPhase moonPhase = new AstroCalc.MoonPhase(null, getCalendar(), false);
                Bitmap moonBg = Bitmap.createBitmap(moonRadius * 2, moonRadius * 2,
                        Bitmap.Config.ARGB_8888);
                Canvas moonCanvas = new Canvas(moonBg);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(MapGraphics.MOON_COLOR);
                moonCanvas.drawCircle(moonRadius, moonRadius, moonRadius, paint);
                // sunCoords.x is shifted by a whole map width so that the angle uses the nearer
                // horizontal separation. For example, moon 50 and sun 780 on an 800-wide map move
                // the sun to -20. The shift stays in the field.
                if (moonCoords.x - sunCoords.x > mapWidth / 2) {
                    sunCoords.x += mapWidth;
                } else if (sunCoords.x - moonCoords.x > mapWidth / 2) {
                    sunCoords.x -= mapWidth;
                }
                float rotation;
                // atan2 of the moon-to-sun offset sets the drawing angle; when fraction is 0.5 or
                // less, the drawing turns a further 180 degrees.
                if (moonPhase.fraction > 0.5) {
                    rotation = -(float) Math.toDegrees(Math.atan2(moonCoords.x - sunCoords.x,
                            moonCoords.y - sunCoords.y));
                } else {
                    rotation = 180 - (float) Math.toDegrees(Math.atan2(moonCoords.x - sunCoords.x,
                            moonCoords.y - sunCoords.y));
                }
                moonBitmap = moonPhase.draw(moonBg, false, rotation, moonRadius);
            }
            int x = moonCoords.x - moonRadius;
            int y = moonCoords.y - moonRadius + margin;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            map.drawBitmap(moonBitmap, x, y, paint);
            // Same edge wrap as the sun, using the moon diameter as its width.
            if (x < mapWidth && x + moonRadius * 2 > mapWidth) {
                map.drawBitmap(moonBitmap, x - mapWidth, y, paint);
            } else if (x < 0 && x + moonRadius * 2 > 0) {
                map.drawBitmap(moonBitmap, x + mapWidth, y, paint);
            }
        }
    }

    /**
     * Packs interval and the layer flags into one number, negated when the map is not a wallpaper.
     * For example, interval 15 on 'e' with shadow gives 15 + 256 + 1024 = 1295, or -1295 when it
     * is not a wallpaper.
     */
    public int getState() {
        int result = interval;
        result += projection == 'e' ? 0x100 : 0;
        result += drawClouds ? 0x200 : 0;
        result += drawShadow ? 0x400 : 0;
        result += drawCitylights ? 0x800 : 0;
        result += drawIce ? 0x1000 : 0;
        result += drawLocation == 'm' ? 0x2000 : 0;
        result += drawLocation == 'y' ? 0x4000 : 0;
        if (!wallpaper) {
            result *= -1;
        }
        return result;
    }

    /**
     * Accepts cached files with the current prefix whose last '_' field, taken after dropping a
     * 4-character extension, is a minute count less than interval minutes from the spec time.
     */
    public static class MapFileAgeFilter implements FilenameFilter {
        private MapSpecs specs;
        private long whenMinutes = 0;
        private long expiration = 0;

        public MapFileAgeFilter(Context context, MapSpecs specs) {
            this.specs = specs;
        }

        @Override
        public boolean accept(File dir, String name) {
            boolean matching = false;
            if (name.startsWith(this.specs.filePrefix)) {
                long whenMSec = this.specs.getTime();
                // The reference minute is refreshed only after the spec time passes expiration, so
                // the filter reuses it for up to one interval.
                if (whenMSec > expiration) {
                    expiration = whenMSec + specs.interval * DateUtils.MINUTE_IN_MILLIS;
                    whenMinutes = whenMSec / DateUtils.MINUTE_IN_MILLIS;
                }
                String[] bits = name.substring(0, name.length() - 4).split("_");
                int timeMinutes;
                try {
                    // For example, with interval 15 and whenMinutes 1000, "_990" is accepted (age
                    // 10) and "_980" is rejected (age 20). Names that fail to parse are rejected.
                    timeMinutes = Integer.parseInt(bits[bits.length - 1]);
                    long age = whenMinutes - timeMinutes;
                    matching = (Math.abs(age) < specs.interval);
                } catch (Exception e) {
                    // ignore any parsing errors
                }
            }
            return matching;
        }
    }

    protected long getTimestamp() {
        // Rounds the time with Utility.roundToInterval, then converts milliseconds to whole
        // minutes.
        return Utility.roundToInterval(getTime(), 60 * interval) / DateUtils.MINUTE_IN_MILLIS;
    }

    public boolean getSettingsFlag(Context context, String key) {
        boolean result;
        // The key is scoped by destination, e.g. "globe_clouds". When the key is unset, the
        // default is read from the bool resource named "pref_globe_clouds_default", so each such
        // key needs that resource, since getBoolean throws for identifier 0.
        StringBuilder keyScope = new StringBuilder(prefPrefix).append(key);
        if (this.settings.contains(keyScope.toString())) {
            result = (settings.getBoolean(keyScope.toString(), false));
        } else {
            int keyId = this.resources.getIdentifier(
                    new StringBuilder("pref_").append(keyScope).append("_default").toString(), "bool",
                    this.packageName);
            result = (settings.getBoolean(keyScope.toString(), resources.getBoolean(keyId)));
        }
        return result;
    }

    public boolean allowDownsampling() {
        return (configFlags & FLAG_ALLOW_DOWNSAMPLING) > 0;
    }

    public boolean isAppInForeground() {
        return (configFlags & FLAG_APP_IN_FOREGROUND) > 0;
    }

    public void setAppInForeground(boolean value) {
        if (value) {
            this.configFlags |= FLAG_APP_IN_FOREGROUND;
        } else {
            this.configFlags &= ~FLAG_APP_IN_FOREGROUND;
        }
    }

    public boolean isMutableNeeded() {
        return (configFlags & FLAG_MUTABLE_NEEDED) > 0;
    }

    public void setMutableNeeded(boolean needed) {
        if (needed) {
            this.configFlags |= FLAG_MUTABLE_NEEDED;
        } else {
            this.configFlags &= ~FLAG_MUTABLE_NEEDED;
        }
    }
}
