/*
 * Application base class that readies Joda-Time, loads the date display settings into
 * DateTimeUtility, and on version upgrades moves old location preferences into the DeviceLocation
 * preference store. Subclasses supply the time zone used for "today" in formatDate, saved places
 * by id, and the alarm alerter. The companion object gives static access to the running instance
 * and its repositories.
 */
package name.raltelio.common.spacetime

import android.content.Context
import android.util.Log
import dev.raltelio.alarm.AlarmAlerter
import dev.raltelio.chrono.SavedPlace
import dev.raltelio.chrono.getDefaultTimeZone
import name.raltelio.common.BaseApplication
import name.raltelio.common.geo.DeviceLocation
import androidx.startup.AppInitializer
import net.danlew.android.joda.JodaTimeInitializer
import org.joda.time.DateTimeZone

abstract class SpaceTimeApp : BaseApplication() {

  override fun onCreate() {
    // Joda-Time zone data is initialized before the base class setup and before any date settings
    // are applied.
    AppInitializer.getInstance(this).initializeComponent(JodaTimeInitializer::class.java)
    super.onCreate()
    if (loggingConfig.enabled) Log.d("SpaceTimeApp", "onCreate")
    // This needs the preferences that are set up by super.onCreate.
    DateTimeUtility.applySettings(preferences)
  }

  /**
   * formatDate reads this to decide which calendar day is today; override it to use a zone other
   * than the default.
   */
  open fun getTimeZone(): DateTimeZone {
    return getDefaultTimeZone()
  }

  protected abstract fun getRepository(id: Int): SavedPlace?

  abstract fun getAlerter(context: Context): AlarmAlerter

  override fun onVersionUpgrade(oldVersion: Int, newVersion: Int) {
    super.onVersionUpgrade(oldVersion, newVersion)
    if (loggingConfig.enabled) Log.d("SpaceTimeApp", "onUpgrade")
    // Move the old location settings into the DeviceLocation preferences.
    val settings = this.preferences
    val editor = DeviceLocation.getPreferences(this).edit()
    if (settings.contains("location_coarse") || settings.contains("location_fine")) {
      val coarse = settings.getBoolean("location_coarse", true)
      val fine = settings.getBoolean("location_fine", true)
      // A missing old key counts as true. For example, coarse false and fine true give
      // location_auto true and location_gps_only true, while both true give location_auto only.
      editor.putBoolean("location_auto", coarse || fine).putBoolean("location_gps_only", fine && !coarse)
    }
    if (settings.contains("location_manual"))
      editor.putBoolean("location_manual", settings.getBoolean("location_manual", true))
    if (settings.contains("provider"))
      editor.putString("provider", settings.getString("provider", null))
    if (settings.contains("latitude"))
      editor.putString("latitude", settings.getString("latitude", null))
    if (settings.contains("longitude"))
      editor.putString("longitude", settings.getString("longitude", null))
    // Written when either old key is present, falling back to the old "locality" key.
    if (settings.contains("placename") || settings.contains("locality"))
      editor.putString("placename", settings.getString("placename", settings.getString("locality", null)))
    // New values are written before the old keys are removed. Keys such as adminArea and the
    // country fields are removed without being copied.
    editor.apply()
    settings.edit()
      .remove("location_coarse").remove("location_fine").remove("location_auto").remove("location_manual")
      .remove("provider").remove("placename").remove("locality").remove("adminArea").remove("countryCode").remove("countryName")
      .remove("latitude").remove("longitude")
      .apply()
  }

  companion object {
    fun getInstance(context: Context): SpaceTimeApp {
      // Throws ClassCastException if the application object is not a SpaceTimeApp.
      return BaseApplication.getInstance(context) as SpaceTimeApp
    }

    fun getRepositoryFor(context: Context, id: Int): SavedPlace? {
      return getInstance(context).getRepository(id)
    }
  }

}
