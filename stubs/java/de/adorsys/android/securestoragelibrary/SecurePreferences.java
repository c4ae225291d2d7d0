/*
 * Stand-in for de.adorsys.android.securestoragelibrary.SecurePreferences (adorsys secure storage
 * library), which no registry serves. It keeps the values in a static in-memory map for the life
 * of the process. It does not encrypt anything, does not use the Android KeyStore and does not
 * persist values across process restarts. Only the members the app calls are present.
 */
package de.adorsys.android.securestoragelibrary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecurePreferences {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private SecurePreferences() {
    }

    /**
     * Stores a string value. A null value removes the key, so later reads return the default.
     */
    public static void setValue(String key, String value) {
        put(key, value);
    }

    public static void setValue(String key, long value) {
        put(key, value);
    }

    public static void setValue(String key, int value) {
        put(key, value);
    }

    /**
     * Returns the stored string, or defaultValue when the key is absent or holds a number.
     */
    public static String getStringValue(String key, String defaultValue) {
        Object value = VALUES.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }

    /**
     * Returns the stored number as a long (an int stored with setValue is widened), or
     * defaultValue when the key is absent or holds a string.
     */
    public static long getLongValue(String key, long defaultValue) {
        Object value = VALUES.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return defaultValue;
    }

    private static void put(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }
}
