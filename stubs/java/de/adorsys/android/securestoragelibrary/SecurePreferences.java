// Replacement for adorsys Secure Storage (de.adorsys.android.securestoragelibrary): a working replacement that keeps string values in a private SharedPreferences file (Context.MODE_PRIVATE), without the library's AndroidKeyStore encryption.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {

    private static final String PREFERENCES_NAME = "secure_preferences";

    private SecurePreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Stores value under key; a null value removes the key. Written synchronously. */
    public static void setValue(Context context, String key, String value) {
        if (value == null) {
            removeValue(context, key);
            return;
        }
        preferences(context).edit().putString(key, value).commit();
    }

    /** The value stored under key, or defValue when there is none. */
    public static String getStringValue(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void removeValue(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }

    /** Removes every value stored through this class. */
    public static void clearAllValues(Context context) {
        preferences(context).edit().clear().commit();
    }
}
