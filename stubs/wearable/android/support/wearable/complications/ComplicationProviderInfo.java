/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: the provider chosen for
 * a watch-face complication, as the provider chooser returns it.
 */
package android.support.wearable.complications;

import android.os.Parcel;
import android.os.Parcelable;

public class ComplicationProviderInfo implements Parcelable {
    public String providerName;

    private ComplicationProviderInfo(Parcel in) {
        providerName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(providerName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ComplicationProviderInfo> CREATOR = new Creator<ComplicationProviderInfo>() {
        @Override
        public ComplicationProviderInfo createFromParcel(Parcel in) {
            return new ComplicationProviderInfo(in);
        }

        @Override
        public ComplicationProviderInfo[] newArray(int size) {
            return new ComplicationProviderInfo[size];
        }
    };
}
