package name.raltelio.common

import android.content.Context

/** Older names of BaseApplication's flags and preferences. */
object CommonApp {
    @JvmField
    val DEBUG = BaseApplication.DEBUG

    /** Activities show the toolbar's up arrow. */
    const val HIDE_HOME_AS_UP = false

    @JvmStatic
    fun sharedPreferences(context: Context) = BaseApplication.getPreferences(context)
}
