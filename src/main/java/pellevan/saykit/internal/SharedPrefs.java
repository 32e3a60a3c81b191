/*
 * Process-wide in-memory copy of the shared preferences. The map is filled from getAll when the
 * service locator is initialized, and reads come only from that map. Each put updates the map and then queues the
 * same write to SharedPreferences. The methods synchronize on the instance, so map reads and
 * writes from different threads do not interleave.
 */
package pellevan.saykit.internal;

import android.content.SharedPreferences;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class SharedPrefs {
    public static Map<String, Object> values;

    public static synchronized int getInt(final String key) {
        // The cast expects an Integer, so a key holding a float or string throws
        // ClassCastException. A missing key returns 0.
        final Integer value = (Integer) SharedPrefs.values.get(key);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public static synchronized void setInt(final String key, final int value) {
        SharedPrefs.values.put(key, (value));
        final SharedPreferences.Editor editor = ServiceLocator.INSTANCE.getPreferences().edit();
        editor.putInt(key, value);
        // apply writes in the background, so the map holds the new value before it reaches
        // storage.
        editor.apply();
    }

    public static synchronized void putFloat(final String key, final float value) {
        SharedPrefs.values.put(key, (value));
        final SharedPreferences.Editor editor = ServiceLocator.INSTANCE.getPreferences().edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static synchronized void putString(final String key, final String value) {
        SharedPrefs.values.put(key, value);
        final SharedPreferences.Editor editor = ServiceLocator.INSTANCE.getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    static synchronized void load(final SharedPreferences preferences) {
        values = MapsKt.toMutableMap(preferences.getAll());
    }
}
