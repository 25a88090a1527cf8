/*
 * Builds Google Play market links that open an app's details page, for promo and upgrade prompts.
 */
package name.raltelio.common.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BaseChannel;

/**
 * abstraction layer for handling differences between distribution channels.
 * minimal implementation points to the Google Play market.
 */
public class Channel extends BaseChannel {

    public static void showPromoMessage(Context mContext) {
        // Only platform versions below 11 get the prompt; from 11 up this call does nothing.
        if (BaseApp.PLATFORM_VERSION < 11) {
            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the activity start from a non-Activity context, such as an application
            // context.
            marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            marketLaunch.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
            showPromoMessage(mContext, marketLaunch);
        }
    }


    public static void showUpgradeDialog(Context mContext, String dialogMsg, String promoPackage) {
        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
        marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Points at promoPackage rather than the calling app's own package.
        marketLaunch.setData(Uri.parse("market://details?id=" + promoPackage));
    }

}
