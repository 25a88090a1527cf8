package name.raltelio.common.spacetime.wear;

import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

/**
 * The one base of the complication providers. The last update request's complication, type and
 * manager are kept here, so a provider can send later data (after a load) to the same complication.
 */
public abstract class WearComplicationBase extends ComplicationProviderService {
    protected int complicationId;
    protected int complicationType;
    protected ComplicationManager updateRequester;
}
