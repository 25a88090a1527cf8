/*
 * Forwards every SharedPreferences call to the store from BaseApplication.getPreferences, and adds
 * helpers that fall back to resource defaults, read one character, write a value of any supported
 * type, or remove a key.
 */
package name.raltelio.common

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources

class PrefsWrapper(context: Context) : SharedPreferences {
    private val resources: Resources = context.resources
    private val prefs: SharedPreferences = BaseApplication.getPreferences(context)

    /**
     * Checks contains first, so the resource default is read only for absent keys and the false
     * passed on is never returned for a stored boolean.
     */
    fun getBooleanRes(key: String, defValResId: Int): Boolean =
        if (contains(key)) getBoolean(key, false)
        else resources.getBoolean(defValResId)

    /**
     * For a stored "abc" this returns 'a'; defVal applies only when no string is stored.
     */
    fun getChar(key: String, defVal: Char): Char =
        getString(key, null)?.get(0) ?: defVal

    /**
     * Absent keys fall back to the string resource.
     */
    fun getStringRes(key: String, defValResId: Int): String =
        getString(key, null) ?: resources.getString(defValResId)

    /**
     * Each write opens its own editor and commits with apply(); null or any type besides Boolean,
     * Float, Int, Long and String writes nothing.
     */
    fun putValue(key: String, value: Any?) {
        when (value) {
            is Boolean -> edit().putBoolean(key, value).apply()
            is Float -> edit().putFloat(key, value).apply()
            is Int -> edit().putInt(key, value).apply()
            is Long -> edit().putLong(key, value).apply()
            is String -> edit().putString(key, value).apply()
        }
    }

    override fun contains(key: String?): Boolean =
        prefs.contains(key)

    override fun edit(): SharedPreferences.Editor =
        prefs.edit()

    override fun getAll(): MutableMap<String, *> =
        prefs.all

    override fun getBoolean(key: String?, defValue: Boolean): Boolean =
        prefs.getBoolean(key, defValue)

    override fun getFloat(key: String?, defValue: Float): Float =
        prefs.getFloat(key, defValue)

    override fun getInt(key: String?, defValue: Int): Int =
        prefs.getInt(key, defValue)

    override fun getLong(key: String?, defValue: Long): Long =
        prefs.getLong(key, defValue)

    override fun getString(key: String?, defValue: String?): String? =
        prefs.getString(key, defValue)

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        prefs.getStringSet(key, defValues)

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Like putValue, commits asynchronously through apply().
     */
    fun remove(key: String) {
        edit().remove(key).apply()
    }
}
