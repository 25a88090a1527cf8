package com.garvatec.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import name.raltelio.common.billing.BillingHelper

/**
 * The settings screen's view of purchases: upgrades are read from the ownership that
 * OwnershipReceiver records (the same one LayerOwnership reads); a purchase is made in
 * PurchaseActivity, which checks the store's signature itself.
 */
class PurchaseManager private constructor(private val context: Context) {

    fun isUpgradeOwned(code: Int) = LayerOwnership.get(context).isOwned(code)

    fun isItemOwned(sku: String) = BillingHelper.getInstance()?.isOwned(sku) == true

    /** Opens the purchase screen on the upgrade [code]; its result comes back as request 0. */
    fun launchPurchase(activity: Activity, sku: String, code: Int) {
        activity.startActivityForResult(Intent().setClassName(activity, "com.garvatec.android.PurchaseActivity")
            .putExtra("starting_tab", code).putExtra("sku", sku), 0)
    }

    /** PurchaseActivity verifies and records purchases; a result that reaches here is not taken as one. */
    fun verifyPurchase(intent: Intent) = false

    companion object {
        @JvmStatic
        fun obtain(context: Context) = PurchaseManager(context.applicationContext)
    }
}
