/*
 * A FrameLayout usable from XML; both constructors reach FrameLayout, the two-argument one passing
 * default style 0.
 */
package com.garvatec.android

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdContainer : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
