package name.raltelio.common.ui

/**
 * Theme attributes used by the library's widgets.
 */
object Attrs {
    val checkBoxPreferenceStyle = androidx.preference.R.attr.checkBoxPreferenceStyle
}
