/*
 * Describes one tile of an equirectangular world image, addressed by zoom, column and row. Tile
 * counts, spans and centre come from the zoom and position. Pixel width grows by its own rule, and
 * the bounds are lazily derived from the centre and span.
 */
package name.raltelio.common.spacetime

import android.graphics.RectF
import java.util.Locale
import kotlin.math.min
import kotlin.math.pow

// tilesPerAxis stops doubling above this zoom
private const val DONT_INCREASE_SIZE_OVER_THIS_ZOOM = 7

open class EquirectangularTile(val zoom: Int, private val column: Int, private val row: Int) {

    val key:String = "${zoom}_${column}_$row"

    /**
     * For example, zoom 3 gives 8 tiles per axis, each 45° of longitude by 22.5° of latitude, and
     * zoom 10 is capped at 128.
     */
    val tilesPerAxis = (2f.pow( min(DONT_INCREASE_SIZE_OVER_THIS_ZOOM, zoom) )).toInt() // an equirectangular world image with no zoom is made up of just one tile
    @Suppress("MemberVisibilityCanBePrivate")
    val lonDegrees = 360f / tilesPerAxis
    @Suppress("MemberVisibilityCanBePrivate")
    val latDegrees = 180f / tilesPerAxis

    /**
     * Row 0 is northernmost: at zoom 1, row 0 is centred at 90 * (1 - 0.5) = 45°.
     */
    val centerLat = latDegrees * (tilesPerAxis / 2f - (row + .5f))
    /**
     * Column 0 is westernmost: at zoom 1, column 0 is centred at 180 * -(1 - 0.5) = -90°.
     */
    val centerLon = lonDegrees * -(tilesPerAxis / 2f - (column + .5f))

    /**
     * Above zoom 7 the tile count stays at 128, so the width doubles instead: zoom 8 gives 2^11 =
     * 2048 pixels over the same span.
     */
    val widthPx: Int by lazy {
        when {
            zoom == 0 -> 2048
            zoom <= DONT_INCREASE_SIZE_OVER_THIS_ZOOM -> 1024
            else -> 2f.pow(zoom + 3).toInt()
        }
    }
    private val heightPx: Int by lazy { widthPx / 2 }
    /**
     * Pixels per degree of longitude, for example 1024 / 180 ≈ 5.69 at zoom 1.
     */
    private val pxPerDeg: Float by lazy { widthPx / lonDegrees }

    val maxLat: Float by lazy { minLat + latDegrees }
    val minLat: Float by lazy { centerLat - latDegrees/2 }
    val minLon: Float by lazy { centerLon - lonDegrees/2 }
    val maxLon: Float by lazy { minLon + lonDegrees }

    override fun toString() = key + " (center lat/lon = %1.2f, %1.2f) ".format(Locale.US, centerLat, centerLon) + RectF(minLon, minLat, maxLon, maxLat)
}
