/*
 * Builds an optionally mirrored sphere as a grid of lat/lon tiles, each with its own vertex,
 * texture-coordinate and normal buffers and its own GL texture. The constructor precomputes a
 * table of sphere points, sizes the tile grid from zoom and calls buildTiles, which walks each
 * tile's columns and has addVertex append them as one triangle strip. uploadTextures then turns
 * visible tiles' pending bitmaps into textures and frees hidden tiles' textures.
 */
package name.raltelio.common.graphics

import android.graphics.Bitmap
import android.opengl.GLUtils
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.microedition.khronos.opengles.GL10
import name.raltelio.common.BaseApplication
import name.raltelio.common.geo.LocationUtils

open class GridPolyhedron (builder: Builder) : Polyhedron(builder) {
    private val segments: Int
    private val halfSegments: Int
    /**
     * Tiles keyed by tileKey, filled by buildTiles and read by uploadTextures and setTextureId.
     */
    private val tileMap = ConcurrentHashMap<String, GridTile>()
    private val vertices: Array<Array<FloatArray>>
    /**
     * -1 when the builder is inverted: addVertex mirrors x, and init switches the front-face
     * winding to clockwise to match.
     */
    private val handedness: Int

    private val tilesPerAxis: Int
    private val tileSegmentsLat: Int
    private val tileSegmentsLon: Int

    /**
     * Running index for the shared index buffer, reset per tile; as a Short it counts only up to
     * 32767.
     */
    private var vertexCount = 0.toShort()

    private var builtTiles: Array<BooleanArray>

    val tiles: Collection<GridTile>
        get() = this.tileMap.values

    override fun uploadTextures(gl: GL10) {
            for (tile in tiles) {
                if (tile.visible) {
                    if (tile.bitmap != null) {
                        if (tile.textureId == null) {
                            val textures = IntArray(1)
                            gl.glGenTextures(1, textures, 0)
                            tile.textureId = textures[0]
                        }
                        val textureId = tile.textureId!!
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId)
                        gl.glTexParameterx(
                            GL10.GL_TEXTURE_2D,
                            GL10.GL_TEXTURE_MIN_FILTER,
                            GL10.GL_LINEAR
                        )
                        gl.glTexParameterx(
                            GL10.GL_TEXTURE_2D,
                            GL10.GL_TEXTURE_MAG_FILTER,
                            GL10.GL_LINEAR
                        )

                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, tile.bitmap, 0)
                        // Clearing the bitmap marks the upload done, so later passes only rebind;
                        // System.gc asks the VM to reclaim the pixels.
                        tile.bitmap = null
                        System.gc()
                    }

                    val textureId = tile.textureId
                    if (textureId != null) {
                        bindTileTexture(gl, tile.index, textureId)
                    }
                }
                else if (tile.textureId != null) {
                    // Releasing also clears textureId, so a tile that becomes visible again has no
                    // texture until a new bitmap is assigned.
                    tile.releaseTexture(gl)
                }
            }
    }

    final override fun buildTiles(segmentSum: Int) {

        super.buildTiles(segmentSum)

        // Tiles are visited x-major, y-minor, so tileIndex equals tilesPerAxis * tileX + tileY,
        // the same index addVertex and GridTile compute.
        var tileIndex = 0
        for (tileX in 0 until tilesPerAxis) {
            for (tileY in 0 until tilesPerAxis) {
                val tile = GridTile(zoom, tileX, tileY)
                tileMap.put(tile.tileKey, tile)

                vertexCount = 0.toShort()

                // Each column becomes a strip: a repeated first vertex, vertex pairs down the
                // rows, and a repeated vertex on the next column, so columns join through
                // degenerate triangles. With segments 16, halfSegments 8 and tilesPerAxis 2, tile
                // (1,0) covers columns 8..15 and rows 0..4, giving 8 × (1 + 10 + 1) = 96 vertices,
                // which matches verticesPerTile.
                var sphereX = segments * tileX / tilesPerAxis
                while (sphereX < (tileX + 1) * segments / tilesPerAxis) {
                    var sphereY = halfSegments * tileY / tilesPerAxis
                    addVertex(tileX, tileY, sphereX, sphereY)
                    while (sphereY <= (tileY + 1) * halfSegments / tilesPerAxis) {
                        addVertex(tileX, tileY, sphereX, sphereY)
                        addVertex(tileX, tileY, sphereX + 1, sphereY)
                        sphereY++
                    }
                    // The row loop exits one past the tile's last row, so it steps back before
                    // emitting the closing vertex on the next column.
                    sphereY--
                    sphereX++
                    addVertex(tileX, tileY, sphereX, sphereY)
                    // Stop building this tile once the current thread has been interrupted
                    if (Thread.currentThread().isInterrupted) {
                        // The interrupt flag stays set, so each remaining tile also stops after
                        // its first column.
                        break
                    }
                }

                vertexBuffers[tileIndex].position(0)

                if (hasTexCoords) {
                    texCoordBuffers[tileIndex].position(0)
                    if (hasNormals) {
                        normalBuffers[tileIndex].position(0)
                    }
                }

                tileIndex++
            }
        }

        indexBuffer.position(0)
    }

    override fun setTextureId(textureId: Int) {
        // With zoom 0 and maxZoom() at least 2, tilesPerAxis is 1, so last() is the only tile.
        if (zoom == 0) {
            this.tiles.last().textureId = textureId
        }
        else {
            Log.e(TAG, "setTextureId called for invalid config: zoom = " + zoom)
        }
    }

    override fun toString(): String {
        return GridPolyhedron::class.java.getSimpleName() + " / radius = " + radius +
                ", zoom = " + zoom
    }

    interface GridListener
    class Builder : Polyhedron.Builder {
        var zoom: Int = 0
        var inverted: Boolean = false
        var listener: GridListener? = null

        public constructor(radius: Float, depth: Int) : super(radius, depth) {
        }

        override protected fun self(): Builder {
            return this
        }

        override fun build(): Polyhedron.Builder {
            return self()
        }

        fun create(): GridPolyhedron {
            return GridPolyhedron(this)
        }
    }

    /**
     * A tile of this grid that holds its pending bitmap, GL texture id and visibility, and sorts
     * nearest-first by distance.
     */
    open inner class GridTile(zoom: Int, tileX: Int, tileY: Int) : EquirectangularTile(zoom, tileX, tileY), Comparable<GridTile> {
        public var textureId: Int? = null

        var bitmap: Bitmap? = null
        var visible = true
        var distance = 0f
        val index: Int

        init {
            index = tilesPerAxis * tileX + tileY

            maxZoom()
        }

        override fun compareTo(other: GridTile): Int {
            return Math.signum(distance - other.distance).toInt()
        }

        override fun toString(): String {
            return tileKey + String.format(Locale.US, ", distance = %f (center lat/lon = %1.2f, %1.2f) ", distance, centerLat, centerLon)
        }

        fun releaseTexture(gl: GL10) {
            val textureId = this.textureId
            if (textureId != null) {
                if (logConfig.enabled) {
                    Log.v(TAG, "tile.releaseTexture: $textureId")
                }
                val textureIds = intArrayOf(textureId)
                gl.glDeleteTextures(1, textureIds, 0)
            }
            this.textureId = null
        }
    }

    init {
        LocationUtils.createLocationWithoutAltitude(0.0, 0.0, null)

        handedness = if (builder.inverted) -1 else 1

        if (logConfig.enabled) Log.d(TAG, "Begin GridPoly constructor: zoom = " + builder.zoom + ",  depth = " + builder.depth)

        // With depth 3 this gives 8 rows and 16 columns, so vertices holds 17 × 9 points, and the
        // last column repeats the first.
        halfSegments = Math.pow(2.0, builder.depth.toDouble()).toFloat().toInt()
        segments = halfSegments * 2

        vertices = Array(segments + 1, { Array(halfSegments + 1, { FloatArray(3) }) })

        drawMode = if (handedness < 0) GL10.GL_CW else GL10.GL_CCW

        val lonDelta = 2.0 * Math.PI / segments
        val latDelta = Math.PI / halfSegments
        for (phi in 0 .. segments) {
            for (theta in 0 .. halfSegments) {
                // Longitude starts at -π/2 and turns clockwise seen from +z; theta runs from the
                // +z pole (0) to the -z pole (halfSegments).
                val sin = Math.sin(-Math.PI / 2 - phi * lonDelta)
                val cos = Math.cos(-Math.PI / 2 - phi * lonDelta)
                val aSinTheta = Math.sin(theta * latDelta)
                vertices[phi][theta][0] = (builder.radius * aSinTheta * cos).toFloat()
                vertices[phi][theta][1] = (builder.radius * aSinTheta * sin).toFloat()
                vertices[phi][theta][2] = (builder.radius * Math.cos(theta * latDelta)).toFloat()
            }
        }

        zoom = builder.zoom

        // Tiles per side is 2^min(maxZoom() - 2, zoom): zoom 1 gives 2, so with depth 3 each tile
        // spans 8 columns and 4 rows.
        this.tilesPerAxis = Math.pow(2.0, Math.min(maxZoom() - 2, this.zoom).toDouble()).toFloat().toInt()
        this.tileSegmentsLat = segments / tilesPerAxis
        this.tileSegmentsLon = halfSegments / tilesPerAxis

        val tileCount = tilesPerAxis * tilesPerAxis
        // Each of a tile's columns is a strip of 2 * (rows + 1) vertices plus one repeated vertex
        // at either end.
        verticesPerTile = tileSegmentsLat * (2 * tileSegmentsLon + 4)

        buildTiles(tileCount)

        builtTiles = Array(tilesPerAxis + 1, { BooleanArray(tilesPerAxis + 1) })
        builtTiles[0][0] = true

        builder.listener ?.let {

        }

        if (logConfig.enabled) Log.v(TAG, "End GridPoly constructor")
    }

    private fun addVertex(tileX: Int, tileY: Int, sphereX: Int, sphereY: Int) {
        val index = tilesPerAxis * tileX + tileY
        // Components are written as x, z, y, so the sphere's pole axis becomes the buffer's second
        // coordinate; only x is mirrored.
        vertexBuffers[index].put(centerX + handedness * vertices[sphereX][sphereY][0])
        vertexBuffers[index].put(centerZ + vertices[sphereX][sphereY][2])
        vertexBuffers[index].put(centerY + vertices[sphereX][sphereY][1])

        if (hasTexCoords) {
            // u and v run from 0 to texScaleU and texScaleV across each tile: column 12 in a tile
            // starting at column 8 with 8 columns gives u = 0.5 · texScaleU.
            texCoordBuffers[index].put((texScaleU * (sphereX - tileX * tileSegmentsLat) / tileSegmentsLat.toDouble()).toFloat())
            texCoordBuffers[index].put((texScaleV * (sphereY - tileY * tileSegmentsLon) / tileSegmentsLon.toDouble()).toFloat())

            if (hasNormals) {
                normalBuffers[index].put(vertices[sphereX][sphereY][0])
                normalBuffers[index].put(vertices[sphereX][sphereY][2])
                normalBuffers[index].put(vertices[sphereX][sphereY][1])
            }
        }

        // Indices are recorded only while tile 0 is built; they are the plain count 0, 1, 2, …, so
        // the single index buffer fits any tile built with the same vertex sequence.
        if (index == 0)
            indexBuffer.put(vertexCount++)
    }

    companion object {
        private const val TAG = "GridPolyhedron"
        val logConfig = BaseApplication.loggingConfig
        private val textureCache = HashMap<String, Any>()
    }
}
