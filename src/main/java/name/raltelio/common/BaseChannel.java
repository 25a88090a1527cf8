/*
 * Base for channels that build and start an Intent, report failures, and keep Serializable objects
 * encrypted in the app's files directory. sealAndSave writes an AES-sealed object to a file named
 * by a tag and puts the plain object in a shared static map. loadSealed answers from that map
 * first and reads and decrypts the file only on a miss. Both take their cipher key from a string
 * kept in the app's preferences, created on first use, so files stay readable only while that
 * stored key is unchanged. Subclasses supply createIntent and handleFailure, which launchIntent
 * and ActivityFinisher call.
 */
package name.raltelio.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseChannel {
    public static boolean verbose;
    /**
     * Tag for the log lines written by loadSealed.
     */
    protected static String logTag;
    /**
     * Fallback returned by parseTrailingInt when the trailing part is not an integer.
     */
    public static int defaultRequestCode = 12;
    public boolean active = false;
    /**
     * Tag-to-object cache shared by sealAndSave and loadSealed, guarded by synchronizing on the
     * map itself; deleteFile does not remove entries, so a cached object outlives its file.
     */
    private static final Map<String, Object> sealedCache;

    public interface ChannelListener {
        boolean isReady();

        void onEvent(String text, int value);

        void onToggle(boolean enabled);
    }

    public interface CodeCallback {
        void onCode(String text, int value);
    }

    /**
     * ActivityFinisher below acts only when result is false.
     */
    public interface FinishCallback {
        void onFinished(boolean result, String message);
    }

    /**
     * Builds the Intent that launchIntent starts; exceptions thrown here are caught there.
     */
    public abstract Intent createIntent(String textMessage, String... itemNames);

    /**
     * Called by ActivityFinisher with the still-live activity just before it is finished.
     */
    public abstract void handleFailure(Context context, String message);

    static {
        boolean debuggable = BaseApplication.debuggable;
        sealedCache = new HashMap();
    }

    /**
     * Returns the integer after the last underscore: "buy_7" gives 7, "42" with no underscore is
     * parsed whole, and "buy_x" gives defaultRequestCode; a null argument throws, since split runs
     * outside the try.
     */
    public static int parseTrailingInt(String fromStr) {
        String[] parts = fromStr.split("_");
        try {
            return Integer.parseInt(parts[parts.length - 1]);
        } catch (Exception e) {
            return defaultRequestCode;
        }
    }

    /**
     * The constructor sizes the list to the array and copies every element in order.
     */
    public static class ItemList extends ArrayList<String> {
        public String itemType;

        public ItemList(String itemType, String[] itemArray) {
            super(itemArray.length);
            this.itemType = itemType;
            addAll(Arrays.asList(itemArray));
        }
    }

    /**
     * Builds an AES/ECB cipher in the given mode (1 encrypts, 2 decrypts, per the Cipher
     * constants) from the string under "request_code", generating and saving one on first use.
     */
    private static Cipher createCipher(Context context, int mode) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        SharedPreferences prefs = context.getSharedPreferences(BaseApplication.getPreferencesName(context), 0);
        String key;
        if (prefs.contains("request_code")) {
            key = prefs.getString("request_code", "request_code");
        } else {
            // 78 random bits need at most 16 base-32 digits, but leading zero bits can give fewer,
            // which the loop below handles.
            key = new BigInteger(78, new SecureRandom()).toString(32);
            prefs.edit().putString("request_code", key).apply();
        }
        // pad short keys up to the 16 bytes AES needs
        while (key.length() < 16) {
            // Each step appends the current length in hex, one digit while it is below 16: a
            // 14-character key gains "e", then "f", ending at 16; the result is saved so later
            // calls get the same key.
            key = key + String.format("%x", Integer.valueOf(key.length()));
            prefs.edit().putString("request_code", key).apply();
        }
        // The key holds only ASCII digits and letters, so its byte count equals its length, 16
        // here.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, keySpec);
        return cipher;
    }

    private static String filePath(Context context, String tag) {
        return context.getFilesDir().getAbsolutePath() + "/" + tag;
    }

    public static void deleteFile(Context context, String tag) {
        FileOperations.delete(filePath(context, tag));
    }

    /**
     * Encrypts with a fresh cipher, then caches the same object reference; any exception, such as
     * a non-serializable obj, is swallowed, and the cache is updated only after the write
     * succeeds.
     */
    public static void sealAndSave(Context context, String tag, Serializable obj) {
        try {
            try (FileOutputStream outputStream = new FileOutputStream(filePath(context, tag));
                 ObjectOutputStream oos = new ObjectOutputStream(outputStream)) {
                oos.writeObject(new SealedObject(obj, createCipher(context, 1)));
            }
            Map<String, Object> map = sealedCache;
            synchronized (map) {
                map.put(tag, obj);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a cached object first; otherwise reads and decrypts the file and caches the result.
     * A missing file is logged at info level, any other failure such as a changed key as an error,
     * and both return null.
     */
    public static Object loadSealed(Context context, String tag) {
        try {
            Map<String, Object> map = sealedCache;
            synchronized (map) {
                if (map.containsKey(tag)) {
                    Object obj = map.get(tag);
                    return obj;
                }
            }
            SealedObject ciphertext;
            try (FileInputStream inputStream = new FileInputStream(filePath(context, tag));
                 ObjectInputStream ois = new ObjectInputStream(inputStream)) {
                ciphertext = (SealedObject) ois.readObject();
            }
            Object unsealed = ciphertext.getObject(createCipher(context, 2));
            Map<String, Object> cache = sealedCache;
            synchronized (cache) {
                cache.put(tag, unsealed);
            }
            return unsealed;
        } catch (FileNotFoundException e) {
            Log.i(logTag, "FileNotFound in unseal: " + tag);
            return null;
        } catch (Exception ex) {
            Log.e(logTag, "Error from unseal: ", ex);
            return null;
        }
    }

    /**
     * Inner class, so it calls back into its owning channel; the activity is held weakly so this
     * callback does not keep it alive.
     */
    public class ActivityFinisher implements FinishCallback {
        private WeakReference<Activity> activityRef;

        public ActivityFinisher(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFinished(boolean result, String message) {
            // A true result does nothing; a gone activity is skipped silently.
            if (!result) {
                Activity activity = this.activityRef.get();
                if (activity != null) {
                    BaseChannel.this.handleFailure(activity, message);
                    activity.finish();
                }
            }
        }
    }

    /**
     * Any exception from building or starting the intent shows a short toast instead of
     * propagating.
     */
    public void launchIntent(Context context, String textMessage, String... itemNames) {
        try {
            Intent intent = createIntent(textMessage, itemNames);
            // The extra flag is added only on API 21 and later; older devices start the intent
            // without it.
            if (Build.VERSION.SDK_INT >= 21) {
                intent.addFlags(524288);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            BaseApplication.makeToastFromResource(context, StringIds.launchError, 0).show();
        }
    }

    @Override
    public String toString() {
        // Name comes from resources through the application instance, which must be set before
        // this is called.
        return BaseApplication.instance.getString(StringIds.channelName);
    }

    /**
     * No-op hook that subclasses may override.
     */
    public void onStart() {
    }

    /** What a purchase screen hears from the billing client. */
    public interface PurchaseListener {
        void queryItems(boolean reload);

        void onPurchaseCompleted(String sku, int returnCode);

        void onPurchaseStatus(String sku, int code);

        boolean isPurchasePending();
    }

    /** Keeps a time stamp under the key in the app's preferences. */
    public static void savePref(Context context, String key, long value) {
        // apply writes the preference asynchronously and does not report failure.
        BaseApplication.getPreferences(context).edit().putLong(key, value).apply();
    }

    /** The part of a purchase record's key that names the app version that made it. */
    public static String hashSuffix(String sku) {
        // Ignores sku; the suffix depends only on versionCode, so version 42 gives "_42".
        return "_" + BaseApplication.versionCode;
    }
}
