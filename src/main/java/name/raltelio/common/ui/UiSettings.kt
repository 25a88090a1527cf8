package name.raltelio.common.ui

object UiSettings {
    /** Whether numbers in formatted times follow the default locale rather than English. */
    @JvmField
    var useLocalizedFormatter = true
}
