/*
 * Keeps a Kotlin Duration cached in memory and mirrored in SharedPreferences as whole milliseconds
 * under one key.
 */
package pellevan.saykit.core

import android.content.SharedPreferences

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DurationPreference(
   val preferences: SharedPreferences,
   val key: String,
) {
   // A missing key reads as 0, which gives a zero duration.
   var value: Duration = preferences.getLong(key, 0L).toDuration(DurationUnit.MILLISECONDS)
      private set

   fun setValue(newValue: Any?) {
      value = newValue as Duration
      val editor = this.preferences.edit()
      // Truncated to whole milliseconds: 2.5 seconds is stored as 2500, but 1.7 milliseconds is
      // stored as 1.
      editor.putLong(this.key, value.inWholeMilliseconds)
      editor.apply()
   }
}
