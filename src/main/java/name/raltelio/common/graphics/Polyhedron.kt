package name.raltelio.common.graphics

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.opengles.GL10

/**
 * A sphere-like mesh for OpenGL ES 1, split into tiles that are drawn as triangle strips, each
 * with its own texture. Subclasses fill the buffers that [buildTiles] allocates: per tile
 * [verticesPerTile] vertices (x, y, z), texture coordinates (u, v) and normals (x, y, z), and one
 * index list shared by every tile.
 */
abstract class Polyhedron(builder: Builder) {
    /** Radius of the mesh, in model units. */
    val radius: Float = builder.radius

    /** Subdivision depth: 2^depth bands of latitude, twice as many of longitude. */
    val depth: Int = builder.depth

    /** Tile zoom level: 2^zoom tiles per axis, at most 2^(maxZoom() - 2). */
    var zoom: Int = 0

    /** Front-face winding, GL10.GL_CCW or GL10.GL_CW. */
    var drawMode: Int = GL10.GL_CCW

    val centerX: Float = 0f
    val centerY: Float = 0f
    val centerZ: Float = 0f

    /** Number of vertices in each tile's strip; set before [buildTiles]. */
    var verticesPerTile: Int = 0

    val hasTexCoords: Boolean = true
    val hasNormals: Boolean = true

    /** Texture coordinates run from 0 to these values across a tile. */
    val texScaleU: Float = 1f
    val texScaleV: Float = 1f

    lateinit var vertexBuffers: Array<FloatBuffer>
    lateinit var texCoordBuffers: Array<FloatBuffer>
    lateinit var normalBuffers: Array<FloatBuffer>
    lateinit var indexBuffer: ShortBuffer

    /** Uploads the tiles' pending textures and draws the tiles. Runs on the GL thread. */
    abstract fun uploadTextures(gl: GL10)

    /** Uses the given GL texture for the mesh. */
    abstract fun setTextureId(textureId: Int)

    /** The largest zoom that still leaves each tile one band wide: depth + 2. */
    open fun maxZoom(): Int = depth + 2

    /**
     * Allocates the native-order buffers for the given number of tiles, [verticesPerTile]
     * vertices each.
     */
    open fun buildTiles(segmentSum: Int) {
        vertexBuffers = Array(segmentSum) { floatBuffer(verticesPerTile * 3) }
        texCoordBuffers = Array(if (hasTexCoords) segmentSum else 0) { floatBuffer(verticesPerTile * 2) }
        normalBuffers = Array(if (hasTexCoords && hasNormals) segmentSum else 0) { floatBuffer(verticesPerTile * 3) }
        indexBuffer = ByteBuffer.allocateDirect(verticesPerTile * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
    }

    /** Binds the texture and draws tile <i>index</i> as one triangle strip. */
    protected fun bindTileTexture(gl: GL10, index: Int, textureId: Int) {
        gl.glFrontFace(drawMode)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers[index])
        if (hasTexCoords) {
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId)
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffers[index])
            if (hasNormals) {
                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY)
                gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffers[index])
            }
        }
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, verticesPerTile, GL10.GL_UNSIGNED_SHORT, indexBuffer)
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
    }

    /** Collects the mesh options; subclasses add their own and return themselves from [self]. */
    abstract class Builder(val radius: Float, val depth: Int) {
        protected abstract fun self(): Builder

        open fun build(): Builder = self()
    }

    private companion object {
        fun floatBuffer(floats: Int): FloatBuffer =
            ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }
}
