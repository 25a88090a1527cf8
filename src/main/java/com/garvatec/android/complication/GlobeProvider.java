package com.garvatec.android.complication;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garvatec.android.loader.MapLoader;
import com.garvatec.android.render.map.MapRenderer;

import name.raltelio.common.BuildConfig;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.wear.WearComplicationBase;

@TargetApi(24)
public class GlobeProvider extends WearComplicationBase {
    private static final BuildConfig.AppConfig appConfig = BuildConfig.appConfig;

    /**
     * Delivers the loaded map as a large-image complication. The load is asynchronous, so the data
     * arrives after b() has returned.
     */
    private class MapIconCallback extends MapLoader.MapCallback {
        @Override
        public void onMapLoaded() {
            super.onMapLoaded();
            ComplicationData.a complicationBuilder =
                    new ComplicationData.a(ComplicationData.TYPE_LARGE_IMAGE);
            if(Utility.isValid(mapResult.bitmap)) {
                // Adds 32 to each of R, G and B and leaves alpha unchanged. For example, a channel
                // value of 100 becomes 132, and anything above 223 clips at 255.
                float[] valueset = {
                        1,0,0,0,32,
                        0,1,0,0,32,
                        0,0,1,0,32,
                        0,0,0,1,0
                };
                ColorMatrix colorMatrix = new ColorMatrix(valueset);
                ColorMatrix saturation = new ColorMatrix();
                saturation.setSaturation(1.2f);
                // postConcat applies the 1.2 saturation after the brightness offset.
                colorMatrix.postConcat(saturation);
                Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                // Lighten the image
                Bitmap bitmap = Bitmap.createBitmap(mapResult.bitmap.getWidth(),mapResult.bitmap.getHeight(),Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawBitmap(mapResult.bitmap, 0, 0, paint);
                complicationBuilder.c(Icon.createWithBitmap(bitmap));
            } else {
                // An invalid bitmap still sends an update, with no image.
                complicationBuilder.c((Icon)null); // Erase image
            }
            // updateRequester is set in b(); without it the result is dropped.
            if(updateRequester != null)
                updateRequester.a(complicationId,complicationBuilder.a());
        }

        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadFailed() {

        }
    }

    @Override
    public void b(int complicationId, int dataType, android.support.wearable.complications.a complicationRequester) {
        if(appConfig.debug) Log.d("GlobeProvider", "onComplicationUpdate()");
        this.complicationId = complicationId;
        this.complicationType = dataType;
        this.updateRequester = complicationRequester;
        switch (dataType) {
            case ComplicationData.TYPE_LARGE_IMAGE:
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                MapRenderer renderer = new MapRenderer(this.getBaseContext(),null,metrics.widthPixels,4);
                renderer.interactive = false;
                // The result is delivered through MapIconCallback and not returned here.
                MapLoader.requestMap(this.getBaseContext(),renderer, new MapIconCallback());
                break;
            default:
                if (Log.isLoggable("GlobeProvider", Log.WARN)) {
                    Log.w("GlobeProvider", "Unexpected complication type " + dataType);
                }
        }
    }
}
