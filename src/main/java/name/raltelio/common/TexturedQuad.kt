package name.raltelio.common

import android.graphics.Bitmap
import android.opengl.GLU
import android.opengl.GLUtils
import android.util.Log
import java.lang.Math.toRadians
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws a textured quad in an arbitrary plane.
 */
class TexturedQuad
/** Creates a new textured polygon with the specified texture.
 * @param gl A GL context.
 * @param image The texture to apply to the quad.
 */
    (gl: GL10, image: Bitmap) {
    /** This is the texture hash, maps bitmap to texture object.
     */
    val imageHash: Int

    /** Specifies the size of the quad in the world.
     */
    @JvmField
    var size = 1f

    /** The position of the quad's center.
     */
    @JvmField
    var position = floatArrayOf(0f, 0f, 0f)

    /** The texture object that we are using.
     */
    val textures = IntArray(1)

    /** The vertex buffer.
     */
    private val vertexBuffer: FloatBuffer

    /** The texture coordinate buffer.
     */
    private val texCoordBuffer: FloatBuffer

    /** The index buffer.
     */
    private val indexBuffer: ShortBuffer

    /** The error status from OpenGL ES.
     */
    private var error = 0

    /** Creates a new textured polygon with the specified texture.
     * @param gl A GL context.
     * @param image The texture to apply to the quad.
     */
    init {
        // The bitmap's hash is recorded so a caller can tell which bitmap this texture object was
        // built from.
        imageHash = image.hashCode()

        // Generate the texture object.
        gl.glGenTextures(1, textures, 0)
        // The texture must be bound first, because the parameter and upload calls below apply to
        // whichever texture is currently bound.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0])

        // Set the texture parameters.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        gl.glTexParameterx(GL10.GL_TEXTURE_2D,
            GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)

        // Copy the image into the OpenGL texture.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0)

        // Check for errors.
        error = gl.glGetError()
        // glGetError returns one pending flag per call, so this loops until every queued error is
        // logged and cleared.
        while (error != GL10.GL_NO_ERROR) {
            Log.w("ContentValues", "OpenGL error of " + error + " (" +
                GLU.gluErrorString(error) +
                ") at end of messenger")
            error = gl.glGetError()
        }

        // Allocate the vertex and texture buffers.
        var byteBuffer = ByteBuffer.allocateDirect(4 * 3 * 4)
        // Byte order is set before the float view is made, since the view takes the order current
        // at creation and GL reads native order. 4 vertices × 3 floats × 4 bytes = 48 bytes.
        byteBuffer.order(ByteOrder.nativeOrder())
        vertexBuffer = byteBuffer.asFloatBuffer()
        // 4 vertices × 2 coordinates × 4 bytes = 32 bytes.
        byteBuffer = ByteBuffer.allocateDirect(4 * 2 * 4)
        byteBuffer.order(ByteOrder.nativeOrder())
        texCoordBuffer = byteBuffer.asFloatBuffer()
        // 4 indices × 2 bytes = 8 bytes.
        byteBuffer = ByteBuffer.allocateDirect(2 * 4)
        byteBuffer.order(ByteOrder.nativeOrder())
        indexBuffer = byteBuffer.asShortBuffer()
    }

    /**
     * Renders the polygon.
     * @param gl       the OpenGL context.
     * @param azimuth  the azimuth of the canvas.
     * @param altitude the altitude of the canvas.
     */
    fun draw(gl: GL10, azimuth: Float, altitude: Float) {
        // Every draw rewrites the shared buffers, so concurrent calls on one quad must not
        // interleave their writes.
        synchronized(this) {
            // Set the desired vertex coordinates in the vertex buffer
            // and the texture coordinates in the texture coordinate buffer.
            // Vertex coordinates are stored in {x0, y0, z0, ..., x3, y3, z3}.
            // Texture coordinates are stored in {u0, v0, ..., u3, v3}.
            val azRadians = toRadians(azimuth.toDouble())
            val altRadians = toRadians(altitude.toDouble())
            val sinAz = sin(azRadians).toFloat()
            val cosAz = cos(azRadians).toFloat()
            val sinAlt = sin(altRadians).toFloat()
            val cosAlt = cos(altRadians).toFloat()
            // Half the square's diagonal: size 1 gives hypot(0.5, 0.5) ≈ 0.707.
            val radius = Math.hypot(size / 2.0, size / 2.0).toFloat()
            val rcosaz = radius * cosAz
            val rsinazsinalt = radius * sinAlt * sinAz
            val rsinaz = radius * sinAz
            val rcosalt = radius * cosAlt
            val rcosazsinalt = radius * sinAlt * cosAz

            // Load the vertices.
            var buffer: FloatBuffer = vertexBuffer
            buffer.rewind()
            // At azimuth 0 and altitude 0 the four corners are position + (r, r, 0), (r, -r, 0),
            // (-r, r, 0), (-r, -r, 0), in that order; the texture coordinates below pair with them
            // in the same order.
            buffer.put(position[0] + rcosaz + rsinazsinalt)
            buffer.put(position[1] + rcosalt)
            buffer.put(position[2] + rsinaz - rcosazsinalt)
            buffer.put(position[0] + rcosaz - rsinazsinalt)
            buffer.put(position[1] - rcosalt)
            buffer.put(position[2] + rsinaz + rcosazsinalt)
            buffer.put(position[0] - rcosaz + rsinazsinalt)
            buffer.put(position[1] + rcosalt)
            buffer.put(position[2] - rsinaz - rcosazsinalt)
            buffer.put(position[0] - rcosaz - rsinazsinalt)
            buffer.put(position[1] - rcosalt)
            buffer.put(position[2] - rsinaz + rcosazsinalt)
            // The puts leave the position at the end, so it is reset for GL to read from the
            // start.
            buffer.position(0)

            // Load the texture coordinates.
            val texBuffer = texCoordBuffer
            texBuffer.rewind()
            texBuffer.put(1f)
            texBuffer.put(0f)
            texBuffer.put(1f)
            texBuffer.put(1f)
            texBuffer.put(0f)
            texBuffer.put(0f)
            texBuffer.put(0f)
            texBuffer.put(1f)
            texBuffer.position(0)

            // Load the vertex indices for the triangle strip.
            val idxBuffer = indexBuffer
            idxBuffer.rewind()
            var idx: Short = 0
            idxBuffer.put(idx)
            idxBuffer.put(++idx)
            idxBuffer.put(++idx)
            idxBuffer.put(++idx)
            idxBuffer.position(0)
            // This winding state stays set on the context after draw returns.
            gl.glFrontFace(GL10.GL_CW)

            // Bind the previously loaded texture.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0])

            // Point to our buffers
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
            // These arrays are read only if the vertex and texture-coordinate client states are
            // enabled on the context.
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer)

            // Draw the vertices as triangle strip
            gl.glDrawElements(GL10.GL_TRIANGLE_STRIP,
                4,
                GL10.GL_UNSIGNED_SHORT,
                indexBuffer)

            // Check for errors.
            error = gl.glGetError()
            // Drains all pending flags, as at the end of construction.
            while (error != GL10.GL_NO_ERROR) {
                Log.w("ContentValues", "OpenGL error of " + error + " (" +
                    GLU.gluErrorString(error) +
                    ") at end of messenger")
                error = gl.glGetError()
            }
        }
    }
}
