package name.raltelio.common.ui

/**
 * The new size of a view that others lay out around, such as the ad container.
 */
data class ResizeEvent(val width: Int, val height: Int)
