/*
 * Process-wide in-memory copy of the shared preferences. The map is filled once from getAll when
 * the class loads, and reads come only from that map. Each put updates the map and then queues the
 * same write to SharedPreferences. The methods synchronize on the instance, so map reads and
 * writes from different threads through INSTANCE do not interleave.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class PreferencesCache {
    public static final PreferencesCache INSTANCE = new PreferencesCache();
    public static final Map<String, Object> values;

    public synchronized int getInt(final String key) {
        // The cast expects an Integer, so a key holding a float or string throws
        // ClassCastException. A missing key returns 0.
        final Integer value = (Integer) PreferencesCache.values.get(key);
        if (value != null) {
            return value;
        }
        return 0;
    }

    public synchronized void putInt(final String key, final int value) {
        PreferencesCache.values.put(key, (value));
        final SharedPreferences.Editor editor = ((SharedPreferences) LazyServices.preferences.getValue()).edit();
        editor.putInt(key, value);
        // apply writes in the background, so the map holds the new value before it reaches
        // storage.
        editor.apply();
    }

    public synchronized void putFloat(final String key, final float value) {
        PreferencesCache.values.put(key, (value));
        final SharedPreferences.Editor editor = ((SharedPreferences) LazyServices.preferences.getValue()).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public synchronized void putString(final String key, final String value) {
        PreferencesCache.values.put(key, value);
        final SharedPreferences.Editor editor = ((SharedPreferences) LazyServices.preferences.getValue()).edit();
        editor.putString(key, value);
        editor.apply();
    }

    static {
        values = MapsKt.toMutableMap(((SharedPreferences) LazyServices.preferences.getValue()).getAll());
    }
}
