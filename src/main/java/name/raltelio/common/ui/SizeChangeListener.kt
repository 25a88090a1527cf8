package name.raltelio.common.ui

/**
 * Told by [SizedRelativeLayout] after its size changes.
 */
interface SizeChangeListener {
    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
}
