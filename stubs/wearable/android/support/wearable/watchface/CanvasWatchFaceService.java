/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: a watch face drawn on a
 * Canvas. invalidate() and postInvalidate() ask for a frame; the frame is drawn by onDraw on the
 * engine's surface when the surface is valid.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {
    public class Engine extends WatchFaceService.Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawFrame = new Runnable() {
            @Override
            public void run() {
                SurfaceHolder holder = getSurfaceHolder();
                if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;
                Canvas canvas = holder.lockCanvas();
                if (canvas == null) return;
                try {
                    onDraw(canvas, holder.getSurfaceFrame());
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        };

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Asks for a frame; call on the main thread. */
        public void invalidate() {
            handler.removeCallbacks(drawFrame);
            handler.post(drawFrame);
        }

        /** Asks for a frame from any thread. */
        public void postInvalidate() {
            invalidate();
        }
    }
}
