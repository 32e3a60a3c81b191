/*
 * Keeps a Kotlin Duration cached in memory and mirrored in SharedPreferences as whole milliseconds
 * under one key.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class DurationPreference {
   public final SharedPreferences preferences;
   public final String key;
   /**
    * Holds Duration's inline long form, not milliseconds, so read it as a Duration.
    */
   public long value;

   public DurationPreference(SharedPreferences preferences, String key) {
      this.preferences = preferences;
      this.key = key;
      // A missing key reads as 0, which gives a zero duration.
      long storedMillis = preferences.getLong(key, 0L);
      Duration.Companion companion = Duration.Companion;
      this.value = DurationKt.toDuration(storedMillis, DurationUnit.MILLISECONDS);
   }

   public final void setValue(Object newValue) {
      long rawValue = this.value = ((Duration) newValue).unbox_impl();
      SharedPreferences.Editor editor = this.preferences.edit();
      // Truncated to whole milliseconds: 2.5 seconds is stored as 2500, but 1.7 milliseconds is
      // stored as 1.
      editor.putLong(this.key, Duration.getInWholeMilliseconds_impl(rawValue));
      editor.apply();
   }
}
