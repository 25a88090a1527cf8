/*
 * Extends RelativeLayout to pass each size change to an optional listener once the superclass has
 * handled it.
 */
package name.raltelio.common.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * A [RelativeLayout] that reports its size changes to a listener.
 */
open class SizedRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    var sizeChangeListener: SizeChangeListener? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // When no listener is set, the change is absorbed silently.
        sizeChangeListener?.onSizeChanged(w, h, oldw, oldh)
    }
}
