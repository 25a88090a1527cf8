package name.raltelio.common.ui

/**
 * Told by [ZoomControl] when its zoom-in or zoom-out button is clicked.
 */
interface ZoomListener {
    fun onZoom(zoomIn: Boolean)
}
