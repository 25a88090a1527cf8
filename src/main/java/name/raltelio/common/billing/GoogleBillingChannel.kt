package name.raltelio.common.billing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import name.raltelio.common.BaseApplication
import name.raltelio.common.BaseChannel

/** The Play store as a channel: its intent opens the store page of the package named in the text. */
class GoogleBillingChannel : BaseChannel() {

    override fun createIntent(textMessage: String, vararg itemNames: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$textMessage"))

    override fun handleFailure(context: Context, message: String) {
        BaseApplication.makeToast(context, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        @JvmStatic
        fun create() = GoogleBillingChannel()
    }
}
