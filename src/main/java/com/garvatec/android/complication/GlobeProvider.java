/*
 * Supplies a world map picture as a large-image complication. onComplicationUpdate stores its
 * arguments in inherited fields and, for the large-image type, starts an asynchronous map request
 * sized to the display width. When the map finishes, MapIconCallback lightens and saturates the
 * bitmap and sends it, or sends data with no image if the bitmap is not valid. Other types are
 * only logged.
 */
package com.garvatec.android.complication;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garvatec.android.map.MapDrawingListener;
import com.garvatec.android.map.MapGraphics;
import com.garvatec.android.map.MapRenderer;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.spacetime.wear.WearComplicationBase;

@TargetApi(24)
public class GlobeProvider extends WearComplicationBase {
    private static final BaseApplication.LoggingConfig appConfig = BaseApplication.loggingConfig;

    /**
     * Delivers the loaded map as a large-image complication. The load is asynchronous, so the data
     * arrives after onComplicationUpdate() has returned.
     */
    private class MapIconCallback extends MapDrawingListener {
        /**
         * Taken at request time, so a late result goes to the complication that asked for it even
         * if a later update has changed the provider's own fields.
         */
        private final int complicationId;
        private final ComplicationManager updateRequester;

        MapIconCallback(int complicationId, ComplicationManager updateRequester) {
            this.complicationId = complicationId;
            this.updateRequester = updateRequester;
        }

        @Override
        public void onCompleted() {
            MapGraphics.DrawResult mapResult = getProgress();
            ComplicationData.Builder complicationBuilder =
                    new ComplicationData.Builder(ComplicationData.TYPE_LARGE_IMAGE);
            // Anything other than a valid bitmap sends the data with a null image.
            if(BitmapUtility.isValid(mapResult.bitmap)) {
                // Adds 32 to red, green and blue and leaves alpha unchanged; a pixel of (100, 150,
                // 200) becomes (132, 182, 232), with each channel capped at 255.
                float[] valueset = {
                        1,0,0,0,32,
                        0,1,0,0,32,
                        0,0,1,0,32,
                        0,0,0,1,0
                };
                ColorMatrix colorMatrix = new ColorMatrix(valueset);
                ColorMatrix saturation = new ColorMatrix();
                saturation.setSaturation(1.2f);
                // postConcat applies the offset first and the 1.2 saturation afterwards, so the
                // saturation works on the lightened colors.
                colorMatrix.postConcat(saturation);
                Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                // Lighten the image
                Bitmap bitmap = Bitmap.createBitmap(mapResult.bitmap.getWidth(),mapResult.bitmap.getHeight(),Bitmap.Config.ARGB_8888);
                // Drawing through the filtered paint into a new bitmap of the same size leaves the
                // source bitmap as it was.
                new Canvas(bitmap).drawBitmap(mapResult.bitmap, 0, 0, paint);
                complicationBuilder.setLargeImage(Icon.createWithBitmap(bitmap));
            } else {
                complicationBuilder.setLargeImage(null); // Erase image
            }
            // updateRequester is set in onComplicationUpdate(); without it the result is dropped.
            if(updateRequester != null)
                updateRequester.updateComplicationData(complicationId,complicationBuilder.build());
        }

        /**
         * Progress and idle events do nothing; only completion sends data.
         */
        @Override
        public void onProgressUpdated() {

        }

        @Override
        public void onIdle() {

        }
    }

    @Override
    public void onComplicationUpdate(int complicationId, int dataType, ComplicationManager complicationRequester) {
        if(appConfig.enabled) Log.d("GlobeProvider", "onComplicationUpdate()");
        this.complicationId = complicationId;
        this.complicationType = dataType;
        this.updateRequester = complicationRequester;
        switch (dataType) {
            case ComplicationData.TYPE_LARGE_IMAGE:
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                MapRenderer renderer = new MapRenderer(this.getBaseContext(),null,metrics.widthPixels,4);
                // The callback carries its own id and requester, so the data is delivered later,
                // after this method has returned.
                MapGraphics.requestMap(renderer, new MapIconCallback(complicationId, complicationRequester));
                break;
            default:
                if (Log.isLoggable("GlobeProvider", Log.WARN)) {
                    Log.w("GlobeProvider", "Unexpected complication type " + dataType);
                }
        }
    }
}
