/*
 * Places a tile on an equirectangular world grid of 2^zoom tiles per side, with x counting
 * eastward from -180° and y southward from 90°. It derives the tile's spans, centre and bounds in
 * degrees, plus the pixel width of its image.
 */
package name.raltelio.common.graphics

open class EquirectangularTile(val zoom: Int, val tileX: Int, val tileY: Int) {
    val tileKey = zoom.toString() + "_" + tileX + "_" + tileY

    /**
     * Capped at zoom 7 (128 per side), so deeper zooms only raise widthPx.
     */
    val tilesPerSide = Math.pow(2.0, zoom.coerceAtMost(7).toDouble()).toFloat().toInt()

    val lonSpan = 360f / tilesPerSide
    val latSpan = 180f / tilesPerSide

    val centerLat = (tilesPerSide / 2f - (tileY + 0.5f)) * latSpan
    val centerLon = (tilesPerSide / 2f - (tileX + 0.5f)) * -lonSpan

    val widthPx: Int by lazy {
        when {
            zoom == 0 -> 2048
            zoom <= 7 -> 1024
            else -> Math.pow(2.0, (zoom + 3).toDouble()).toFloat().toInt()
        }
    }

    private val heightPx: Int by lazy {
        widthPx / 2
    }

    private val pxPerDeg: Float by lazy {
        widthPx / lonSpan
    }

    val minLat: Float by lazy {
        centerLat - latSpan / 2
    }

    private val maxLat: Float by lazy {
        minLat + latSpan
    }

    val minLon: Float by lazy {
        centerLon - lonSpan / 2
    }

    private val maxLon: Float by lazy {
        minLon + lonSpan
    }
}
