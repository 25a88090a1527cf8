package com.garvatec.android.globe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.R;
import com.garvatec.android.map.MapRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.TexturedQuad;
import name.raltelio.common.Utils;
import name.raltelio.common.VersionedDisplay;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.graphics.GridPolyhedron;

import org.greenrobot.eventbus.EventBus;

/**
 * Draws the globe with OpenGL ES 1: the earth through GLGlobe's layers, the star sky, the sun, the
 * moon, the atmosphere and the place markers of a GlobeUI. The camera looks at the earth's centre
 * from 4 × cameraDistance earth radii. The view turns by the baselines (set by dragging and by
 * lookAt) plus the angles (set by the orientation sensors): longitude x about the y axis, then
 * latitude y about the x axis, then roll z about the view axis.
 */
public class GlobeRenderer implements GLSurfaceView.Renderer {
    /** The moon's distance from the earth's centre; zooming keeps the near plane off it. */
    public static float criticalDistance = 11f;
    /** Number of globe renderers that have had a GL surface created. */
    public static volatile int surfaceCount = 0;
    private static int textureLimit = 0;

    private static final float VIEWPOINT_DISTANCE = 4f, NEAR_PLANE = 0.7f, FIELD = 0.236f,
            SKY_RADIUS = 1000f, SUN_DISTANCE = 800f, SUN_SIZE = 200f, MOON_RADIUS = 0.27241f;

    public volatile float xBaseline, yBaseline, zBaseline, xAngle, yAngle, zAngle;
    /** Camera distance in units of 4 earth radii: 1.25 shows the whole earth filling the view. */
    public volatile float cameraDistance = 2f;
    /** Beyond this distance the globe is seen whole and drags turn it slowly. */
    public volatile float detailDistance = 2f;
    /** Vertical turn of the camera in radians, to keep the globe clear of covering panels. */
    public volatile float tilt;
    public volatile float rollOffset, targetRollOffset;
    /** The roll of the drawn globe on the screen, in degrees. */
    public volatile float screenRotation;
    public volatile double centerLatitude, centerLongitude;
    /** Set once a frame has been drawn since the last pause. */
    public volatile boolean ready = false;
    public final Semaphore drawLock = new Semaphore(1);
    public volatile AstroCalc.SunPosition sun;
    /** Layer flags of the globe screen: markers 512, labels 1024, atmosphere 128. */
    public volatile MapRenderer mapRenderer;

    private final Context context;
    private final PrefsWrapper prefs;
    private final GLGlobe globe;
    private final List<GlobeUI.GlobeMarker> markers = new CopyOnWriteArrayList<>();
    private final List<GlobeUI.GlobeMarker> removedMarkers = new CopyOnWriteArrayList<>();
    private volatile int hemisphere = 1;
    private volatile float xFinal, yFinal, zFinal;
    private volatile boolean showSun, showStars, showMoon, hasSurface;
    private volatile float[] sunDirection = {0, 0, 1}, moonDirection;
    private volatile Location eclipticPole;
    private float aspect = 1, unitsPerPixel;
    private int shortSide = 1;
    private TexturedQuad sunQuad;
    private GridPolyhedron moonSphere, atmosphere;
    private final int[] plainTextures = new int[2];
    private FloatBuffer stars;

    public GlobeRenderer(Context context, boolean highQuality) {
        this.context = context;
        prefs = new PrefsWrapper(context);
        globe = new GLGlobe(context, highQuality);
    }

    /** The GL limit on texture width and height, known once a surface was created. */
    public static String maxTextureSize() {
        return String.valueOf(textureLimit);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] limit = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, limit, 0);
        textureLimit = limit[0];
        if (!hasSurface) surfaceCount++;
        hasSurface = true;
        globe.onSurfaceCreated(gl);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glShadeModel(GL10.GL_SMOOTH);
        // Moon and atmosphere are plain-coloured spheres: one-pixel textures.
        gl.glGenTextures(2, plainTextures, 0);
        uploadPlainTexture(gl, plainTextures[0], Color.LTGRAY);
        uploadPlainTexture(gl, plainTextures[1], Color.argb(64, 128, 192, 255));
        Bitmap sunImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.noon_sun_classic);
        if (sunImage != null) sunQuad = new TexturedQuad(gl, sunImage);
        if (moonSphere == null) moonSphere = new GridPolyhedron.Builder(MOON_RADIUS, 3).create();
        if (atmosphere == null) atmosphere = new GridPolyhedron.Builder(1.02f, 4).create();
        moonSphere.setTextureId(plainTextures[0]);
        atmosphere.setTextureId(plainTextures[1]);
        if (stars == null) stars = makeStars(600);
        rebuild();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        globe.onSurfaceChanged(gl, width, height);
        aspect = (float) width / Math.max(1, height);
        shortSide = Math.max(1, Math.min(width, height));
        targetRollOffset = VersionedDisplay.getInstance(context).getRotationDegrees();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawLock.tryAcquire();
        for (GlobeUI.GlobeMarker marker : removedMarkers) {
            marker.releaseTexture(gl);
            removedMarkers.remove(marker);
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Frustum: the shorter side spans FIELD per unit of depth.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float halfWidth = NEAR_PLANE * FIELD * Math.max(1, aspect), halfHeight = halfWidth / aspect;
        gl.glFrustumf(-halfWidth, halfWidth, -halfHeight, halfHeight, NEAR_PLANE, SKY_RADIUS * 1.1f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glRotatef((float) Math.toDegrees(tilt), 1, 0, 0);
        float distance = VIEWPOINT_DISTANCE * cameraDistance;
        gl.glTranslatef(0, 0, -distance);
        updateView();
        gl.glRotatef(zFinal, 0, 0, 1);
        gl.glRotatef(yFinal, 1, 0, 0);
        gl.glRotatef(xFinal, 0, 1, 0);
        unitsPerPixel = 2 * distance * FIELD / shortSide;
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (showStars && stars != null) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glColor4f(1, 1, 1, 1);
            gl.glPointSize(2);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, stars);
            gl.glDrawArrays(GL10.GL_POINTS, 0, stars.capacity() / 3);
        }
        // Ecliptic orientations tilt everything but the sky so that the ecliptic pole is up.
        Location pole = eclipticPole;
        if (Math.abs(hemisphere) > 1 && pole != null) {
            gl.glRotatef((float) pole.getLongitude(), 0, 1, 0);
            gl.glRotatef((float) pole.getLatitude() - 90, 1, 0, 0);
            gl.glRotatef((float) -pole.getLongitude(), 0, 1, 0);
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        if (showSun && sunQuad != null) {
            gl.glColor4f(1, 1, 1, 1);
            float[] s = sunDirection;
            sunQuad.position = new float[]{s[0] * SUN_DISTANCE, s[1] * SUN_DISTANCE, s[2] * SUN_DISTANCE};
            sunQuad.size = SUN_SIZE;
            sunQuad.draw(gl, xFinal, yFinal);
        }
        float[] m = moonDirection;
        if (showMoon && m != null && moonSphere != null) {
            float[] s = sunDirection;
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[]{s[0], s[1], s[2], 0}, 0);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, GLGlobe.Companion.getWhiteLight(), 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, GLGlobe.Companion.getWhiteLight(), 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, GLGlobe.Companion.getNoLight(), 0);
            gl.glPushMatrix();
            gl.glTranslatef(m[0] * criticalDistance, m[1] * criticalDistance, m[2] * criticalDistance);
            moonSphere.uploadTextures(gl);
            gl.glPopMatrix();
            gl.glDisable(GL10.GL_LIGHT0);
            gl.glDisable(GL10.GL_LIGHTING);
        }
        globe.onDrawFrame(gl);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        MapRenderer layers = mapRenderer;
        if (layers != null && layers.hasLayer(128) && atmosphere != null) {
            gl.glColor4f(1, 1, 1, 1);
            atmosphere.uploadTextures(gl);
        }
        if (layers == null || layers.hasLayer(512)) drawMarkers(gl, distance, layers == null || layers.hasLayer(1024));
        ready = true;
    }

    /**
     * Draws each marker's crosshair at its place and, with labels on, its label above (northern
     * places) or below (southern places) it, both facing the camera. Markers fade out towards the
     * edge of the visible cap, and maxAlpha records how visible each one is for tapping.
     */
    private void drawMarkers(GL10 gl, float distance, boolean labels) {
        Location center = getCenter();
        float[] view = toDirection(center.getLatitude(), center.getLongitude());
        float[] up = {(float) (Math.sin(Math.toRadians(yFinal)) * Math.sin(Math.toRadians(xFinal))),
                (float) Math.cos(Math.toRadians(yFinal)),
                (float) (-Math.cos(Math.toRadians(xFinal)) * Math.sin(Math.toRadians(yFinal)))};
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        for (GlobeUI.GlobeMarker marker : markers) {
            Location location = marker.place == null ? null : marker.place.getLocation();
            if (location == null) continue;
            float[] p = toDirection(location.getLatitude(), location.getLongitude());
            float facing = p[0] * view[0] + p[1] * view[1] + p[2] * view[2];
            marker.maxAlpha = Math.max(0, Math.min(1, (facing - 1 / distance) * 10));
            float alpha = marker.baseAlpha * marker.maxAlpha;
            if (alpha < 0.01f) continue;
            gl.glColor4f(Color.red(marker.color) / 255f, Color.green(marker.color) / 255f,
                    Color.blue(marker.color) / 255f, alpha);
            TexturedQuad crosshair = marker.getScreenTexture(gl);
            crosshair.position = p;
            crosshair.size = 24 * context.getResources().getDisplayMetrics().density * unitsPerPixel / 1.414f;
            crosshair.draw(gl, xFinal, yFinal);
            TexturedQuad label = labels ? marker.getBitmapTexture(gl) : null;
            if (label != null) {
                float side = Math.signum(location.getLatitude()) != -Math.signum(hemisphere) ? 1 : -1;
                float offset = side * marker.size.y / 2f * unitsPerPixel;
                label.position = new float[]{p[0] + up[0] * offset, p[1] + up[1] * offset, p[2] + up[2] * offset};
                label.size = marker.bitmap.getWidth() * unitsPerPixel / 1.414f;
                label.draw(gl, xFinal, yFinal);
            }
        }
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glColor4f(1, 1, 1, 1);
    }

    /** Unit vector of a place in model space: y to the north pole, z to latitude and longitude 0. */
    private static float[] toDirection(double latitude, double longitude) {
        double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
        return new float[]{(float) (Math.cos(lat) * Math.sin(lon)), (float) Math.sin(lat),
                (float) (Math.cos(lat) * Math.cos(lon))};
    }

    private static void uploadPlainTexture(GL10 gl, int texture, int color) {
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.eraseColor(color);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pixel, 0);
        pixel.recycle();
    }

    /** Star points scattered evenly over the sky sphere, the same ones each time. */
    private static FloatBuffer makeStars(int count) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Random random = new Random(1);
        for (int i = 0; i < count; i++) {
            float[] p = toDirection(Math.toDegrees(Math.asin(2 * random.nextDouble() - 1)), 360 * random.nextDouble());
            buffer.put(p[0] * SKY_RADIUS).put(p[1] * SKY_RADIUS).put(p[2] * SKY_RADIUS);
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * Works out the final rotations and the view centre. South-up orientations turn the globe
     * over, so the baselines then count from the opposite meridian.
     */
    private void updateView() {
        if (hemisphere < 0) {
            xFinal = -xBaseline - xAngle;
            yFinal = Math.max(-90, Math.min(90, -yBaseline + yAngle)) - 180;
            centerLatitude = -180 - yFinal;
            centerLongitude = Utils.normalizeDegrees(180 - xFinal);
        } else {
            xFinal = xBaseline + xAngle;
            yFinal = Math.max(-90, Math.min(90, yBaseline + yAngle));
            centerLatitude = yFinal;
            centerLongitude = Utils.normalizeDegrees(-xFinal);
        }
        zFinal = zBaseline + zAngle;
        screenRotation = zFinal;
    }

    /** The place at the centre of the view; its altitude is the camera distance. */
    public Location getCenter() {
        updateView();
        return LocationUtils.createLocation(centerLatitude, centerLongitude, cameraDistance, "screen");
    }

    public float getViewRotation() {
        updateView();
        return screenRotation;
    }

    /** 1 north up, -1 south up, 2 and -2 ecliptic north and south up, 0 unknown. */
    public int getHemisphere() {
        return hemisphere;
    }

    /**
     * Takes the "globe_orientation" preference value and returns its hemisphere. A change keeps
     * the same place in the centre of the view.
     */
    public int parseOrientation(String orientation) {
        int newHemisphere;
        switch (orientation) {
            case "north": newHemisphere = 1; break;
            case "south": newHemisphere = -1; break;
            case "ecliptic_north": newHemisphere = 2; break;
            case "ecliptic_south": newHemisphere = -2; break;
            default: newHemisphere = 0;
        }
        if (newHemisphere != hemisphere) {
            Location center = getCenter();
            hemisphere = newHemisphere;
            lookAt(center);
        }
        return hemisphere;
    }

    /** Turns the view to centre the location; a positive altitude sets the camera distance. */
    public void lookAt(Location location) {
        if (location.getAltitude() > 0) cameraDistance = (float) location.getAltitude();
        xBaseline = hemisphere < 0 ? 180 + (float) location.getLongitude() : -(float) location.getLongitude();
        yBaseline = (float) location.getLatitude();
        zBaseline = 0;
        updateView();
    }

    /** Clears the sensor angles and the roll, keeping the place in view. */
    public void resetAngles() {
        stopRotation();
        zBaseline = 0;
        rollOffset = targetRollOffset;
    }

    /** Stops the turn that the orientation sensors add to the baselines. */
    public void stopRotation() {
        xAngle = yAngle = zAngle = 0;
    }

    public void setXBaseline(float value) {
        xBaseline = value;
    }

    public void setYBaseline(float value) {
        yBaseline = value;
    }

    public void setYAngle(float value) {
        yAngle = value;
    }

    public void setZAngle(float value) {
        zAngle = value;
    }

    /** Works out the sun, moon and sky for the displayed time and reloads the earth's layers. */
    public void rebuild() {
        long now = ClockUtils.getOverrideTimeMillis();
        AstroCalc.SunPosition position = new AstroCalc.SunPosition(now, null);
        float[] s = toDirection(Math.toDegrees(position.lat), Math.toDegrees(position.lon));
        sunDirection = s;
        globe.setLightPosition(new float[]{s[0] * 100, s[1] * 100, s[2] * 100, 1});
        globe.setSunPosition(globe.getLightPosition());
        eclipticPole = AstroCalc.getEclipticPole(now);
        sun = position;
        refreshMoon();
        refreshSpecs();
    }

    /** Rereads the sun and stars preferences, then the earth's layers. */
    public void refreshSpecs() {
        showSun = prefs.getBooleanRes("globe_sun", R.bool.pref_globe_sun_default);
        showStars = prefs.getBooleanRes("globe_stars", R.bool.pref_globe_stars_default);
        refreshLighting();
    }

    /** Rereads the moon preference and places the moon for the displayed time. */
    public void refreshMoon() {
        showMoon = prefs.getBooleanRes("globe_moon", R.bool.pref_globe_moon_default);
        AstroCalc.MoonPosition moon = showMoon ? new AstroCalc.MoonPosition(ClockUtils.getOverrideTimeMillis(), null) : null;
        moonDirection = moon == null ? null : toDirection(Math.toDegrees(moon.lat), Math.toDegrees(moon.lon));
    }

    /** Rereads the day, night and lights layers and loads the imagery they need. */
    public void refreshLighting() {
        if (hasSurface) globe.refreshLayers();
    }

    /** Asks the views showing this globe to draw a frame. */
    public void requestRender() {
        EventBus.getDefault().post(new GLGlobe.MapChangedEvent());
    }

    /** Stops loading imagery; a later resume loads what is still missing. */
    public void releaseResources() {
        globe.stopLoading();
    }

    public void onPause() {
        ready = false;
    }

    public void onResume() {
        if (hasSurface) rebuild();
    }

    public List<GlobeUI.GlobeMarker> getMarkers() {
        return markers;
    }

    public GlobeUI.GlobeMarker findMarker(int placeId) {
        for (GlobeUI.GlobeMarker marker : markers) {
            if (Integer.valueOf(placeId).equals(marker.getPlaceId())) return marker;
        }
        return null;
    }

    /** Adds the marker in place of any other marker of its place. */
    public void addMarker(GlobeUI.GlobeMarker marker) {
        Integer id = marker.getPlaceId();
        if (id != null) removeMarker(id);
        markers.add(marker);
    }

    public void removeMarker(int placeId) {
        GlobeUI.GlobeMarker marker;
        while ((marker = findMarker(placeId)) != null) {
            markers.remove(marker);
            removedMarkers.add(marker);
        }
    }

    /** Selects the place's marker and deselects the others; null deselects all. */
    public GlobeUI.GlobeMarker selectMarker(Integer placeId) {
        GlobeUI.GlobeMarker selected = null;
        for (GlobeUI.GlobeMarker marker : markers) {
            boolean isIt = placeId != null && placeId.equals(marker.getPlaceId());
            marker.setSelected(isIt);
            if (isIt) selected = marker;
        }
        return selected;
    }
}
