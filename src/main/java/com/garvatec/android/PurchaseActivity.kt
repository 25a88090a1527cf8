/*
 * Shows the subscription upgrades reported by the billing helper as cards, lets the user buy or
 * manage each one, and checks the signed purchase result before recording it. onCreate binds the
 * billing helper and registers a local broadcast receiver. PurchaseReceiver stores incoming item
 * details in the shared purchaseDetails list, sorted by price, and buildPurchaseRows turns each
 * entry into a card. A Buy tap goes through launchPurchase to the billing helper, and the result
 * comes back in onActivityResult, where verifyPurchase checks the signature and calls
 * onPurchaseCompleted, or shows a failure dialog. Ownership events from the event bus redraw the
 * cards so that owned tiers appear as owned.
 */
package com.garvatec.android

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.widget.ResizableGlobeWidget
import com.garvatec.android.license.R
import com.garvatec.android.license.databinding.PurchaseActivityBinding
import com.garvatec.android.license.databinding.PurchaseCardBinding
import com.google.firebase.analytics.FirebaseAnalytics

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import name.raltelio.common.Base64Util
import name.raltelio.common.BaseChannel
import name.raltelio.common.CommonApp
import name.raltelio.common.TextCodec
import name.raltelio.common.billing.BillingHelper
import name.raltelio.common.ui.TitledDialogBuilder
import name.raltelio.common.ui.databinding.ButtonBarBinding

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Serves as the billing helper's purchase listener once bind runs in onCreate, so the helper can
 * call queryItems and onPurchaseCompleted on this activity.
 */
class PurchaseActivity : AppCompatActivity(), BaseChannel.PurchaseListener {
    /**
     * Nullable because BillingHelper.getInstance() may return null; every use is null-safe, so a
     * missing helper silently disables queries, purchase launches and unbinding.
     */
    private var billingHelper: BillingHelper? = null

    /**
     * Read from the "starting_tab" extra in onCreate and stays null when the intent has no extras.
     * It supplies the analytics value and, when it equals -5, switches the offline preferences
     * after a purchase.
     */
    private var startingTab: Int? = null

    /**
     * Created in onCreate before any rows are built; buildPurchaseRows reads it to mark owned
     * tiers and onPurchaseCompleted writes the purchase state through it.
     */
    private var ownership: TerraTimeOwnership? = null

    private lateinit var binding: PurchaseActivityBinding

    /**
     * Registered in onCreate for two actions and unregistered in onDestroy, so it only updates
     * views while the activity exists.
     */
    private val purchaseReceiver = PurchaseReceiver()

    /**
     * Requests details for every code in the subscription item array, always with the "subs" type;
     * the reload flag is not used.
     */
    override fun queryItems(reload: Boolean) {
        billingHelper?.querySkuDetails(
            this, "subs",
            *resources.getStringArray(R.array.item_codes_subscription)
        )
    }

    /**
     * Codes 4 and 5 count as failure and only show a toast; any other code records the purchase.
     * For example, launchPurchase passes 5 when launching throws, which ends here with the failure
     * toast.
     */
    override fun onPurchaseCompleted(sku: String?, returnCode: Int) {
        if (CommonApp.DEBUG) {
            Log.d(LOG_TAG, "onPurchaseCompleted $returnCode")
        }
        if (returnCode == 4 || returnCode == 5) {
            // the purchase could not be made
            Toast.makeText(this, R.string.iab_fail, Toast.LENGTH_LONG).show()
        } else {
            // commit = false applies the edit asynchronously instead of writing synchronously.
            CommonApp.sharedPreferences(this).edit(commit = false) {
                startingTab?.also {
                    // Only an activity opened with starting tab -5 flips the two offline
                    // preferences; other tabs, or no tab, leave them untouched.
                    if (it == -5) {
                        putBoolean("work_offline_always", false)
                        putBoolean("work_offline_never", true)
                    }
                }
            }
            // Records state 2 for the sku through the ownership object; nothing happens if
            // ownership was never created.
            ownership?.setPurchaseState(sku, 2)
        }
    }

    override fun onPurchaseStatus(sku: String?, code: Int) {
    }

    /**
     * Always reports that no purchase is pending.
     */
    override fun isPurchasePending() = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Request code 0 matches the "request_code" put in the launchPurchase bundle, and result
        // code 0 is Activity.RESULT_CANCELED, so only non-cancelled purchase results with data are
        // handled here.
        if (requestCode == 0 && resultCode != 0 && intent != null) {
            // verifyPurchase returns null after a successful check, so the run block holds the
            // success path; on failure it returns the dialog from its catch block.
            verifyPurchase(intent)?.show() ?: run {
                startingTab?.also { value ->
                    try {
                        // The starting tab is logged as the event value; analytics failures are
                        // logged and swallowed so they cannot block the success path.
                        FirebaseAnalytics.getInstance(this).logEvent("ecommerce_purchase", Bundle().apply {
                            putString(FirebaseAnalytics.Param.ITEM_NAME, UPGRADE_FEATURE_EVENT)
                            putInt(FirebaseAnalytics.Param.VALUE, value)
                        })
                    } catch (e: Exception) {
                        Log.w(LOG_TAG, "unable to save upgrade_channel", e)
                    }
                }
                // Refreshes the widget and the upgrade display before finishing, so both reflect
                // the new purchase.
                ResizableGlobeWidget.refresh(this)
                UpgradeHelper.callback.showUpgrade(this)
                finish()
            }
        } else {
            // Any other request, a cancelled result or a missing intent falls through to the
            // default handling.
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before buildPurchaseRows, which reads ownership to decide how each card looks.
        ownership = TerraTimeOwnership.create(this)
        binding = PurchaseActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // purchaseDetails lives in the companion object, so a list from an earlier instance draws
        // cards at once, before any new broadcast arrives.
        purchaseDetails?.also {
            buildPurchaseRows()
        }
        setSupportActionBar(binding.toolbar)
        if (!CommonApp.HIDE_HOME_AS_UP) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        title = getString(R.string.purchase_title, getString(R.string.app_title))
        ButtonBarBinding.inflate(layoutInflater)?.apply {
            closeButton.setText(R.string.close)
            closeArea.setOnClickListener { finish() }
            ((closeArea.layoutParams) as RelativeLayout.LayoutParams)
                .addRule(RelativeLayout.ALIGN_PARENT_END)
            positiveButton.visibility = View.GONE
            neutralButton.visibility = View.GONE
        }
        val bundle = intent.extras
        // Bundle.getInt returns 0 when extras exist but lack the key, so startingTab is null only
        // when there are no extras at all.
        startingTab = bundle?.run {
            getInt("starting_tab").also { value ->
                try {
                    FirebaseAnalytics.getInstance(this@PurchaseActivity).logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, Bundle().apply {
                        putString(FirebaseAnalytics.Param.ITEM_NAME, UPGRADE_FEATURE_EVENT)
                        putInt(FirebaseAnalytics.Param.VALUE, value)
                    })
                } catch (e: Exception) {
                    Log.w(LOG_TAG, "unable to save upgrade_channel", e)
                }
            }
        }
        // Both actions reach the same onReceive, which decides by the RESPONSE_CODE extra rather
        // than by action name.
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver, IntentFilter().apply {
            addAction("action_item_details")
            addAction(TerraTimeOwnership::class.java.name)
        })
        // The activity is passed both as context and as the purchase listener.
        billingHelper = BillingHelper.getInstance()?.apply {
            bind(this@PurchaseActivity, this@PurchaseActivity)
        }
        // Registering needs the @Subscribe method below; onDestroy unregisters it so events stop
        // reaching a destroyed activity.
        EventBus.getDefault().register(this)
    }

    /**
     * Releases the event bus, the receiver and the billing binding taken in onCreate before the
     * superclass teardown.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver)
        billingHelper?.unbind()
        super.onDestroy()
    }

    /**
     * Delivered on the main thread because it rebuilds views, and only when item details have
     * already arrived.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CachedOwnership.OwnershipEvent) {
        if (!purchaseDetails.isNullOrEmpty()) {
            buildPurchaseRows()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the activity, and the item is still passed on to the
        // superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Tag shared by every log call in this class.
         */
        private val LOG_TAG = TerraTimeOwnership::class.java.simpleName
        private const val UPGRADE_FEATURE_EVENT = "upgrade_feature"
        /**
         * Shared by all instances; each entry is a JSON string carrying fields such as productId,
         * title, price, subscriptionPeriod and price_amount_micros.
         */
        private var purchaseDetails: ArrayList<String>? = null
        /**
         * Built from character codes at class load; it is used as the key factory algorithm and as
         * the suffix of the signature algorithm name in verifyPurchase.
         */
        private val keyAlgorithm =
            StringBuilder(TextCodec.fromCharCode(82)).append('S').toString() + TextCodec.fromCharCode(65)
    }

    /**
     * The bundle marks a subscription with request code 0 and a hex timestamp, so 255 ms formats
     * as "ff". If the launch throws, the failure is reported as code 5.
     */
    private fun launchPurchase(skuName: String) {
        Bundle().run {
            putString("sync_item", String.format("%x", System.currentTimeMillis()))
            putInt("request_code", 0)
            putString("item_type", "subs")
            try {
                billingHelper?.launchPurchaseFlow(
                    this@PurchaseActivity,
                    skuName,
                    this
                )
            } catch (e: Exception) {
                e.printStackTrace()
                onPurchaseCompleted(skuName, 5)
            }
        }
    }

    /**
     * Replaces all cards with a single text view; the default text reports that items could not be
     * loaded.
     */
    private fun showMessage(textId: Int = R.string.cant_load_purchase_items) {
        binding.purchaseArea.removeAllViews()
        (layoutInflater.inflate(R.layout.purchase_loading, binding.purchaseArea, false) as TextView).apply {
            setText(textId)
            binding.purchaseArea.addView(this)
        }
    }

    /**
     * A missing extras bundle or RESPONSE_CODE becomes -1 and shows the load error; only 0 stores
     * the details and draws them.
     */
    private inner class PurchaseReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.extras?.getInt("RESPONSE_CODE") ?: -1) {
                0 -> {
                    purchaseDetails = intent.extras?.getStringArrayList("DETAILS_LIST")
                    // An empty or absent list shows the no-upgrades message and still overwrites
                    // the shared list.
                    if (purchaseDetails.isNullOrEmpty()) {
                        showMessage(R.string.no_upgrades)
                    } else {
                        purchaseDetails?.run {
                            if (size > 1) {
                                // Sorts ascending by price_amount_micros using PriceComparator, so
                                // the cheapest tier is drawn first.
                                sortWith(PriceComparator())
                            }
                        }
                        buildPurchaseRows()
                    }
                }
                else -> {
                    showMessage()
                }
            }
        }
    }

    /**
     * Only a one-year period "P1Y" has a label; any other period yields an empty string inside the
     * period text.
     */
    private fun formatPeriod(period: String): String {
        return when (period) {
            "P1Y" -> resources.getQuantityString(R.plurals.year_only, 1)
            else -> ""
        }
    }

    /**
     * Clears the area and adds one card per item except the live-layers product. The tier comes
     * from the text before the first underscore of the product id: "10_pro" gives 10, while
     * "premium" throws NumberFormatException and gets Int.MAX_VALUE, which uses the default card
     * content.
     */
    private fun buildPurchaseRows() {
        binding.purchaseArea.removeAllViews()
        try {
            purchaseDetails?.forEach { listItem ->
                val jsonObject = JSONObject(listItem)
                jsonObject.getString("productId").let { skuName ->
                    if (skuName != getString(R.string.item_code_live_layers)) {
                        val skuChannel = try {
                            skuName.split("_")[0].toInt()
                        } catch (ex: NumberFormatException) {
                            Int.MAX_VALUE
                        }
                        val skuBinding = PurchaseCardBinding.inflate(layoutInflater).apply {
                            // Drops a trailing parenthesized suffix from the title, so "Pro (App)"
                            // becomes "Pro".
                            label.text = jsonObject.getString("title").replace(Regex(" \\(.+\\)$"), "")
                            // An owned tier gets a gray label and a check mark with the period
                            // hidden. Manage appears only when this exact sku is an active
                            // subscription; otherwise the button is removed.
                            if (ownership?.isKeyholder(skuChannel) == true) {
                                label.setTextColor(Color.GRAY)
                                price.text = "\u2705"
                                period.visibility = View.INVISIBLE
                                if (ownership?.subscriptionInfo?.hasSubscription(skuName) == true) {
                                    buy.setText(R.string.manage)
                                    buy.setOnClickListener(ManageClickListener(skuName, this@PurchaseActivity))
                                } else {
                                    buy.visibility = View.GONE
                                }
                            } else {
                                with(label) {
                                    setTextColor(Color.BLACK)
                                    isEnabled = true
                                    price.apply {
                                        // optString returns "" for a missing field, so an empty
                                        // value means there is no introductory price.
                                        val introPrice = jsonObject.optString("introductoryPrice")
                                        if (introPrice.isEmpty()) {
                                            text = jsonObject.getString("price")
                                        } else {
                                            // The span from 0 to bp colors the intro price and its
                                            // trailing space, and the regular price after it is
                                            // struck through. For "0.99" and "4.99", bp is 5 and
                                            // the strike covers characters 5 to 9.
                                            text = SpannableStringBuilder(introPrice).append(' ').also {
                                                val bp = it.length
                                                it.setSpan(ForegroundColorSpan(resources.getColor(R.color.day_sky_material)), 0, bp, 0)
                                                it.append(jsonObject.getString("price"))
                                                it.setSpan(StrikethroughSpan(), bp, it.length, 0)
                                            }
                                        }
                                    }
                                }
                                period.text = getString(
                                    R.string.sub_period,
                                    formatPeriod(jsonObject.getString("subscriptionPeriod"))
                                )
                                buy.apply {
                                    setText(R.string.buy)
                                    setOnClickListener(BuyClickListener(skuName, this@PurchaseActivity))
                                }
                            }
                            // Tier 5 and tier 10 get their own pitch, features and icon, and tier
                            // 10 also gets an accent card; every other tier, including unparsable
                            // ones, gets the unlimited pitch with the second feature hidden.
                            when (skuChannel) {
                                5 -> {
                                    pitch.setText(R.string.pitch_ad_free)
                                    featuring.setText(R.string.pitch_locations_5)
                                    feature2.setText(R.string.pitch_live_layers)
                                    icon.setImageResource(R.drawable.baseline_satellite_black_48)
                                }
                                10 -> {
                                    pitch.setText(R.string.pitch_pro_plus)
                                    featuring.setText(R.string.pitch_locations_10)
                                    feature2.setText(R.string.pitch_alarms)
                                    icon.setImageResource(R.drawable.baseline_alarm_white_48)
                                    upgradeCard.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.theme_accent_light, theme))
                                }
                                else -> {
                                    pitch.setText(R.string.pitch_premium_plus)
                                    featuring.setText(R.string.pitch_locations_unlimited)
                                    feature2.visibility = View.INVISIBLE
                                    icon.setImageResource(R.drawable.baseline_place_black_48)
                                }
                            }
                        }
                        binding.purchaseArea.addView(skuBinding.root)
                    }
                }
            }
            // If every item was skipped, such as a list holding only live layers, the no-upgrades
            // message replaces the empty area.
            if (binding.purchaseArea.childCount == 0) {
                showMessage(R.string.no_upgrades)
            }

        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception building purchase rows", e)
            // A parse error keeps any cards already added and shows the load error only when
            // nothing was drawn.
            if (binding.purchaseArea.childCount == 0) {
                showMessage()
            }
        }
    }

    /**
     * Verifies the order details and updates the user account appropriately
     *
     **/
    fun verifyPurchase(it: Intent): Dialog? {
        // Name of the preference holding the last stored payload, decoded at runtime by TextCodec.
        val prefName = TextCodec.decode(TextCodec.fromHex("18F06107C83D9AA715826C"), "com.garvatec.android.license")
        val purchaseData = it.getStringExtra(getString(R.string.purchase_key))
        val dataSignature = it.getStringExtra(getString(R.string.signature_key))
        try {
            // Builds the public key from an embedded X.509-encoded key using the algorithm name
            // kept in the companion object.
            val key = KeyFactory.getInstance(keyAlgorithm).generatePublic(X509EncodedKeySpec(
                    Base64Util.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqm6pAZ9JXPc68eTgRL4S3Hh6vFA0VFR28N9tcSLwxtSdmrX41Hhk4svtaoIHmzP5040o5hiM2lRsd5qv7XKIj61xI0BhZsHjULk3RoKVzzAEGklt1jkm0AP/RaTUbkkVMlknU/KAgUYns12p90ny81e0jqAr8Ac8Ik7Ltqbi0I4L03mgNtV7aio+8eiK6l7u+SKeFFiL64tabkZSdMAUa/a9xSWreW84tfIGuUwdWsMsj0hwqwnT1yVQ7y3+TcZhHu/CJ3wkvMTSHXWIke9/tvbNO44xEk3LmdBaozqp+PuGVEWCwr891I/yKmKMpe46pA/n4nJxHYxMOw+bRzNzTwIDAQAB")))
            // Joins a digest prefix from resources with keyAlgorithm to form the signature
            // algorithm name.
            val algorithm = getString(R.string.sha1with) + keyAlgorithm
            Signature.getInstance(algorithm).run {
                initVerify(key)
                update(purchaseData?.toByteArray())
                // Passes when the signature verifies, or in debug builds when there is no
                // signature and the data names the test product.
                if (verify(Base64Util.decode(dataSignature))
                    || (CommonApp.DEBUG
                            && dataSignature.isNullOrEmpty()
                            && purchaseData != null
                            && purchaseData.contains("android.test.purchased"))
                ) {
                    val json = purchaseData?.let { data -> JSONObject(data) }
                    val skuName = json?.getString(getString(R.string.product_id_key))
                    val lastPayload = CommonApp.sharedPreferences(this@PurchaseActivity).getString(prefName, "")
                    // The return code is the string comparison of the stored payload with the
                    // payload in the JSON, so equal payloads give 0 and a missing JSON payload is
                    // compared against "".
                    onPurchaseCompleted(
                        skuName,
                        lastPayload?.compareTo(json?.getString(getString(R.string.payload_key)) ?: "") ?: 5
                    )
                    // Stores the current time under a key built from the sku's hash code and its
                    // hash suffix.
                    BaseChannel.savePref(
                        this@PurchaseActivity,
                        "widget_hash_${skuName?.hashCode()}${BaseChannel.hashSuffix(skuName)}",
                        System.currentTimeMillis()
                    )
                } else throw Exception(getString(R.string.sig_failed))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure dialog offers Restart, which schedules the globe activity with an alarm
            // two seconds ahead and then finishes, and Email, which opens a plain-text message to
            // the developer address or shows a toast when no app can send it.
            return TitledDialogBuilder(this, R.style.PurchaseActivity)
                .setMessage(R.string.purchase_fail)
                .setPositiveButton(R.string.restart) { _, _ ->
                    val appContext = this@PurchaseActivity
                    val intent = Intent(appContext, GlobeActivity::class.java)
                    val mPendingIntent =
                        PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    (appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                        AlarmManager.RTC, System.currentTimeMillis() + 2000,
                        mPendingIntent
                    )
                    finish()
                }
                .setNeutralButton(R.string.email) { _, _ ->
                    val emailIntent = Intent(Intent.ACTION_SEND)
                    emailIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    ).type = "text/plain"
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.dev_email_address)))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.purchase_fail_subject))
                    try {
                        startActivity(emailIntent)
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(
                            this@PurchaseActivity,
                            getString(R.string.action_na, "Email"), Toast.LENGTH_LONG
                        ).show()
                    }
                }.show()
        }
        return null
    }

    /**
     * Compares prices by parsing price_amount_micros from each JSON entry as an Int, giving
     * ascending order.
     */
    private class PriceComparator : Comparator<String> {
        override fun compare(skuDetails1: String, skuDetails2: String): Int {
            val value1 = JSONObject(skuDetails1).getString("price_amount_micros").toInt()
            val value2 = JSONObject(skuDetails2).getString("price_amount_micros").toInt()
            return value1.compareTo(value2)
        }
    }

    /**
     * Opens the store's subscription management page for this sku and this app's package in
     * whatever app handles the link.
     */
    private class ManageClickListener(val skuCode: String, val activity: PurchaseActivity) :
        View.OnClickListener {
        override fun onClick(v: View) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).setData(
                    Uri.parse(
                        String.format(
                            "https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                            skuCode,
                            activity.applicationContext.packageName
                        )
                    )
                )
            )
        }
    }

    /**
     * Starts the purchase flow for its sku through the owning activity.
     */
    private class BuyClickListener(val skuCode: String, val activity: PurchaseActivity) :
        View.OnClickListener {
        override fun onClick(v: View) {
            activity.launchPurchase(skuCode)
        }
    }
}
