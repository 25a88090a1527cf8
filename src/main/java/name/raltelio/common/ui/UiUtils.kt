package name.raltelio.common.ui

import android.content.Context
import android.text.format.DateFormat

object UiUtils {
    /** The user's 12/24-hour clock setting. */
    @JvmStatic
    fun is24HourFormat(context: Context): Boolean = DateFormat.is24HourFormat(context)
}
