/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: the data a complication
 * provider sends and a watch face shows.
 */
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

/**
 * Holds complication fields that the nested Builder writes straight into one instance, read back
 * through the getters.
 */
public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;
    public static final int TYPE_ICON = 6;
    public static final int TYPE_SMALL_IMAGE = 7;
    public static final int TYPE_LARGE_IMAGE = 8;

    private final int type;
    private ComplicationText shortText, shortTitle, longText, longTitle;
    private Icon icon, burnInProtectionIcon, smallImage, largeImage;
    private float value, minValue, maxValue;
    private PendingIntent tapAction;

    private ComplicationData(int type) {
        this.type = type;
    }

    public int getType() { return type; }
    public ComplicationText getShortText() { return shortText; }
    public ComplicationText getShortTitle() { return shortTitle; }
    public ComplicationText getLongText() { return longText; }
    public ComplicationText getLongTitle() { return longTitle; }
    public Icon getIcon() { return icon; }
    public Icon getBurnInProtectionIcon() { return burnInProtectionIcon; }
    public Icon getSmallImage() { return smallImage; }
    public PendingIntent getTapAction() { return tapAction; }

    public static final class Builder {
        private final ComplicationData data;

        public Builder(int type) {
            data = new ComplicationData(type);
        }

        public Builder setShortText(ComplicationText text) { data.shortText = text; return this; }
        public Builder setShortTitle(ComplicationText text) { data.shortTitle = text; return this; }
        public Builder setLongText(ComplicationText text) { data.longText = text; return this; }
        public Builder setLongTitle(ComplicationText text) { data.longTitle = text; return this; }
        public Builder setIcon(Icon icon) { data.icon = icon; return this; }
        public Builder setBurnInProtectionIcon(Icon icon) { data.burnInProtectionIcon = icon; return this; }
        public Builder setLargeImage(Icon image) { data.largeImage = image; return this; }
        public Builder setValue(float value) { data.value = value; return this; }
        public Builder setMinValue(float value) { data.minValue = value; return this; }
        public Builder setMaxValue(float value) { data.maxValue = value; return this; }

        /**
         * Returns the builder's single instance without checking it, unlike the library, which
         * throws when a field that the type needs is missing.
         */
        public ComplicationData build() {
            return data;
        }
    }
}
