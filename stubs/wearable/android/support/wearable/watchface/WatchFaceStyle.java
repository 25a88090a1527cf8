/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: how the Wear OS host
 * draws its own indicators over a watch face.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle implements Cloneable {
    private int cardPeekMode, backgroundVisibility, ambientPeekMode, statusBarGravity, hotwordIndicatorGravity;
    private boolean showSystemUiTime, acceptsTapEvents;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) { style.cardPeekMode = mode; return this; }
        public Builder setBackgroundVisibility(int visibility) { style.backgroundVisibility = visibility; return this; }
        public Builder setAmbientPeekMode(int mode) { style.ambientPeekMode = mode; return this; }
        public Builder setStatusBarGravity(int gravity) { style.statusBarGravity = gravity; return this; }
        public Builder setHotwordIndicatorGravity(int gravity) { style.hotwordIndicatorGravity = gravity; return this; }
        public Builder setShowSystemUiTime(boolean show) { style.showSystemUiTime = show; return this; }
        public Builder setAcceptsTapEvents(boolean accepts) { style.acceptsTapEvents = accepts; return this; }

        public WatchFaceStyle build() {
            try {
                return (WatchFaceStyle) style.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
