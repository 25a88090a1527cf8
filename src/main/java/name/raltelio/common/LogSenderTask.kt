package name.raltelio.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the app's log to support by e-mail: the process log is dumped into the log file that
 * BaseApplication prepares at start, and its text follows the support info in the message body.
 */
class LogSenderTask(private val activity: Activity) {

    fun execute(supportInfo: CharSequence?, packageName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val logFile = File(EmailIntents.getLogPath(activity))
            try {
                val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-f", logFile.absolutePath))
                process.waitFor()
            } catch (e: Exception) {
                // Without logcat the file keeps what it had; the support info is still sent.
                Log.w("LogSenderTask", "logcat failed", e)
            }
            val log = if (logFile.exists()) logFile.readText() else ""
            val body = StringBuilder().append(supportInfo ?: "").append("\n\n").append(log)
            withContext(Dispatchers.Main) {
                val intent = EmailIntents.createEmailIntent(activity, null, "$packageName log", body)
                activity.startActivity(Intent.createChooser(intent, null))
            }
        }
    }

    object EmailIntents {
        /** The log file in the app's files folder. */
        @JvmStatic
        fun getLogPath(context: Context): String = File(context.filesDir, "log.txt").absolutePath

        /** An e-mail to [address] (none if null) with the given subject and body. */
        @JvmStatic
        fun createEmailIntent(context: Context, address: String?, subject: String, body: CharSequence?): Intent =
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address ?: "")))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body?.toString() ?: "")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
