/*
 * Serves the next moonrise time from the shared updateTimes calculation as a short-text
 * complication, with a fixed title and a moonrise icon. Only the short-text type is answered;
 * other types are logged at warning level, and no data is sent.
 */
package name.raltelio.common.spacetime.wear;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationText;
import android.util.Log;

import name.raltelio.common.R;

@TargetApi(23)
public class MoonRiseProvider extends MoonRiseSetProvider {

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager manager) {
        // The request is recorded in the inherited fields before updateTimes runs, as in the
        // parent class.
        this.complicationId = complicationId;
        this.complicationType = type;
        this.updateRequester = manager;

        updateTimes();

        ComplicationData.Builder data = new ComplicationData.Builder(type);

        if (type == ComplicationData.TYPE_SHORT_TEXT) {
            // A null riseText means updateTimes found no location, and the loading text is shown
            // in that case.
            if (riseText == null) {
                data.setShortText(ComplicationText.plainText(getString(R.string.loading)));
            } else {
                data.setShortText(ComplicationText.plainText(riseText));
            }

            // A fixed string, not a localized resource.
            data.setShortTitle(ComplicationText.plainText("\uD83C\uDF19 \u25b2"));
            data.setIcon(Icon.createWithResource(this, R.drawable.ic_moon_rise));
            manager.updateComplicationData(complicationId, data.build());
        } else if (Log.isLoggable("MoonRiseProvider", Log.WARN)) {
            Log.w("MoonRiseProvider", "Unexpected complication type " + type);
        }
    }
}
