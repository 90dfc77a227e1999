package net.calmelor.intercom;

import android.content.Context;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * Stores strings of any length in SecurePreferences, whose encryption limits how long one value
 * may be. A long value is split into chunks stored as key_0, key_1, ..., with the chunk count
 * under key_count. SecurePreferences.clearAllValues removes them along with everything else.
 */
public class SecurePreferencesHelper {

    private static final int CHUNK_SIZE = 200;
    private static final String COUNT_SUFFIX = "_count";

    private SecurePreferencesHelper() {
    }

    /**
     * The string stored under key, or "" when nothing is stored or a chunk is missing.
     */
    public static String getLongStringValue(Context context, String key) {
        int count = getChunkCount(context, key);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String chunk = SecurePreferences.getStringValue(context, chunkKey(key, i), null);
            if (chunk == null) {
                return "";
            }
            value.append(chunk);
        }
        return value.toString();
    }

    /**
     * Replaces the string stored under key. A null or empty value leaves nothing stored, so a
     * later read gives "".
     */
    public static void setLongStringValue(Context context, String key, String value) {
        removeLongStringValue(context, key);
        if (value == null || value.isEmpty()) {
            return;
        }
        int count = 0;
        for (int start = 0; start < value.length(); start += CHUNK_SIZE) {
            int end = Math.min(start + CHUNK_SIZE, value.length());
            SecurePreferences.setValue(context, chunkKey(key, count), value.substring(start, end));
            count++;
        }
        // The count is written last, so an interrupted write reads back as "" rather than as a
        // cut value.
        SecurePreferences.setValue(context, key + COUNT_SUFFIX, String.valueOf(count));
    }

    private static void removeLongStringValue(Context context, String key) {
        int count = getChunkCount(context, key);
        SecurePreferences.removeValue(context, key + COUNT_SUFFIX);
        for (int i = 0; i < count; i++) {
            SecurePreferences.removeValue(context, chunkKey(key, i));
        }
    }

    private static int getChunkCount(Context context, String key) {
        String count = SecurePreferences.getStringValue(context, key + COUNT_SUFFIX, null);
        if (count == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(count));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String chunkKey(String key, int index) {
        return key + "_" + index;
    }
}
