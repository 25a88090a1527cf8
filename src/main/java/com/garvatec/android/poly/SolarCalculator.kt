package com.garvatec.android.poly

import android.content.Context

/**
 * Sun times at a place, as the repeat-days preference reads them: whether they are valid there
 * and a description of the place.
 */
interface SolarCalculator {
    val isValid: Boolean

    fun describe(context: Context): CharSequence?
}
