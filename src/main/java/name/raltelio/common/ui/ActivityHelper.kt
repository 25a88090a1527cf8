package name.raltelio.common.ui

import android.app.Activity
import com.garvatec.android.ClockTimeFormatter
import org.joda.time.DateTime

/** A screen's helper: formats times in the device's 12- or 24-hour style, re-read on each start. */
class ActivityHelper(private val activity: Activity) {
    private var timeFormatter = ClockTimeFormatter(activity)

    fun onStart() {
        timeFormatter = ClockTimeFormatter(activity)
    }

    fun formatTime(time: DateTime): String = timeFormatter.format(time)
}
