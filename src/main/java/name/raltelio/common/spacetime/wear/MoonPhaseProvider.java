/*
 * Answers watch-face complication update requests with the moon phase at the current moment. Each
 * request builds a fresh MoonPhase from the current time. It then renders a moon bitmap: an
 * outline circle near new moon, otherwise a shaded disc turned to match the device's location.
 * That bitmap is packaged with text or a value according to the requested complication type. Data
 * is sent to the ComplicationManager only for the four handled types; any other type is logged and
 * nothing is sent.
 */
package name.raltelio.common.spacetime.wear;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationText;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Calendar;

import name.raltelio.common.R;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.NamedPlace;

/**
 * A watch face complication data source that provides the current moon phase.
 */
public class MoonPhaseProvider extends WearComplicationBase {

    @Override
    @TargetApi(23)
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager manager) {

        // The phase is computed once and reused for the bitmap choice, the text and the ranged
        // value, so every part of one update describes the same moment.
        MoonPhase moonPhase = new MoonPhase(Calendar.getInstance().getTimeInMillis());

        // The bitmap is rendered at a fixed size, enlarged by 20% around the moon itself.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float size = 64 * metrics.density;
        // Example: at density 2 the moon is 128 px across and the bitmap is 153 px square (153.6
        // truncated), leaving a margin around the moon.
        int adjustedSize = (int) (size * 1.20f);

        Bitmap moonBitmap;
        // Below 5% illumination an outline is drawn instead of the shaded disc, and this branch
        // also skips the location lookup.
        if (MoonPhase.illuminatedFraction(moonPhase.phase) < 0.05) {
            // Near new moon: draw just an outline
            float strokeWidth = metrics.density * 3;
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);

            moonBitmap = Bitmap.createBitmap(adjustedSize, adjustedSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(moonBitmap);
            // The circle is centred in the enlarged square. At density 2 its radius of 64 plus
            // half of the 6 px stroke reaches 67 px from a centre at 76.5 px, so the stroke fits
            // inside the bitmap.
            canvas.drawCircle(adjustedSize / 2f, adjustedSize / 2f, size / 2f, strokePaint);
        } else {
            final NamedPlace here = DeviceLocation.getPlace(this);
            // The device's place is needed only in this branch, to turn the lit side of the disc.
            final float moonAngle = moonPhase.getOrientation(this, here.getLocation());
            Paint moonPaint = new Paint();
            moonPaint.setColor(Color.WHITE);
            // the lit moon: a shaded disc of radius size/2, turned by moonAngle, in a square of 1.05 × size
            moonBitmap = moonPhase.drawMoonIcon(size / 2f, moonPaint, moonAngle);
        }

        // Stays null for an unhandled type, and the check at the end then skips the update.
        ComplicationData data = null;

       final Icon moonIcon = Icon.createWithBitmap(moonBitmap),
                outlineIcon = Icon.createWithResource(this, R.drawable.ic_moon_outline);

        switch (type) {
            case ComplicationData.TYPE_SHORT_TEXT:
                data = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                        .setShortTitle(ComplicationText.plainText(getString(R.string.moon)))
                        .setShortText(ComplicationText.plainText(moonPhase.describe(this, MoonPhase.PhaseDescriptionType.JUST_PERCENTAGE)))
                        .setIcon(moonIcon)
                        .setBurnInProtectionIcon(outlineIcon)
                        .build();
                break;
            case ComplicationData.TYPE_LONG_TEXT:
                data = new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT)
                        .setLongTitle(ComplicationText.plainText(getString(R.string.moon_phase)))
                        .setLongText(ComplicationText.plainText(moonPhase.describe(this, MoonPhase.PhaseDescriptionType.TEXT_AND_PERCENTAGE)))
                        .setIcon(moonIcon)
                        .setBurnInProtectionIcon(outlineIcon)
                        .build();
                break;
            case ComplicationData.TYPE_RANGED_VALUE:
                data = new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                        .setMinValue(0)
                        .setMaxValue(1)
                        .setValue((float) MoonPhase.illuminatedFraction(moonPhase.phase))
                        .setIcon(moonIcon)
                        .setBurnInProtectionIcon(outlineIcon)
                        .build();
                break;
            case ComplicationData.TYPE_ICON:
                data = new ComplicationData.Builder(ComplicationData.TYPE_ICON)
                        .setIcon(moonIcon)
                        .build();
                break;
            default:
                if (Log.isLoggable("MoonGraphics", Log.WARN)) {
                    Log.w("MoonGraphics", "Unexpected complication type " + type);
                }
        }

        if (data != null) {
            manager.updateComplicationData(complicationId, data);
        }
    }
}
