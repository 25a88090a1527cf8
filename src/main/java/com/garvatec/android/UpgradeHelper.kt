package com.garvatec.android

import android.app.Activity

/** What happens after an upgrade is bought; the app may set its own [callback], the default shows nothing more. */
object UpgradeHelper {
    interface Callback {
        fun showUpgrade(activity: Activity)
    }

    @JvmField
    var callback: Callback = object : Callback {
        override fun showUpgrade(activity: Activity) {}
    }
}
