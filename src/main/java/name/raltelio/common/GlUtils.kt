package name.raltelio.common

import javax.microedition.khronos.opengles.GL10

/** OpenGL ES helpers. */
object GlUtils {
    /** Deletes the GL textures; runs on the GL thread that owns them. */
    @JvmStatic
    fun deleteTextures(gl: GL10, textures: IntArray) {
        gl.glDeleteTextures(textures.size, textures, 0)
    }
}
