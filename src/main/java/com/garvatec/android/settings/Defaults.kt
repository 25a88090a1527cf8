package com.garvatec.android.settings

/** Preference defaults that have no resource. */
object Defaults {
    /** "moon_path": the clock draws the moon's path. */
    const val moonPath = true
}
