package com.garvatec.android

import android.content.Context
import android.content.Intent
import name.raltelio.common.billing.BillingHelper
import org.greenrobot.eventbus.EventBus

/**
 * The purchase screen's view of ownership. A channel's upgrade is held when OwnershipReceiver has
 * recorded it (the flags LayerOwnership reads); a subscription is held when the billing client
 * says its item is owned.
 */
class TerraTimeOwnership private constructor(private val context: Context) {

    @JvmField
    val subscriptionInfo = SubscriptionInfo()

    fun isKeyholder(channel: Int) = LayerOwnership.get(context).isOwned(channel)

    /** State 2 is a completed purchase: OwnershipReceiver records the item's channel and the screen redraws. */
    fun setPurchaseState(sku: String?, state: Int) {
        if (sku == null || state != 2) return
        val event = CachedOwnership.OwnershipEvent(sku.split("_")[0].toIntOrNull() ?: return)
        context.sendBroadcast(Intent(context, OwnershipReceiver::class.java)
            .putExtra(CachedOwnership.OwnershipEvent::class.java.canonicalName, event))
        EventBus.getDefault().post(event)
    }

    class SubscriptionInfo {
        fun hasSubscription(sku: String) = BillingHelper.getInstance()?.isOwned(sku) == true
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = TerraTimeOwnership(context.applicationContext)
    }
}
