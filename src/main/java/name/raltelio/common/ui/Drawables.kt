package name.raltelio.common.ui

/**
 * Drawables used by the library's widgets.
 */
object Drawables {
    val radioButton = androidx.appcompat.R.drawable.abc_btn_radio_material
    val radioButtonCompat = android.R.drawable.btn_radio
}
