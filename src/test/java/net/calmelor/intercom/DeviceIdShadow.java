/*
 * Robolectric shadow of Settings.Secure. getString goes through getStringForUser for user 0, which
 * returns the stored value, or a fixed id when ANDROID_ID is asked for and unset.
 */
package net.calmelor.intercom;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Every real device has an ANDROID_ID; Robolectric's has none. This host gives it one.
 */
@Implements(Settings.Secure.class)
public class DeviceIdShadow extends ShadowSettings.ShadowSecure {
    private static final String DEVICE_ID = "0123456789abcdef";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return getStringForUser(resolver, name, 0);
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        String value = ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle);
        // Other names, and an ANDROID_ID that is already stored, pass through unchanged.
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? DEVICE_ID : value;
    }
}
