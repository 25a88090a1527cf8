/*
 * STAND-IN for the store's billing client, which can't be had here (no store, no account).
 * It offers the items asked for with made-up titles and prices and answers unpaid to every
 * purchase and ownership query: launchPurchaseFlow reports "could not be made" and nothing is
 * owned.
 */
package name.raltelio.common.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import name.raltelio.common.BaseChannel
import org.json.JSONObject

class BillingHelper private constructor() {
    private var listener: BaseChannel.PurchaseListener? = null

    /** Like the store's client, it is connected a moment later and then asks for the items. */
    fun bind(context: Context, listener: BaseChannel.PurchaseListener) {
        this.listener = listener
        Handler(Looper.getMainLooper()).post { this.listener?.queryItems(false) }
    }

    fun unbind() {
        listener = null
    }

    /** Broadcasts the item list ("action_item_details") the way the store's answer arrives. */
    fun querySkuDetails(context: Context, itemType: String, vararg skus: String) {
        val details = ArrayList<String>()
        skus.forEachIndexed { i, sku ->
            details += JSONObject().put("productId", sku).put("type", itemType).put("title", "Item ${i + 1}")
                .put("price", "${i + 1}.00").put("price_amount_micros", "${(i + 1) * 1000000}")
                .put("subscriptionPeriod", "P1Y").toString()
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("action_item_details")
            .putExtra("RESPONSE_CODE", 0).putStringArrayListExtra("DETAILS_LIST", details))
    }

    /** No purchase can be made here: the answer is always 4, "could not be made". */
    fun launchPurchaseFlow(activity: Activity, sku: String, extras: Bundle) {
        listener?.onPurchaseCompleted(sku, 4)
    }

    fun isOwned(sku: String) = false

    companion object {
        private val instance = BillingHelper()

        @JvmStatic
        fun getInstance(): BillingHelper? = instance
    }
}
