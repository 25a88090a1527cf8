package name.raltelio.common

/**
 * Hidden strings stay hidden: this codec decodes nothing. Every call answers an empty string, so
 * a name built with it is empty and whatever needs that name fails closed.
 */
object TextCodec {
    @JvmStatic
    fun fromCharCode(vararg codes: Int) = ""

    @JvmStatic
    fun fromHex(hex: String) = ""

    @JvmStatic
    fun decode(text: String, key: String) = ""
}
