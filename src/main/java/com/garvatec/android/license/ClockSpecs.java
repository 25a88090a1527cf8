package com.garvatec.android.license;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.RectF;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Geo;
import name.raltelio.common.Utility;

public class ClockSpecs {
	/** Offset added to the requested time, in milliseconds */
    public static final int CLOCK_DELAY = 100;
    
    /** This is the default, reference DPI, for which line weights, et al, were originally configured. */
    private static final int displayDensity = 1;

    private static final boolean DOLOG = false;
    private static String TAG;

    /** Keeps setCalendar() and loadSettings() from being run by more than one concurrent thread */
    public Semaphore whileLoading = new Semaphore(1);
    
    /** Clock face diameter, in logical pixels */
    public int size;
    /** Clock face center X, in logical pixels */
    public float cX;
    /** Clock face center Y, in logical pixels */
    public float cY;
    /** Radius of the clock face, in logical pixels */
    public int outerRadius;
    /** Radius of the clock face, below which the background is black, in logical pixels */
    public float innerRadius;
    /** Left edge of the clock face for drawing the background bitmap, in logical pixels */
    public int left;
    /** Top edge of the clock face for drawing the background bitmap, in logical pixels */
    public int top;
    /** Scaling used for minimum lines and text */
    public float scale;
	/** Radius of the center of the sun's path, in logical pixels */
	public float sunCenterRadius;
	/** Radius of the sun, in logical pixels */ 
	public float sunRadius;
	/** Radius of the center of the moon's path, in logical pixels */
	public float moonCenterRadius; 
	/** Radius of the moon, in logical pixels */
	public float moonRadius;
	/** Radius at which moonrise/set arcs are drawn, in logical pixels */
	public float moonRiseSetRadius;
	/** Radius at which sunrise/set bullets are drawn, in logical pixels */
	public float sunRiseSetRadius;
	/** Stroke width of the moon path, in logical pixels */
	public float moonPathWidth;
	/** Width/diameter of the sunrise/set bullets, in logical pixels */
	public float bulletSize;
	/** Scaled minimum size for compass letters */
	public float compassFontS;
	/** Scaled minimum size for compass letters */
	public float compassFontL;
	/** Scaled minimum size for hour numbers */
	public float numberFont;
	/** Scaled minimum size for Sun & Moon times */
	public float noonMidFont;
	/** Scaled minimum size for AM/PM */
	public float ampmFont;
	
	public long dayStart;
	public long dayEnd;
    public float degPerDay;
    
	public ClockSpecs(Context context, int size) {
		TAG = getClass().getSimpleName();
		this.size = size;
        // Example: size 200 gives a center at 98, outerRadius 96, innerRadius 92.16, and left and
        // top of 2.
        cX = cY = size * 0.49f;
        outerRadius = (int) (size * 0.48f);
        innerRadius = outerRadius * 0.96f;
        left = Math.round(cX - outerRadius);
        top = Math.round(cY - outerRadius);
        
    	sunCenterRadius = 0.25f * outerRadius;
    	sunRadius = 0.06f * outerRadius;
    	// The moon path radius never goes below 20 pixels, even on very small faces.
    	moonCenterRadius = Math.max(20, 0.4f * outerRadius);		
    	moonRadius = Math.max(5, sunRadius+1);
    	moonPathWidth = (outerRadius/40f) + 1;
    	moonRiseSetRadius = innerRadius + (moonPathWidth/2);
        sunRiseSetRadius = outerRadius * 0.97f;
    	if (size < 100) sunRiseSetRadius -= 0.5f;
    	bulletSize = Math.max(1, outerRadius * 0.02f);

    	appContext = context.getApplicationContext();
    	// This tests the passed context, because the application context replacing it below is not
    	// an Activity.
    	inForeground = Activity.class.isAssignableFrom(context.getClass());
    	metrics = appContext.getResources().getDisplayMetrics();
		// loadSettings reads metrics and inForeground, so both must be set first.
		loadSettings(appContext);
    }
	
	public Location getLocation() {
		return DeviceLocation.getInstance(appContext).getLocation();
	}
	
	public boolean hasLocation() {
		return DeviceLocation.getInstance(appContext).hasLocation();
	}
	
	private Context appContext;
	boolean inForeground;
	public DisplayMetrics metrics;
	private Calendar nowCal = null;
	private Date nowDate = null;
	private long nowTime;
	/** Clock face start time, in milliseconds since Jan. 1, 1970 (epoch) */
	public long faceStart;
	/** Clock face end time, in milliseconds since Jan. 1, 1970 */
	public long faceEnd;
	public long faceDuration;
	
	public long getTime() {
		return nowTime;
	}
	
	public Date getDate() {
		if (nowDate == null) 
			nowDate = new Date(nowTime);
		return nowDate;
	}

	public Calendar getCalendar() {
		return nowCal;
	}
	
    /**
     * Initializes all dependent calculations
     * @param thisCal a Calendar object for which to set up the display, or a null object
     * to use the current time
     */
	public void setCalendar(Calendar thisCal) {
		try {
			whileLoading.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		try {
			long msecs;
			if (thisCal == null)
				msecs = System.currentTimeMillis(); 
			else
				msecs = thisCal.getTimeInMillis();

			TimeZone tz = TerraTimeApp.getTimeZone();
			nowDate = null;
			// The stored time is 101 ms past the requested time: 1 plus CLOCK_DELAY. Example: a
			// request for 1000 gives nowTime 1101.
			nowTime = 1 + msecs + CLOCK_DELAY;

			// Without a location or time zone, nowCal stays null. getCalendar then returns null,
			// and handsFileName and faceFileName cannot be used.
			if ((DeviceLocation.getInstance(appContext) == null) || (tz == null)) {
				nowCal = null;
				return;
			}

			nowCal = Calendar.getInstance(tz);
			nowCal.setTimeInMillis(nowTime);

			Calendar newDayCal = Calendar.getInstance(tz);
			newDayCal.setTimeInMillis(nowTime);
			newDayCal.set(Calendar.HOUR_OF_DAY, 0);
			newDayCal.set(Calendar.MINUTE, 0);
			newDayCal.set(Calendar.SECOND, 0);
			newDayCal.set(Calendar.MILLISECOND, 0);
			dayStart = faceStart = newDayCal.getTimeInMillis();
			dayEnd = faceEnd = faceStart + (24 * 60 * 60 * 1000);
			// A 12-hour face covers only half of the day. AM runs from midnight to noon and PM
			// from noon to midnight. dayStart and dayEnd keep the full day for the solar transit.
			if (type == 12)
				if (nowCal.get(Calendar.AM_PM) == Calendar.AM) {
					faceEnd -= 12 * 60 * 60 * 1000;
				} else {
					faceStart += 12 * 60 * 60 * 1000;
				}
			
			// If the UTC offset differs between the face ends, the face crosses a DST change, and
			// timeToAngle then adds the shift. faceEnd is always 24 elapsed hours after midnight,
			// not the next local midnight.
			dstTransitional = (tz.getOffset(faceStart) != (tz.getOffset(faceEnd)));
		} finally {
			// The transit caches are cleared in finally, so they are recomputed for the new day or
			// face even after the early return.
			sunTransit = null;
			moonTransit = null;
			whileLoading.release();

		}
	}

	/** 
	 * The raw display type preference: "12", "24", or "hyb" for the hybrid 24-hour face
	 */
    private String rawType;
    public int type = 12;
    private boolean compassMode = false;
    /** Whether the 24-hour face is the hybrid type */
    public boolean hybrid = true;
    /** Whether numbers are shown for each hour */
    public boolean numbers = true;
    /** Whether to show the moon's path and moonrise/set times */
    public boolean moonPath = true;
    /** Whether to show the Sun's noon time */
    public boolean solarNoon = true;
    /** 
     * Whether (in 24 hour mode) the clock is oriented with noon displayed at the top.
     */
    public boolean noonOnTop = false;
    /** Whether to show a minute hand, in addition to the hour hand */
    public boolean showMinuteHand = true;
    /**
     * How to show the location, as the first letter of the "location_display" preference
     */
    public char showLocation = 'm';

    public boolean getCompassMode() {
    	return compassMode;
    }
    /**
     * Sets compass mode.
     * @param mode Sets compassMode; when on, <code>type</code> is set to 24 
     */
    public void setCompassMode(boolean mode) {        
    	compassMode = mode;
    	if (mode) {
           	// Only type changes here; rawType keeps the preference, so turning compass mode off
           	// restores it.
           	type = 24;
    	} else {
    		// Type may have been set to 24 in compass mode
    		setType();
        }   		
    }

    /** The angle between the observer's local transit time and 0 degrees from Greenwich, in clock seconds */
    public float getSolarOffset() {
    	// Longitude rounded to whole hours, in seconds
    	return Math.round(getLocation().getLongitude()/15d) * 3600;
    }

	/** Cached solar transit for the current day */
	private AstroCalc.SunPosition sunTransit = null;
	/** Cached lunar transit for the current face */
	private AstroCalc.MoonPosition moonTransit = null;

    /** Gets (and calculates as needed) solar values for the current day */
    public AstroCalc.SunPosition getSolarTransit() {
    	// An observerTime of 0 is treated as not yet calculated.
    	if (sunTransit == null || (sunTransit.observerTime == 0)) {
    		sunTransit = new AstroCalc.SunPosition();
    		sunTransit.findTransit(dayStart, dayEnd, getLocation());
    	}
    	return sunTransit;
    }

    /** Gets (and calculates as needed) lunar values for the current face */
    public AstroCalc.MoonPosition getLunarTransit() {
    	if (moonTransit == null || (moonTransit.observerTime == 0)) {
    		moonTransit = new AstroCalc.MoonPosition();
    		moonTransit.findTransit(faceStart, faceEnd, getLocation());
    	}
    	return moonTransit;
    }
    
    /**
     * Gets settings and preferences
     */
    public void loadSettings(Context context) {
    	try {
			whileLoading.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		try {
			SharedPreferences prefs = BaseApp.getSharedPrefs(context);
			Resources r = context.getResources();

			boolean setting;
			setting = prefs.getBoolean("numbers", r.getBoolean(R.bool.pref_numbers_default));
			// Numbers need outerRadius above 50, which needs a size of at least 107 (107 * 0.48 =
			// 51.36, truncated to 51).
			numbers = ((outerRadius > 50) && setting);
			setting = prefs.getBoolean("moon_path", r.getBoolean(R.bool.pref_moon_path_default));
			moonPath = setting;
			setting = prefs.getBoolean("solar_noon", r.getBoolean(R.bool.pref_solar_noon_default));
			solarNoon = setting;
			setting = prefs.getBoolean("minute_hand", r.getBoolean(R.bool.pref_minute_hand_default));
			showMinuteHand = setting;
			showLocation = prefs.getString("location_display", String.valueOf('m')).charAt(0); 
	       
			rawType = prefs.getString("clocktype", context.getString(R.string.pref_clocktype_default));
			setType();
			
			// This uses integer division: type 12 gives 720 and type 24 gives 360.
			degPerDay = 8640 / type;
			noonOnTop = (type == 24) && prefs.getString("clock_orientation",
					context.getString(R.string.pref_clock_orientation_default)).equals("noon");
			// An outerRadius of 108 gives scale 1.0, and 54 gives 0.5. The 24-hour factor is
			// applied after the 0.4 floor, so scale can drop to 0.24.
			scale = Math.max(0.4f, ((outerRadius / 108.0f) / displayDensity));
			if (type == 24) scale *= 0.6f;

			// Compass mode is only used when running in an activity
			setCompassMode(inForeground && prefs.getBoolean("compass_mode", false));	       
			
			// Fonts stop growing at 160 density-independent pixels. Example: density 2 caps the
			// baseline at 320 px.
			float baseline = Math.min(outerRadius, 160 * metrics.density);
			compassFontL = baseline * 0.2f;
			compassFontS = baseline * 0.14f;
			numberFont = baseline * 0.18f;
			noonMidFont = baseline * 0.13f;
			if (type == 24) {
				ampmFont = noonMidFont;
			} else {
				ampmFont = baseline * 0.12f;
			}
			// The preference holds degrees as a string and is converted to radians here.
			dawnDuskAlt = Math.toRadians(Double.parseDouble(getDawnDuskAlt(prefs)));
		} finally {
			whileLoading.release();
		}
    }
    
    public static String getDawnDuskAlt(SharedPreferences prefs) {
    	return prefs.getString("dawn_dusk_alt", String.valueOf(Math.toDegrees(AstroCalc.ALT_NAUTICAL)));
    }
    
    /** Sets <code>type</code> and the <code>hybrid</code> field from <code>rawType</code>
     */
    private void setType() {
		// hyb = "Hybrid", shown as a 24-hour face
		if (rawType.equals("hyb")) {
			type = 24;
			hybrid = true;
		} else {
	        try {
	            // Any non-numeric value other than "hyb" falls back to 24. Any integer is stored
	            // as given.
	            type = Integer.parseInt(rawType);
	        } catch (NumberFormatException e) {
	            type = 24;
	        }
	        hybrid = false;
		}    
    }

    /**
     * (Helper method for onDraw) Returns a clock face X coordinate, in pixels,
     * given a geometric angle and a radius distance from center
     *
     * @param radians geometric angle in <b>radians</b>
     * @param radius the distance from the clock center: the radius
     * @return the X coordinate on the day's clock face
     */
    public float angleToPixelX(double radians, double radius) {
        return (float) (cX + (Math.sin(radians) * radius));
    }

    /**
     * (Helper method for onDraw) Returns a clock face Y coordinate, in pixels,
     * given a geometric angle and a radius distance from center
     *
     * @param radians geometric angle in <b>radians</b>
     * @param radius the distance from the clock center: the radius
     * @return the Y coordinate on the day's clock face
     */
    public float angleToPixelY(double radians, double radius) {
        return (float) (cY - (Math.cos(radians) * radius));
    }
    
	private boolean dstTransitional = false;
    
    /** Returns the clock face angle a particular time in milliseconds */
    private float timeToAngle(long time) {
    	// 24 hours maps to 360 degrees, or 15 degrees per hour on a 24-hour face and 30 degrees on
    	// a 12-hour face. Example: 6 hours after faceStart on a 24-hour face gives 90 degrees, and
    	// a +1 hour DST shift adds 15 more.
    	float result = (360L * (time - faceStart)) / (type * 3600000f);
    	if (dstTransitional) {
    		TimeZone tz = nowCal.getTimeZone();
    		int dstShift = tz.getOffset(time) - tz.getOffset(faceStart);
    		result += (dstShift * 360) / (type * 3600000f);
    	}
    	return result;
    }
   
    /** Returns the time at a particular clock face angle, in milliseconds from <code>1/1/1970</code>. */
    private long angleToTime(float angle) {
    	// NaN never equals itself, so it needs isNaN
    	return (Float.isNaN(angle)) 
    			? 0 : faceStart + (long)(3600000L * type * angle / 360.0);
    }
    
    /**
     * Gets the Transition object and clock position that a tapped location represents.
     * @param x X display coordinate (pixels) of the tap
     * @param y Y display coordinate (pixels) of the tap
     * @return FaceCoords object for calculating further geometry and building a context menu
     */
    public FaceCoords getCoords(int x, int y) {
    	FaceCoords tapCoords;
    	// A tap exactly on the center has no angle. NaN gives time 0 and cartesian coordinates at
    	// the center.
    	if (x == cX && y == cY) {
    		tapCoords = new FaceCoords(Float.NaN);
    	} else {
	    	// atan2 takes (dx, dy) with screen Y growing downward, so 180 minus the result is a
	    	// clockwise angle from the top: above the center gives 0, right 90, below 180, left
	    	// 270.
	    	double angle = Math.atan2(x - cX, y - cY);
	    	tapCoords = new FaceCoords(180.0f - (float) Math.toDegrees(angle));
	    	tapCoords.radius = (float) Math.hypot(cX - x, cY - y);
    	}
    	tapCoords.x = x;
    	tapCoords.y = y;
    	return tapCoords;
    }

    /**
     * Finds the intersection of two lines, referencing two pairs of points (X and Y coordinates)
     * @param x0 The X coordinate of the first point of the first line
     * @param y0 The Y coordinate of the first point of the first line
     * @param x1 The X coordinate of the second point of the first line
     * @param y1 The Y coordinate of the second point of the first line
     * @param x2 The X coordinate of the first point of the second line
     * @param y2 The Y coordinate of the first point of the second line
     * @param x3 The X coordinate of the second point of the second line
     * @param y3 The Y coordinate of the second point of the second line
     * @return the FaceCoords of the intersection
     */
    public FaceCoords intersectLines(
    		float x0, float y0, 
    		float x1, float y1,
    		float x2, float y2,
    		float x3, float y3
    		) {
    	float x;
    	float y;
    	// TODO: Check if the two lines are parallel before these checks for vertical lines.
    	if ((Math.round(x0) == Math.round(x1))) {
       		float n3 = (y3 - y2) / (x3 - x2);
    		x = x0;
    		y = y2 + ((x - x2) * n3);
    	} else if ((Math.round(x2) == Math.round(x3))) {
    		float n1 = (y1 - y0) / (x1 - x0);
     		x = x2;
    		y = y0 + ((x - x0) * n1);
      	} else {
    		// vanilla linear intersection: y = mx + n
    		float n1 = (y1 - y0) / (x1 - x0);
    		float n3 = (y3 - y2) / (x3 - x2);
    		float m1 = y0 - (n1 * x0);
    		float m3 = y2 - (n3 * x2);
    		x = (m3 - m1) / (n1 - n3);
    		y = m1 + (n1 * x);   		
    	}
    	// The intersection is truncated to whole pixels, and its angle and time are re-derived
    	// from that pixel.
    	FaceCoords result = getCoords((int)x, (int)y);
		return result;
    }
    
    /**
     * FaceCoords with an arc radius and its bounding rectangle
     */
    public class ArcCoords extends FaceCoords {
		private static final long serialVersionUID = 2819092493378590482L;
		RectF bounds;
		float arcRadius;
    	ArcCoords(float clockAngle, float radius) {
    		super(clockAngle);
    		this.radius = radius;
           	// radius must be assigned before this call, because getX and getY derive the center
           	// point from it.
           	setArcRadius(radius);
    	}
        public void setArcRadius(float newRadius) {
        	// A negative radius is accepted. Only its magnitude sizes the bounding square.
        	arcRadius = Math.abs(newRadius);
        	bounds = new RectF(getX() - arcRadius, getY() - arcRadius, 
               		getX() + arcRadius, getY() + arcRadius);
        }    
    }
    
    /**
     * FaceCoords object for calculating intermediate geometry and building a context menu
     */
    public class FaceCoords extends AstroCalc.Transition {
		private static final long serialVersionUID = 994417260279060014L;
		private float x = Float.NaN;
		private float y = Float.NaN;
		private float clockAngle = Float.NaN;
    	protected float radius = Float.NaN;

    	protected FaceCoords(float clockAngle) {
    		super(angleToTime(clockAngle));
    		this.clockAngle = clockAngle;
    	}
    	
    	/** radius is the distance from the face center */
    	public FaceCoords(long mSecondsSince1970, float radius) {
    		super(mSecondsSince1970);
    		this.radius = radius;
    	}
    	
    	/** radius is the distance from the face center */
    	public FaceCoords(String name, double altitude, float radius) {
    		super(name, altitude);
    		this.radius = radius;
    	}
    	/**
    	 * Finds the transition time and sets the clock angle from it
    	 * @param type can be SunPosition or MoonPosition, types extending OrbitalPosition
    	 * @param time transit time to search from
    	 * @param interpolate passed through to transitionTime
    	 */
    	public void findTransition(Class<? extends AstroCalc.OrbitalPosition> type, long time, boolean interpolate) {		
    		try {
				AstroCalc.OrbitalPosition position = type.newInstance();
		        position.transitionTime(
		        		this,
		        		getLocation(),
		        		time,
		        		interpolate);
		        if (compassMode) {
		        	// In compass mode the angle is the azimuth at alt, not a time angle, so it
		        	// cannot be rederived from the time later.
		        	clockAngle = (float) Math.toDegrees(position.azimuth(alt));
		        } else {
		        	// With a time of 0 or less, clockAngle keeps its previous value and only an
		        	// error is logged.
		        	if (getTime() > 0) {
		        		clockAngle = timeToAngle(getTime());
		        	} else {
		        		Log.e(TAG, "Attempting to get angle for time == 0");
		        	}
		        }
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
    	}

    	private void initCartesian() {
    		if (Float.isNaN(getClockAngle()) || Float.isNaN(radius)) {
    	    	x = cX;
    	    	y = cY;    	    			
    		} else {
	    		double radians = Math.toRadians(getClockAngle());
	    		x = angleToPixelX(radians, radius);
	    		y = angleToPixelY(radians, radius);
    		}
    	}
    	
    	/** Clears the angle and coordinates so they are derived from the new time */
    	@Override
    	public void setTime(long time) {
    		super.setTime(time);
    		x = y = clockAngle = Float.NaN;
    	}

    	public boolean isVisible() {
    		if (type == 12) {
    			long time = getTime();
    			// On a 12-hour face, times exactly at faceStart or faceEnd count as not visible.
    			return (time > faceStart) && ( time < faceEnd);
    		} else {
    			return daysAway() == 0;
    		}
    	}

    	/** How many days away (before or after) the FaceCoords is from the clock face period
    	 * @return <b>0</b> if within a day of the face, or the number of whole days before or after it
    	 */
    	public long daysAway() {
	    	// Take the farther of the two
	    	return Math.max(faceStart - getTime(), getTime() - faceEnd) / (1000 * 60 * 60 * 24);
    	}
    	
    	public float getClockAngle() {
    		if (Float.isNaN(clockAngle)) {
    	    	if (compassMode) {
    	    		Log.e(TAG, "Attempting to rederive clock angle for compass");
    	    	} else {
    	    		if (getTime() > 0) {
    	    			clockAngle = timeToAngle(getTime());
    	    		} else {
    	    			Log.e(TAG, "Attempting to get angle for time == 0");
    	    		}
    	    	}	
    		}
    		return clockAngle;
    	}
    	
    	public void setClockAngle(float angle) {
    		clockAngle = angle;
    		// This calls super.setTime directly because this class's setTime would reset
    		// clockAngle to NaN right after it is assigned.
    		super.setTime(angleToTime(angle));
    		x = y = Float.NaN;
    	}
    	
    	public float getCanvasAngle() {
    		// Canvas angles start at 3 o'clock while clock angles start at the top, hence the 90
    		// degree shift.
    		return getClockAngle() - 90;
    	}
    	public float getX() {
    		if (Float.isNaN(x)) initCartesian();
    		return x;
    	}
    	public float getY() {
    		if (Float.isNaN(y)) initCartesian();
    		return y;
    	}
    }

	/**
	 * Finds the center of the circle through three points
	 * @return the FaceCoords of the center, or <code>null</code> if the points are nearly in line
	 */
	public FaceCoords findArc(FaceCoords a, FaceCoords b, FaceCoords c) {
		// Cartesian values are filled in only when missing, so points that already have
		// coordinates keep them.
		if (Float.isNaN(a.x) || Float.isNaN(a.y)) a.initCartesian();
		if (Float.isNaN(b.x) || Float.isNaN(b.y)) b.initCartesian();
		if (Float.isNaN(c.x) || Float.isNaN(c.y)) c.initCartesian();
		float A = b.x - a.x;
		float B = b.y - a.y;
		float C = c.x - a.x;
		float D = c.y - a.y;
		float E = (a.x + b.x) * A + (a.y + b.y) * B;
		float F = (a.x + c.x) * C + (a.y + c.y) * D;
		// G is twice the cross product of the two chords. Below 5 * outerRadius the points are
		// treated as nearly in line. Example: outerRadius 96 gives a threshold of 480.
		float G = 2.0f * ((c.y - b.y) * A - (c.x - b.x) * B);
		return (Math.abs(G) < outerRadius * 5) ? null
				: getCoords((int) ((D * E - B * F) / G), (int) ((A * F - C * E) / G));
	}
	
	/** Returns the file name of the hands image for the current size, time, type and orientation. 
	 * @return a filename without path
	 */
	public String handsFileName() {
		// Example: size 200 at 13:05, type 24, noonOnTop gives "hands_200_1305_24_i.png". nowCal
		// must be set.
		return String.format("hands_%d_%02d%02d_%d%s.png", 
    			size, nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE), 
				type, (noonOnTop ? "_i" : ""));
	}
	
	public String facePrefix() {
		return ((compassMode) ? "compass_" : "clock_") + size;		
	}
	
	/** Returns the background image for the clock face for the given location, type, time and DST. 
	 * @return a filename without path, or an empty string if there is no location
	 */
	public String faceFileName() {
		// Cache name that includes the input values needed for the clock face image:
		// size, location, UTC offset, time, type and display options
		// Locale language code included to handle verbiage changes
		
		Geo.NamedLocation here = DeviceLocation.getInstance(appContext);
		// With no location an empty name is returned.
		if (here == null) return "";
		
		long thisTime = nowCal.getTimeInMillis();
    	// This is the full UTC offset in milliseconds, not only the DST part.
    	long DST = TerraTimeApp.getTimeZone().getOffset(thisTime);
    	// Adding the offset makes the time part of the name local wall time before bucketing by
    	// 7200.
    	long time = Utility.truncateToInterval(thisTime + DST, 7200L);  	

		// Latitude and longitude are rounded to whole degrees and the offset is written in
		// seconds, so nearby locations share one name.
		StringBuilder result = new StringBuilder().append(facePrefix()).append('_').append(Math.round(here.getLatitude())).append('_')
				.append(Math.round(here.getLongitude())).append('_').append(DST / 1000)
				.append('_').append(time).append('_');
		// non-compass has type, hybrid and am/pm
		if (! compassMode) {
			result.append(type);
			if (type == 12) {
				if (nowCal.get(Calendar.AM_PM) == Calendar.AM) {
					result.append('a');
				} else {
					result.append('p');
				}
			} else if (hybrid) 
				result.append('h');
			if (numbers) 
				result.append("_n");
			if (noonOnTop)
				result.append("_i");
		}
		if (moonPath)
			result.append("_m");
		if (solarNoon)
			result.append("_s");
		result.append('_').append(Math.round(Math.toDegrees(dawnDuskAlt))); 
		result.append('_').append(Locale.getDefault().getLanguage()).append(".png");
		return result.toString();
	}
	
	/** Altitude (radians) used for dawn and dusk */
	public double dawnDuskAlt = AstroCalc.ALT_NAUTICAL;

}
