package com.garvatec.android.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.poly.LocalZone;

import java.util.Locale;
import java.util.concurrent.Semaphore;

import dev.raltelio.chrono.SavedPlace;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.FileOperations;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * What one clock face shows and how big it is: the place and time (from the selected saved place
 * and the shown time of {@link ClockUtils}), the face style and layers (from the preferences), the
 * face geometry, and the sun and moon events the renderers place on it. Face angles run clockwise
 * from the top, one turn per {@link #hourFormat} hours from {@link #windowStart}.
 */
public class ClockSpecs implements Cloneable {

	// Geometry, in pixels
	public int width, height;
	public float centerX, centerY;
	/** Radius of the face */
	public float radius;
	public DisplayMetrics displayMetrics;
	/** A square face: points at a radius lie on the square of that half side (see {@link #getX}) */
	public boolean isSquare = false;
	/** Distance below the center of a flat cut-off at the bottom of the face (a "chin"); none by default */
	public float chinDistance = Float.POSITIVE_INFINITY;
	/** Face angles (degrees) between which the face is cut off by the chin */
	public float chinStartDegrees = 180, chinEndDegrees = 180;

	// Time
	/** The shown time in the place's zone */
	public DateTime dateTime;
	/** Local midnight at the start and end of the shown day */
	public long dayStart, dayEnd;
	/** The span the face shows: the day, or its half on a 12-hour face */
	public long windowStart, windowEnd;
	/** Hours per turn of the face: 12 or 24 */
	public int hourFormat = 24;

	// Style and layers
	/** Face style: 'c' classic, 'm' material, 'w' wave, 'o' ouroboros */
	public char style = 'c';
	private boolean compassEnabled;
	/** A 24-hour face turned half a turn, with noon at the top */
	public boolean inverted = false;
	/** Word labels (noon, midnight, morning, evening) on a 24-hour face: the "hyb" hour format */
	public boolean useWordLabels = false;
	/** Material: the rings sit inside the numbers instead of outside */
	public boolean reversed = false;
	/** The 8 layers of the layers menu, from the preferences of the same names */
	public boolean showSun, showMinuteHand, showNumerals, showMoonPath, showRim, showSunMarkers,
			showBackground, showDate;
	public boolean showMoon = true;
	/** Wave: a line from the axis to the sun and moon */
	public boolean showAltitude = true;
	/** Wave: smaller text; 12-hour text when the system uses it; 2-minute path samples unless 0 */
	public boolean compact = false, localeFormat = false;
	public int gridMode = 0;
	/** Compass mode: turn the face so that true north (not magnetic) is up */
	public boolean useDeclination = true;
	/** Compass mode: start south of the equator with north up instead of south */
	public boolean flipForSouth = false;
	/** Map style: shade the top and bottom of the face, with rounded corners */
	public boolean useShading = true, roundedCorners = true;

	// Extra text and icon shown on the face
	public CharSequence customText = null;
	public Bitmap extraIcon = null;
	public boolean hideIcon = false;

	// Watch face states; the phone keeps them off
	public boolean ambient = false, simpleAmbient = false, burnInProtection = false,
			lowBitAmbient = false, mirrorEnabled = false, wideMargin = false, narrowMargin = false,
			hollowHub = false;
	/** Watch face: a second hand (the "second_hand" layer), that glides with "smooth_seconds" */
	public boolean showSeconds;
	private boolean smoothSeconds;
	/** Classic: size of the sun image and glow, in pixels per density unit of the image */
	public float largeHands;
	/** Compass mode: how far the face is turned, in degrees */
	public float rotation = 0;

	// Sun and moon
	/** Altitude (radians) of dawn and dusk */
	public double twilightAltitude = AstroCalc.DAWN_DUSK_ALT;
	/** The sun's altitude (radians) at the shown time */
	public double sunAltitude;
	/** Moonrise and moonset around the lunar transit, at the face radius */
	public FaceCoords moonrise, moonset;
	private AstroCalc.SunPosition sun;
	private AstroCalc.MoonPosition moon;
	private Location location;
	private DateTimeZone zone;
	private final Context context;

	/** Held while the time and the sun and moon events are (re)computed */
	public final Semaphore updateLock = new Semaphore(1);

	public ClockSpecs(Context context, int size) {
		this.context = context.getApplicationContext();
		width = height = size;
		centerX = width / 2f;
		centerY = height / 2f;
		radius = Math.min(width, height) / 2f;
		displayMetrics = context.getResources().getDisplayMetrics();
		largeHands = displayMetrics.density;
		load(context);
	}

	/** A watch face as wide as width and cut off at height: a screen less high than wide leaves a flat chin at the bottom. */
	public ClockSpecs(Context context, int width, int height) {
		this(context, width);
		this.height = height;
		chinDistance = height - centerY;
		// The chin meets the rim this far either side of the bottom
		float chinDegrees = (float) Math.toDegrees(Math.acos(Math.min(1, chinDistance / radius)));
		chinStartDegrees = 180 - chinDegrees;
		chinEndDegrees = 180 + chinDegrees;
	}

	/** Reads the place, the shown time and the preferences, then computes the sun and moon events. */
	public void load(Context context) {
		SharedPreferences prefs = BaseApplication.getPreferences(context);
		style = prefs.getString("clock_style", "c").charAt(0);
		compassEnabled = prefs.getBoolean("compass_mode", false);
		showSun = prefs.getBoolean("solar_noon", true);
		showMinuteHand = prefs.getBoolean("minute_hand", true);
		showNumerals = prefs.getBoolean("numbers", true);
		showMoonPath = prefs.getBoolean("moon_path", true);
		showRim = prefs.getBoolean("rim", true);
		showSunMarkers = prefs.getBoolean("sun_rise_set", true);
		showBackground = prefs.getBoolean("clock_background", true);
		showDate = prefs.getBoolean("clock_date", true);
		showSeconds = prefs.getBoolean("second_hand", false);
		smoothSeconds = prefs.getBoolean("smooth_seconds", false);
		String type = prefs.getString("clocktype", "24");
		useWordLabels = "hyb".equals(type);
		// The ouroboros dial turns once in 12 hours
		hourFormat = style == 'o' || "12".equals(type) ? 12 : 24;
		// Noon at the top, on a 24-hour dial only
		inverted = hourFormat == 24 && "noon".equals(prefs.getString("clock_orientation", "midnight"));
		loadPlace(context);
	}

	/** Reads the place (the selected saved place, or the local zone) and shows it at the shown time. */
	public void loadPlace(Context context) {
		SavedPlace place = ClockUtils.getSelectedRecord(context);
		if (place == null) place = LocalZone.get(context);
		location = place == null ? null : place.getLocation();
		setTime(ClockUtils.getCurrentDateTime(context));
	}

	/** Shows the given time; the zone of the time is the place's zone. */
	public void setTime(DateTime time) {
		dateTime = time;
		zone = time.getZone();
		dayStart = time.withTimeAtStartOfDay().getMillis();
		dayEnd = time.plusDays(1).withTimeAtStartOfDay().getMillis();
		windowStart = dayStart;
		windowEnd = dayEnd;
		if (hourFormat == 12) {
			long noon = time.withTime(12, 0, 0, 0).getMillis();
			if (time.getMillis() < noon) windowEnd = noon; else windowStart = noon;
		}
		refresh();
	}

	/** "12" for a 12-hour face, "hyb" for a 24-hour face with word labels, anything else for 24 hours */
	public void setHourFormat(String format) {
		useWordLabels = "hyb".equals(format);
		hourFormat = "12".equals(format) ? 12 : 24;
		if (dateTime != null) setTime(dateTime);
	}

	/** Recomputes the sun and moon events for the shown time and place. */
	public void refresh() {
		updateLock.acquireUninterruptibly();
		try {
			sun = null;
			moon = null;
			moonrise = moonset = null;
			if (location == null || dateTime == null) return;
			sunAltitude = new AstroCalc.SunPosition(getTimeMillis(), location).altitude();
			long lunarTransit = getMoon().observerTime;
			moonrise = new FaceCoords(AstroCalc.MoonPosition.class, AstroCalc.MOON_RISE_SET_ALT, lunarTransit, radius, 2);
			moonset = new FaceCoords(AstroCalc.MoonPosition.class, AstroCalc.MOON_RISE_SET_ALT, lunarTransit, radius, 3);
		} finally {
			updateLock.release();
		}
	}

	public Location getLocation() {
		return location;
	}

	public DateTimeZone getZone() {
		return zone;
	}

	public long getTimeMillis() {
		return dateTime == null ? 0 : dateTime.getMillis();
	}

	/** The sun at its transit on the shown day */
	public AstroCalc.SunPosition getSun() {
		if (sun == null && location != null) {
			AstroCalc.SunPosition transit = new AstroCalc.SunPosition();
			transit.findTransit(dayStart, dayEnd, location);
			sun = transit;
		}
		return sun;
	}

	/** The moon at its transit during the face's window */
	public AstroCalc.MoonPosition getMoon() {
		if (moon == null && location != null) {
			AstroCalc.MoonPosition transit = new AstroCalc.MoonPosition();
			transit.findTransit(windowStart, windowEnd, location);
			moon = transit;
		}
		return moon;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	/** The wave style is a strip that scrolls (or, in compass mode, pans) instead of turning. */
	public boolean isMapStyle() {
		return style == 'w';
	}

	/** The second hand jumps from second to second rather than gliding */
	public boolean isTicking() {
		return !smoothSeconds;
	}

	public boolean isLowBitAmbient() {
		return lowBitAmbient;
	}

	public boolean isMirrorEnabled() {
		return mirrorEnabled;
	}

	public float getRotation() {
		return rotation;
	}

	public boolean hasChin() {
		return chinDistance < radius;
	}

	/** Large enough for the wave style's paths and hour labels */
	public boolean isLargeFace() {
		return radius > 50;
	}

	/** A face drawn without a time */
	public boolean isStaticFace() {
		return dateTime == null;
	}

	/** The sun and moon can be placed: there is a place and a time. */
	public boolean isValid() {
		return location != null && dateTime != null;
	}

	/** There is room to draw. */
	public boolean isUsable() {
		return width > 0 && height > 0;
	}

	/** Sets the face radius. */
	public void setRadius(float radius) {
		this.radius = radius;
	}

	/** What the face looks like, apart from the time */
	public String getKey() {
		return String.format(Locale.US, "%c_%dx%d_%d%s%s%s_%s_%s_%s", style, width, height, hourFormat,
				compassEnabled ? "k" : "", inverted ? "i" : "", useWordLabels ? "w" : "",
				layers(), location == null ? "-" : String.format(Locale.US, "%.3f_%.3f", location.getLatitude(), location.getLongitude()),
				zone == null ? "-" : zone.getID().replace('/', '-'));
	}

	private String layers() {
		boolean[] flags = {showSun, showMinuteHand, showNumerals, showMoonPath, showRim, showSunMarkers, showBackground, showDate};
		StringBuilder result = new StringBuilder();
		for (boolean flag : flags) result.append(flag ? '1' : '0');
		return result.toString();
	}

	/** File name of the cached face: the key and the hour shown, so a face is drawn at most once an hour. */
	public String getCacheKey() {
		long hour = dateTime == null ? 0 : dateTime.hourOfDay().roundFloorCopy().getMillis();
		return "clock_" + getKey() + "_" + hour + ".png";
	}

	public String describe() {
		return "ClockSpecs[" + getKey() + " at " + dateTime + "]";
	}

	/** The renderer of the style */
	public BaseClockGraphics createGraphics() {
		switch (style) {
			case 'm':
				return new MaterialClockGraphics(context, this);
			case 'w':
				return new WaveGraphics(context, this);
			case 'o':
				return new OuroborosGraphics(context, this);
			default:
				return new ClassicGraphics(context, this);
		}
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Deletes cached faces older than a day, before a new one is written. */
	public static void prepareCache(FileOperations fileOps) {
		fileOps.deleteOld("clock_", DateUtils.DAY_IN_MILLIS);
	}

	/** Lets go of the memory a drawing took. */
	public static void release(FileOperations fileOps) {
		fileOps.releaseMemory();
	}

	/** x of the point at a face angle (radians, clockwise from the top) and distance from the center */
	public float getX(double radians, double distance) {
		return (float) (centerX + Math.sin(radians) * distance * squareScale(radians));
	}

	public float getY(double radians, double distance) {
		return (float) (centerY - Math.cos(radians) * distance * squareScale(radians));
	}

	/** On a square face a point at a distance lies on the square of that half side, not the circle. */
	private double squareScale(double radians) {
		return isSquare ? 1 / Math.max(Math.abs(Math.sin(radians)), Math.abs(Math.cos(radians))) : 1;
	}

	/** The face angle (degrees) of a time, with any change of UTC offset since the window start added */
	public float angleAt(long time) {
		long hours = hourFormat * DateUtils.HOUR_IN_MILLIS;
		float angle = 360f * (time - windowStart) / hours;
		if (zone != null) angle += 360f * (zone.getOffset(time) - zone.getOffset(windowStart)) / hours;
		return angle;
	}

	private long timeAt(float angle) {
		return Float.isNaN(angle) ? 0 : windowStart + (long) (hourFormat * DateUtils.HOUR_IN_MILLIS * angle / 360.0);
	}

	/** The face point at a pixel */
	public FaceCoords coordsAt(int x, int y) {
		FaceCoords coords;
		if (x == centerX && y == centerY) {
			coords = new FaceCoords(Float.NaN);
		} else {
			coords = new FaceCoords(180f - (float) Math.toDegrees(Math.atan2(x - centerX, y - centerY)));
			coords.radius = (float) Math.hypot(centerX - x, centerY - y);
		}
		coords.pixelX = x;
		coords.pixelY = y;
		return coords;
	}

	/** Where the line through (x0, y0) and (x1, y1) crosses the line through (x2, y2) and (x3, y3) */
	public FaceCoords findIntersection(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
		float x, y;
		if (Math.round(x0) == Math.round(x1)) {
			x = x0;
			y = y2 + (x - x2) * (y3 - y2) / (x3 - x2);
		} else if (Math.round(x2) == Math.round(x3)) {
			x = x2;
			y = y0 + (x - x0) * (y1 - y0) / (x1 - x0);
		} else {
			float slope1 = (y1 - y0) / (x1 - x0);
			float slope3 = (y3 - y2) / (x3 - x2);
			float base1 = y0 - slope1 * x0;
			float base3 = y2 - slope3 * x2;
			x = (base3 - base1) / (slope1 - slope3);
			y = base1 + slope1 * x;
		}
		return coordsAt((int) x, (int) y);
	}

	/** The center of the circle through three points, or null when they are nearly in line */
	public FaceCoords findCircleCenter(FaceCoords a, FaceCoords b, FaceCoords c) {
		float ax = a.getX(), ay = a.getY();
		float ab = b.getX() - ax, bb = b.getY() - ay;
		float ac = c.getX() - ax, bc = c.getY() - ay;
		float e = (ax + b.getX()) * ab + (ay + b.getY()) * bb;
		float f = (ax + c.getX()) * ac + (ay + c.getY()) * bc;
		float g = 2f * ((c.getY() - b.getY()) * ab - (c.getX() - b.getX()) * bb);
		return Math.abs(g) < radius * 5 ? null : coordsAt((int) ((bc * e - bb * f) / g), (int) ((ab * f - ac * e) / g));
	}

	/**
	 * A point on the face: a time (and so a face angle), or in compass mode a bearing, at a
	 * distance from the center.
	 */
	public class FaceCoords extends AstroCalc.Transition {
		public float radius = Float.NaN;
		private float angle = Float.NaN;
		private double altitude = Double.NaN;
		private long offsetMillis;
		private float pixelX = Float.NaN, pixelY = Float.NaN;

		/** The point at a face angle (degrees), with no radius yet */
		public FaceCoords(float angle) {
			super(timeAt(angle));
			this.angle = angle;
		}

		public FaceCoords(long time, float radius) {
			super(time);
			this.radius = radius;
		}

		/**
		 * An event of a body near a time: kind 2 is the rise through the altitude (radians) before
		 * the time, kind 3 the set after it, and kind 0 the body at the time itself. In compass
		 * mode the point is at the body's bearing.
		 */
		public FaceCoords(Class<? extends AstroCalc.OrbitalPosition> body, double altitude, long time, float radius, int kind) {
			super(kind == 2 ? AstroCalc.NAME_RISE : AstroCalc.NAME_SET, altitude);
			this.radius = radius;
			AstroCalc.OrbitalPosition position = AstroCalc.OrbitalPosition.create(body, time, location);
			if (kind == 0) {
				setTime(time);
			} else {
				// Never reaching the altitude leaves no offset from the transit
				double hourAngle = position.localHourAngle(altitude, location.getLatitude());
				position.transitionTime(this, location, time);
				offsetMillis = Double.isInfinite(hourAngle) ? 0 : getTime() - time;
				position.calculate(getTime(), location);
			}
			this.altitude = position.altitude();
			if (compassEnabled) angle = (float) Math.toDegrees(position.azimuth());
		}

		@Override
		public void setTime(long time) {
			super.setTime(time);
			angle = Float.NaN;
			pixelX = pixelY = Float.NaN;
		}

		/** Face angle in degrees, clockwise from the top */
		public float getAngle() {
			if (Float.isNaN(angle) && getTime() > 0) angle = angleAt(getTime());
			return angle;
		}

		/** Moves the point to a face angle; outside compass mode its time follows. */
		public void setAngle(float angle) {
			if (!compassEnabled) super.setTime(timeAt(angle));
			this.angle = angle;
			pixelX = pixelY = Float.NaN;
		}

		/** The angle as Canvas arcs count it, from 3 o'clock */
		public float getArcAngle() {
			return getAngle() - 90;
		}

		public float getX() {
			return Float.isNaN(pixelX) ? (Float.isNaN(getAngle()) || Float.isNaN(radius) ? centerX : ClockSpecs.this.getX(Math.toRadians(getAngle()), radius)) : pixelX;
		}

		public float getY() {
			return Float.isNaN(pixelY) ? (Float.isNaN(getAngle()) || Float.isNaN(radius) ? centerY : ClockSpecs.this.getY(Math.toRadians(getAngle()), radius)) : pixelY;
		}

		/** Within the face's window */
		public boolean isVisible() {
			return getTime() >= windowStart && getTime() <= windowEnd;
		}

		/** The body's altitude (radians) at the point's time */
		public double getAltitude() {
			return altitude;
		}

		public void setAltitude(double altitude) {
			this.altitude = altitude;
		}

		/** How long before (rise) or after (set) the transit the event is; 0 when the body never reaches the altitude */
		public long getOffsetMillis() {
			return offsetMillis;
		}
	}

	/** A point at a face angle with a circle of its own around it (bounds, arcRadius) */
	public class ArcCoords extends FaceCoords {
		public RectF bounds;
		public float arcRadius;

		public ArcCoords(float angle, float radius) {
			super(angle);
			this.radius = radius;
			setArcRadius(radius);
		}

		public void setArcRadius(float arcRadius) {
			this.arcRadius = Math.abs(arcRadius);
			bounds = new RectF(getX() - this.arcRadius, getY() - this.arcRadius, getX() + this.arcRadius, getY() + this.arcRadius);
		}
	}

	/** Shows [place] at the current time (the clock widgets draw each place apart from the selected one). */
	public void setPlace(SavedPlace place) {
		location = place.getLocation();
		setTime(new DateTime(System.currentTimeMillis(), place.getTimeZone()));
	}

	/**
	 * Radians taken off true azimuths for compass labels: none when the compass face is turned to
	 * true north (useDeclination), else the magnetic declination here, so labels match the face.
	 */
	public double getHeadingOffset() {
		if (useDeclination || location == null) return 0;
		return Math.toRadians(new android.hardware.GeomagneticField((float) location.getLatitude(),
				(float) location.getLongitude(), (float) location.getAltitude(), getTimeMillis()).getDeclination());
	}
}
