/*
 * Picks a clipboard wrapper by SDK level. getInstance returns one backed by
 * android.content.ClipboardManager when BaseApplication.sdkVersion is 11 or higher, and otherwise
 * one backed by the older android.text.ClipboardManager. Each subclass looks up the clipboard
 * system service once, in its constructor, and passes getText and setText straight through to it.
 */
package name.raltelio.common;

import android.content.Context;
import android.text.ClipboardManager;

/**
 * Access clipboard in versioned way.
 *
 */
abstract public class VersionedClipboardManager {

    public static VersionedClipboardManager getInstance(Context context) {
        // The level is checked at run time, so the Honeycomb subclass is only constructed when
        // sdkVersion is at least 11.
        return (BaseApplication.sdkVersion >= 11) ?
                new HoneycombClipboardManager(context) : new CupcakeClipboardManager(context);
    }

    abstract public CharSequence getText();
    abstract public void setText(CharSequence text);

    @SuppressWarnings("deprecation")
    private static class CupcakeClipboardManager extends VersionedClipboardManager {
        private ClipboardManager myClipMgr;

        private CupcakeClipboardManager(Context context) {
            myClipMgr = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        @Override
        public CharSequence getText() {
            return myClipMgr.getText();
        }

        @Override
        public void setText(CharSequence text) {
            myClipMgr.setText(text);
        }
    }

    /**
     * Clipboard access through android.content.ClipboardManager
     */
    private static class HoneycombClipboardManager extends VersionedClipboardManager {
        private android.content.ClipboardManager myClipMgr;

        /**
         * The service object is cast to the content-package type here, while the older subclass
         * casts it to the text-package type.
         */
        private HoneycombClipboardManager(Context context) {
            myClipMgr = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        @Override
        public CharSequence getText() {
            return myClipMgr.getText();
        }

        @Override
        public void setText(CharSequence text) {
            myClipMgr.setText(text);
        }
    }

}
