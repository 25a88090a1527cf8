package com.garvatec.android

import android.content.Context
import android.content.SharedPreferences
import name.raltelio.common.BaseApplication

/**
 * Which paid layer upgrades are owned. A purchase is recorded the way OwnershipReceiver stores it:
 * a true preference named by the upgrade code in hex (-5, the live layers, is "fffffffb").
 * Nothing is owned until such a preference exists.
 */
class LayerOwnership private constructor(private val prefs: SharedPreferences) {

    fun isOwned(code: Int): Boolean = prefs.getBoolean(Integer.toHexString(code), false)

    companion object {
        @JvmStatic
        fun get(context: Context) = LayerOwnership(BaseApplication.getPreferences(context))
    }
}
