/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: a watch face is a
 * wallpaper service whose engine the Wear OS host tells about ambient mode, taps, device properties,
 * time ticks and complication data, and to which the engine gives its style and complication slots.
 * The platform's ambient-mode change is passed on here; the rest comes from the host, which is not
 * here, so those calls only reach the engine when something (a test) makes them.
 */
package android.support.wearable.watchface;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.complications.ComplicationData;

public abstract class WatchFaceService extends WallpaperService {
    public static final int TAP_TYPE_TAP = 2;

    public abstract class Engine extends WallpaperService.Engine {
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {
            onAmbientModeChanged(inAmbientMode);
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        /** Device properties such as "low_bit_ambient" and "burn_in_protection". */
        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onPeekCardPositionUpdate(Rect rect) {
        }

        public void onComplicationDataUpdate(int watchFaceComplicationId, ComplicationData data) {
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
        }

        public void setActiveComplications(int... watchFaceComplicationIds) {
        }

        public void setDefaultComplicationProvider(int watchFaceComplicationId, ComponentName provider, int type) {
        }
    }
}
