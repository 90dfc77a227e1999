/*
 * Wraps the app's default SharedPreferences in a lazily created singleton. It stores the
 * calls-enabled default and a flag for whether an intro was shown, and it can wipe the store.
 * setContext must run before any other instance method, because each one reads mSharedPrefs, which
 * is null until then.
 */
package net.calmelor.intercom.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
    private static Preferences instance;
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mSharedPrefsEditor;
    private static final String ENABLE_CALLS_KEY = "ENABLE_CALLS";
    private static final String SIP_ACCOUNT_KEY = "SIP_ACCOUNT_KEY";
    private static final String XIAOMI_INTRO = "XIAOMI_INTRO";
    private static final String TAG = Preferences.class.getSimpleName();

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Preferences instance() {

        if (instance == null) {
            instance = new Preferences();
        }

        return instance;
    }

    public void setContext(Context context) {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes true only when the key is absent, so an existing user choice is never overwritten;
     * after clear() the next call restores the default.
     */
    public void storeDefaultPrefs() {

        // Calls are enabled by default until the user changes the setting
        if (!mSharedPrefs.contains(ENABLE_CALLS_KEY)) {
            mSharedPrefsEditor = mSharedPrefs.edit();
            mSharedPrefsEditor.putBoolean(ENABLE_CALLS_KEY, true);
            mSharedPrefsEditor.apply();
        }
    }


    public boolean isXiaomiIntroShown() {
        // Reads false until xiaomiIntroShowed has been called.
        return mSharedPrefs.getBoolean(XIAOMI_INTRO, false);
    }

    public void xiaomiIntroShowed() {
        mSharedPrefsEditor = mSharedPrefs.edit();
        mSharedPrefsEditor.putBoolean(XIAOMI_INTRO, true).apply();
    }

    public void clear() {
        // Removes every key in the default preferences, including the calls setting and the intro
        // flag. apply() commits asynchronously.
        mSharedPrefs.edit().clear().apply();
    }

}
