/*
 * Caches one SharedPreferences string in memory; it is loaded at construction and written through
 * on every set.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

import pellevan.shared.util.StringKt;

public final class PreferenceString {
  public final String key;

  public final SharedPreferences preferences;

  public String value;

  public PreferenceString(SharedPreferences preferences, String key) {
    this.preferences = preferences;
    this.key = key;
    // A stored value is read back trimmed, or as null if blank. setValue stores text as given, so
    // setting " a " reads as "a" after the next construction.
    this.value = StringKt.trimOrNullIfBlank(this.preferences.getString(key, null));
  }

  public final void setValue(Object value) {
    String text = (String) value;
    this.value = text;
    SharedPreferences.Editor editor = preferences.edit();
    if (text == null) {
      editor.remove(key);
    }
    else {
      editor.putString(key, text);
    }
    editor.apply();
  }
}
