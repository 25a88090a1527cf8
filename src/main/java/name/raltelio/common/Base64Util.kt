/*
 * Decodes Base64 text into bytes using the platform decoder's default flags.
 */
package name.raltelio.common

import android.util.Base64

object Base64Util {
    @JvmStatic
    fun decode(text: String?): ByteArray = Base64.decode(text, Base64.DEFAULT)
}
