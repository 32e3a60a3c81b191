/*
 * Keeps one int SharedPreferences value in memory and writes each change back under the same key.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

public final class IntPreference {
    public final SharedPreferences preferences;
    public final String key;
    public int value;

    public IntPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
        // A missing key yields 0.
        this.value = preferences.getInt(key, 0);
    }

    public final void setValue(Object obj) {
        // Any Number is accepted and narrowed with intValue; a null argument throws
        // NullPointerException.
        int i = ((Number) obj).intValue();
        this.value = i;
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putInt(this.key, i);
        edit.apply();
    }
}
