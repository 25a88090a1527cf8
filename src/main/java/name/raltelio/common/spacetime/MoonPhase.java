/*
 * Derives the moon's position in its synodic cycle from the difference between the moon's and
 * sun's ecliptic longitudes, then turns that fraction into an illuminated area, a phase
 * description, special names (eclipse, blue or black moon, supermoon), an orientation angle for a
 * given observer and a shaded bitmap. The cycle fraction computed in the constructor feeds every
 * instance method. The static side loads yearly phase tables from asset files into a SQLite cache.
 * Those methods share the lazily filled offset and month maps and the loaded-year set, and their
 * work is serialized on the class lock.
 */
package name.raltelio.common.spacetime;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import name.raltelio.common.AppSettings;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.Utility;

public class MoonPhase {

  private static final AppSettings.DebugFlags defaults = AppSettings.defaultDebugFlags;
  public static long cachedTime;

  /**
   * Formats in UTC so the stored occurs_at strings match the UTC calendars used while parsing the
   * asset tables.
   */
  static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

  static {
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  static {
    Calendar lastNewMoon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    lastNewMoon.set(2009, 0, 26, 7, 55);
    lastNewMoon.getTimeInMillis();
  }

  /**
   * Column offsets of each phase in a table line, filled on the first load that reaches the
   * parsing step.
   */
  private static Map<String, Integer> phaseOffsets = new HashMap<>(4, 1.0f);
  private static Map<String, Integer> monthIndices = new HashMap<>(12, 1.0f);
  private static Set<String> loadedYears = new HashSet<>();

  public long synodicPeriod = 2551442876L;

  public final long time;
  private AstroCalc.MoonPosition observer;
  public double cyclePosition;

  public MoonPhase(long when) {
    this(when, null);
  }

  /**
   * Counts whole cycles since a fixed instant and adds the expected phase rounded to the nearest
   * quarter; for example an expectedPhase of 0.3 gives round(1.2) / 4 = 0.25, so the result is the
   * cycle count plus 0.25.
   */
  public static float phaseAt(long whenMillis, float expectedPhase) {
    double millis = whenMillis - 947182440346L;
    double cycles = Math.floor(millis / 2.5514428768992E09);
    double offset = Math.round(expectedPhase * 4) / 4d;
    return (float) (cycles + offset);
  }

  /**
   * @param cyclePosition 0.0 for a new moon, 0.5 for a full moon
   * @return visual area illuminated
   */
  public static double illuminationOf(double cyclePosition) {
    // Maps the cycle fraction to an angle that is 0 at full and ±π at new, so the cosine term
    // gives 0 at 0.0, 0.5 at 0.25 and 1 at 0.5.
    double angle = (0.5 - cyclePosition) * 2.0 * Math.PI;
    double saturation = (Math.cos(Math.abs(angle)) + 1.0) / 2.0;
    return saturation;
  }

  @Override
  public Object clone() {
    return new MoonPhase(time);
  }

  @Override
  @SuppressLint({"DefaultLocale"})
  public String toString() {
    // Illumination is scaled to a percentage and printed without decimals next to the full date
    // and time.
    double size = illuminationOf(cyclePosition) * 100;
    return String.format("%1.0f%% full at %tc", size, time);
  }

  public MoonPhase(long when, Location location) {
    if (defaults.enabled) {
      Log.v("MoonPhase", "MoonPhase constructor: when = " + new Date(when) + ", where = " + location);
    }
    this.time = when;
    this.observer = new AstroCalc.MoonPosition(this.time, location);
    AstroCalc.OrbitalPosition solarEpoch = new AstroCalc.SunPosition(this.time, null);
    // The normalized longitude difference divided by 2π becomes the cycle fraction; a moon 90°
    // ahead of the sun gives 0.25.
    double angle = Math.acos(Math.cos(this.observer.lonEcl - solarEpoch.lonEcl) * Math.cos(this.observer.latEcl));
    double angle2 = this.observer.lonEcl - solarEpoch.lonEcl;
    angle2 = Utility.normalizeRadiansPositive(angle2);
    cyclePosition = angle2 / (2 * Math.PI);
  }

  /**
   * @param context used to load string resources
   * @param mode    bit 1 returns after the first matching name; bit 2 is passed on to the eclipse computation
   * @return a list of applicable special names, as string resource ids
   */
  public SpecialNames getSpecialNames(Context context, int mode) {
    SpecialNames names = new SpecialNames();
    double illumination = illuminationOf(cyclePosition);
    // The 0.995 and 0.005 thresholds need cos(angle) above 0.99 or below -0.99, so only cycle
    // positions within about 0.0225 of 0.5 or of 0.0 count as full or new.
    boolean isFull = (illumination > 0.995);
    boolean isNew = (illumination < 0.005);
    EclipseInfo eclipseInfo;
    AstroCalc.OrbitalPosition sun = null;
    if (isFull) {
      sun = new AstroCalc.MoonPosition(this.time, null);
      // Bit 2 of mode is forwarded to the eclipse computation, and the result is stored even when
      // it is null.
      eclipseInfo = EclipseInfo.compute(this, (mode & 2) > 0);
      names.eclipseInfo = eclipseInfo;
      if (eclipseInfo != null) {
        if (eclipseInfo.isTotal(eclipseInfo.center)) {
          names.add(Strings.total_lunar_eclipse);
        } else if (eclipseInfo.isPartial(eclipseInfo.center)) {
          names.add(Strings.partial_lunar_eclipse);
        } else {
          names.add(Strings.penumbral_eclipse);
        }
        // With bit 1 set, the first name found ends the search, so an eclipse hides any blue moon
        // or supermoon name.
        if ((mode & 1) > 0) {
          return names;
        }
      }
    }
    // Month and date here use the default time zone, not UTC.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(this.time);
    int thisMonth = cal.get(Calendar.MONTH);
    int thisDate = cal.get(Calendar.DATE);
    if (thisDate > 25) { // a second occurrence in the same month is only possible near its end
      // The 20-day offset is multiplied out in int arithmetic and stays below the int limit at
      // 1,728,000,000 ms. If the finder's next time still lies in this month and its value matches
      // this phase (0.5 when full, 0.0 when new), this is a second such phase in the month.
      BlueMoonFinder blueMoonFinder = new BlueMoonFinder(context, new MoonPhase(this.time - 20 * 24 * 60 * 60 * 1000), -1);
      cal.setTimeInMillis(blueMoonFinder.getNextTime());
      if (thisMonth == cal.get(Calendar.MONTH)) {
        if (isFull && blueMoonFinder.getValue() == 0.5f) {
          names.add(Strings.blue_moon);
          if ((mode & 1) > 0) {
            return names;
          }
        } else if (isNew && blueMoonFinder.getValue() == 0.0f) {
          names.add(Strings.black_moon);
          if ((mode & 1) > 0) {
            return names;
          }
        }
      }
    }
    if (isFull) {
      // sun is assigned only in the isFull branch above, so this check needs the same guard. The
      // radius is scaled by 6371.0 and compared to 361000; r = 56.5 gives about 359,962, which
      // qualifies.
      if (sun.r * 6371.0 < 361000) {
        names.add(Strings.supermoon);
      }
    }
    return names;
  }

  public float getPhaseForLocation(Context context, Location location) {
    AstroCalc.MoonPosition locationSun;
    // Reuses the position computed in the constructor when the location matches, avoiding a second
    // position calculation.
    if (Geo.isSameLocation(location, observer.observerLocation)) {
      locationSun = observer;
    } else {
      if (location == null) {
        // Without a location, a synthetic one is built from the hemisphere preference and tagged
        // with the "denied" provider, so the observer method skips its latitude correction.
        String hemisphere = AppSettings.getPreferences(context).getString("hemisphere", "north");
        float declination;
        switch (hemisphere) {
          case "equator":
            declination = 0f;
            break;
          case "south":
            declination = -45f;
            break;
          case "north":
          default:
            declination = 45f;
            break;
        }
        location = Geo.createLocation(declination, 0, "denied");
      }
      locationSun = new AstroCalc.MoonPosition(time, location);
    }
    return getPhaseForObserver(context, locationSun);
  }

  public float getPhaseForObserver(Context context, AstroCalc.MoonPosition sun) {
    Location location = sun.observerLocation;
    if (location == null) {
      return getPhaseForLocation(context, location);
    }
    // Starts from the negated bright limb angle and rotates it by 90° one way for northern and the
    // other way for southern latitudes; exactly 0 gets no rotation.
    double degrees = -sun.brightLimbAngle(this.cyclePosition);
    // shift by 90 degrees according to the hemisphere
    if (location.getLatitude() > 0) {
      degrees -= 90;
    } else if (location.getLatitude() < 0) {
      degrees += 90;
    }
    if (!"denied".equals(location.getProvider())) {
      // correct for the observer's latitude
      double latitude = location.getLatitude();
      double adjustment;
      if (latitude > 0) {
        // Scales the distance from the pole by the sine of the declination; at latitude 60 with
        // decl = 0.2 rad this adds about 0.199 × -30 ≈ -6 degrees.
        adjustment = Math.sin(sun.decl) * (latitude - 90);
      } else {
        adjustment = Math.sin(sun.decl - Math.PI) * (-latitude - 90);
      }
      degrees += adjustment;
    }
    return (float) Utility.normalizeDegreesPositive(degrees);
  }

  public float getIlluminatedFraction() {
    return (float) illuminationOf(this.cyclePosition);
  }

  /**
   * Delegates to the static form with this instance's cycle fraction.
   */
  public String describePhase(Context context, PhaseDescriptionType type) {
    return describePhase(context, this.cyclePosition, type);
  }

  public static String describePhase(Context context, double phasePosition, PhaseDescriptionType type) {
    double lightFraction = MoonPhase.illuminationOf(phasePosition);
    // litStr stays null only for TEXT_ONLY, which falls to the default branch and never reads it.
    String litStr = null;
    if (type == PhaseDescriptionType.PRECISE_PERCENTAGE) {
      litStr = context.getString(Strings.percentage_with_tenths, 100.0 * lightFraction);
    } else if (type != PhaseDescriptionType.TEXT_ONLY) {
      litStr = context.getString(Strings.percentage, Math.round(100.0 * lightFraction));
    }
    StringBuilder descr;
    switch (type) {
      case MULTI_LINE:
      case FULL_SENTENCE:
      case FULL_PERCENTAGE:
        descr = new StringBuilder(context.getString(Strings.moon_sentence, litStr));
        if (type == PhaseDescriptionType.MULTI_LINE) {
          descr.append("\n");
        }
        if (type != PhaseDescriptionType.FULL_PERCENTAGE) {
          descr.append(" (");
        }
        break;
      case JUST_PERCENTAGE:
      case PRECISE_PERCENTAGE:
        // Both percentage-only types return here and never reach the phase name.
        return new StringBuilder(litStr).append(' ').append(context.getString(Strings.full)).toString();
      case TEXT_AND_PERCENTAGE:
        descr = new StringBuilder(litStr);
        descr.append(' ').append(context.getString(Strings.full)).append(" (");
        break;
      default:
        descr = new StringBuilder();
        break;
    }
    // FULL_PERCENTAGE ends with the sentence alone; every other type appends a phase name, closed
    // with ')' unless it is TEXT_ONLY.
    if (type != PhaseDescriptionType.FULL_PERCENTAGE) {
      if (MoonPhase.isNewMoon(lightFraction)) {
        descr.append(context.getString(Strings.new_moon));
      } else if (lightFraction < 0.485) {
        if (phasePosition < 0.5) {
          descr.append(context.getString(Strings.waxing_crescent));
        } else {
          descr.append(context.getString(Strings.waning_crescent));
        }
      } else if (lightFraction < 0.515) {
        if (phasePosition < 0.5) {
          descr.append(context.getString(Strings.first_quarter));
        } else {
          descr.append(context.getString(Strings.last_quarter));
        }
      } else if (lightFraction < 0.995) {
        if (phasePosition < 0.5) {
          descr.append(context.getString(Strings.waxing_gibbous));
        } else {
          descr.append(context.getString(Strings.waning_gibbous));
        }
      } else {
        descr.append(context.getString(Strings.full_moon));
      }
      if (type != PhaseDescriptionType.TEXT_ONLY) {
        descr.append(')');
      }
    }
    return descr.toString();
  }

  /**
   * Returns cos(2π·position) clamped at zero: 1 at new, 0 at 0.25 and after, and 0 again from
   * full, since negative cosines are cut off.
   */
  public static float waxingFactor(double cyclePosition) {
    //noinspection SuspiciousNameCombination
    return Math.max(0, (float) Math.cos(cyclePosition * (2 * Math.PI)));
  }

  public Bitmap shadeBitmap(Bitmap bitmap, boolean waxingFix, float smoothness, float diameter) {
    // A zero diameter defaults to half the bitmap's larger side.
    if (diameter == 0) {
      diameter = Math.max(bitmap.getHeight(), bitmap.getWidth()) / 2f;
    }
    ShadowGraphics.ShadowGradientType gradientType;
    int maxAlpha;
    if (waxingFix) {
      gradientType = ShadowGraphics.ShadowGradientType.LIGHT_SIDE;
      // Opacity drops by up to 25, so a new moon (factor 1) gets 230 and a quarter gets 255.
      maxAlpha = (int) (255 - waxingFactor(cyclePosition) * 25);
    } else {
      gradientType = ShadowGraphics.ShadowGradientType.NONE;
      maxAlpha = 255;
    }
    if (diameter > 150) {
      System.gc();
    }
    Bitmap output = ShadowGraphics.createShadowBitmap(bitmap, diameter, gradientType, ShadowGraphics.ShadowBitmapStyle.FINAL, smoothness, cyclePosition, maxAlpha);
    return output;
  }

  /**
   * Draw a disc in the paint's color and shade it according to the current phase.
   *
   * @param diameter diameter of the moon
   * @param paint    pen specifying moon color
   * @param phase    smoothness passed on to the shading
   * @return a bitmap of the illuminated moon surface
   */
  public Bitmap drawMoon(float diameter, Paint paint, float phase) {
    // The bitmap side is 2.1 times the diameter rounded up (100 gives 210), and the circle fills
    // the whole bitmap. The diameter argument, not the bitmap size, sizes the shading.
    int margin = (int) Math.ceil(diameter * 2.1);
    Bitmap bitmap = Bitmap.createBitmap(margin, margin, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    canvas.drawCircle((float) margin / 2f, (float) margin / 2f, (float) margin / 2f, paint);
    return shadeBitmap(bitmap, false, phase, diameter);
  }

  /**
   * Load the recorded times of lunar phases for a given year (and the neighbouring year near its
   * boundaries) from the assets and store them in a local DB cache.
   *
   * @param context a context, needed to access the database and the assets
   * @param when    any point in time during the year of interest
   * @return false if the database is unavailable or no phase file exists for a needed year
   */
  static boolean initPhases(Context context, long when) {
    synchronized (MoonPhase.class) {
      PhaseDatabaseHelper helper = new PhaseDatabaseHelper(context);
      SQLiteDatabase db = null;
      boolean result = true;
      Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      date.setTimeInMillis(when);
      // The range covers the year of when, widened by one year in January or December; a
      // mid-December time loads that year and the next.
      int y1 = date.get(Calendar.YEAR);
      int y2 = y1;
      // also cover the neighbouring year when close to the turn of the year
      if (date.get(Calendar.MONTH) == Calendar.JANUARY) {
        y1--;
      }
      if (date.get(Calendar.MONTH) == Calendar.DECEMBER) {
        y2++;
      }
      for (int y = y1; y <= y2; y++) {
        String year = String.valueOf(y);
        if (!loadedYears.contains(year)) {
          if (db == null) {
            try {
              db = helper.getWritableDatabase();
            } catch (Exception e) {
              Log.w("MoonPhase", "initPhases: unable to open phase db");
              // The lock is released on return, and false tells the caller no data could be
              // cached.
              return false;
            }
          }
          // see if there's anything in the db now
          Cursor cursor = null;
          boolean cached = false;
          try {
            try {
              // occurs_at begins with the four-digit year in the UTC format, so a prefix match
              // finds any row from that year.
              cursor = db.rawQuery("select 1 from moon_phase where occurs_at like ?", new String[]{year + "%"});
              if (cursor.moveToNext()) {
                loadedYears.add(year);
                cached = true;
              }
            } finally {
              if (cursor != null && !cursor.isClosed()) {
                cursor.close();
              }
            }
          } catch (Exception e) {
            db.close();
            Log.w("MoonPhase", "initPhases: unable to select from phase table");
            return false;
          }
          // if we already have data cached, move to the next year on the list
          if (cached) {
            continue;
          }
          // load the phase table from the assets
          if (phaseOffsets.isEmpty()) {
            phaseOffsets.put("new", 4);
            phaseOffsets.put("first", 20);
            phaseOffsets.put("full", 36);
            phaseOffsets.put("last", 52);
          }
          if (monthIndices.isEmpty()) {
            monthIndices.put("Jan", 0);
            monthIndices.put("Feb", 1);
            monthIndices.put("Mar", 2);
            monthIndices.put("Apr", 3);
            monthIndices.put("May", 4);
            monthIndices.put("Jun", 5);
            monthIndices.put("Jul", 6);
            monthIndices.put("Aug", 7);
            monthIndices.put("Sep", 8);
            monthIndices.put("Oct", 9);
            monthIndices.put("Nov", 10);
            monthIndices.put("Dec", 11);
          }
          // All inserts for one year share a transaction. An IOException skips
          // setTransactionSuccessful, so endTransaction rolls the year back.
          db.beginTransaction();
          AssetManager assets = context.getAssets();
          String pattern = year;
          try {
            Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            String[] files = assets.list("");
            pattern = "^phases_" + year + "\\.txt$";
            boolean found = false;
            for (int i = 0; i < files.length; i++) {
              if (!files[i].matches(pattern)) {
                continue;
              }
              InputStream is = assets.open(files[i]);
              byte[] buffer = new byte[is.available()];
              int read = is.read(buffer);
              is.close();
              if (read > 0) {
                // Characters 7 to 11 hold the year because the file name must match
                // phases_YYYY.txt, and "phases_" is seven characters long.
                int yr = Integer.valueOf(files[i].substring(7, 11));
                dt.set(Calendar.YEAR, yr);
                String[] lines = new String(buffer).split("\n");
                for (int j = 0; j < lines.length; j++) {
                  // Every line is parsed once per phase column; a column that is too short or
                  // blank inserts nothing.
                  insertPhase(db, "new", dt, lines[j]);
                  insertPhase(db, "first", dt, lines[j]);
                  insertPhase(db, "full", dt, lines[j]);
                  insertPhase(db, "last", dt, lines[j]);
                }
              }
              found = true;
            }
            if (!found) {
              // A year with no matching asset file makes the whole call return false, but the
              // other years are still loaded.
              result = false;
            }
            db.setTransactionSuccessful();
          } catch (IOException e) {
            e.printStackTrace();
          } finally {
            db.endTransaction();
          }
          loadedYears.add(pattern);
        }
      }
      if (db != null) {
        db.close();
      }
      return result;
    }
  }

  private static void insertPhase(SQLiteDatabase db, String phaseName, Calendar dt, String line) {
    // Each column is 12 characters, laid out as a month abbreviation, day, hour and minute at
    // offsets 0, 4, 7 and 10.
    int offset = phaseOffsets.get(phaseName);
    if (offset + 12 <= line.length()) {
      String detail = line.substring(offset, offset + 12);
      if (!detail.trim().equals("")) {
        // The month is read before spaces become zeros, so a column "Jan  7 04:35" gives month 0,
        // day "07", hour 04 and minute 35. Seconds are never set, but the stored format has no
        // seconds.
        dt.set(Calendar.MONTH, monthIndices.get(line.substring(offset, offset + 3)));
        line = line.replace(' ', '0');
        dt.set(Calendar.DATE, Integer.valueOf(line.substring(offset + 4, offset + 6)));
        dt.set(Calendar.HOUR_OF_DAY, Integer.valueOf(line.substring(offset + 7, offset + 9)));
        dt.set(Calendar.MINUTE, Integer.valueOf(line.substring(offset + 10, offset + 12)));
        ContentValues values = new ContentValues();
        values.put("phase", phaseName);
        values.put("occurs_at", dateFormat.format(dt.getTime()));
        // occurs_at is the primary key, so a second row at the same minute fails to insert and is
        // not stored.
        db.insert("moon_phase", "", values);
      }
    }
  }

  /**
   * Takes an illuminated fraction, not a percentage, and uses the same 0.005 cutoff as
   * getSpecialNames.
   */
  public static boolean isNewMoon(double percentage) {
    return percentage < 0.005f;
  }

  static class PhaseDatabaseHelper extends SQLiteOpenHelper {

    PhaseDatabaseHelper(Context context) {
      // Raising the schema version triggers onUpgrade, which discards every cached phase row.
      super(context, "astrocalc.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("create table moon_phase ("
          + "phase       char(5) not null,"
          + "occurs_at   char(16) not null,"
          + "primary key (occurs_at)"
          + ");"
      );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.w("MoonPhase", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
      db.execSQL("DROP TABLE IF EXISTS moon_phase");
      onCreate(db);
    }
  }

  /**
   * Holds string resource ids in the order they were found, plus the eclipse result that was
   * computed for a full moon.
   */
  public static class SpecialNames extends ArrayList<Integer> {
    public EclipseInfo eclipseInfo = null;
  }
  
  public enum PhaseDescriptionType {
    TEXT_ONLY,
    TEXT_AND_PERCENTAGE,
    JUST_PERCENTAGE,
    PRECISE_PERCENTAGE,
    FULL_PERCENTAGE,
    FULL_SENTENCE,
    MULTI_LINE
  }
}
