/*
 * Persists SayKit's last session, last app session and last time, plus a JSON list of app start
 * times, in SharedPreferences. The three last-* fields are read once when the object is built, so
 * later saves through saveLastSession or saveLastTime change storage but not these fields.
 * saveNewAppStart appends to the start list and clearAppStarts removes it, while the getters only
 * forward to the service locator. saveStartTime keeps when this app session started.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import kotlin.collections.CollectionsKt;

import pellevan.saykit.internal.CrashlyticsProviderImpl;
import pellevan.saykit.internal.JsonSerializer;
import pellevan.saykit.internal.SdkLoggerImpl;
import pellevan.saykit.internal.ServiceLocator;
import pellevan.shared.util.StringKt;

public final class LastDataStorage {
   public final ServiceLocator dependencies;
   public final String lastSession;
   public final String lastAppSession;
   public final String lastTime;

   /**
    * Every read goes through readString, so a missing key, or a value that trimOrNullIfBlank turns
    * into null, leaves the field null.
    */
   public LastDataStorage(ServiceLocator dependencies) {
      this.dependencies = dependencies;
      this.lastSession = readString(dependencies.getPreferences(), "SAYKIT_LAST_SESSION");
      this.lastAppSession = readString(dependencies.getPreferences(), "SAYKIT_LAST_APP_SESSION");
      this.lastTime = readString(dependencies.getPreferences(), "SAYKIT_LAST_TIME");
   }

   public final SdkLoggerImpl getLogger() {
      return this.dependencies.getLogger();
   }

   public final CrashlyticsProviderImpl getCrashReporter() {
      return this.dependencies.getCrashlytics();
   }

   public final SharedPreferences getPreferences() {
      return this.dependencies.getPreferences();
   }

   public static String readString(SharedPreferences sharedPreferences, String key) {
      String value = sharedPreferences.getString(key, null);
      if (value == null) {
         return null;
      }
      return StringKt.trimOrNullIfBlank(value);
   }

   public final void saveNewAppStart(long instanceStartTime) {
      // Any failure, including one during the write, is logged and sent to Crashlytics rather than
      // thrown to the caller.
      try {
         String jsonStarts = readString(this.dependencies.getPreferences(), "SAYKIT_APP_STARTS_TIME");
         List storedStarts;
         if (jsonStarts != null) {
            try {
               // A value that fails to parse is logged and treated as an empty list, so the
               // corrupt entry is overwritten by a one-element list below.
               storedStarts = this.dependencies.getGson().fromJson(jsonStarts, new TypeToken<List<Long>>() {}.getType());
            } catch (Exception e) {
               this.getLogger()
                  .exception("[LastDataStorage][saveNewAppStart] Error parsing app start times JSON, resetting.", e);
               storedStarts = CollectionsKt.emptyList();
            }
         } else {
            storedStarts = CollectionsKt.emptyList();
         }

         // The list is copied into a new ArrayList because emptyList is read-only; with two stored
         // starts, the saved list holds three, with the new time last.
         ArrayList currentStarts = new ArrayList<>(storedStarts);
         currentStarts.add(Long.valueOf(instanceStartTime));
         SharedPreferences.Editor editor = this.dependencies.getPreferences().edit();
         editor.putString("SAYKIT_APP_STARTS_TIME", JsonSerializer.INSTANCE.toJson(currentStarts, new TypeToken<List<Long>>() {}.getType()));
         // apply updates the in-memory preferences at once and writes to disk in the background.
         editor.apply();
      } catch (Throwable e) {
         this.getLogger().exception("[LastDataStorage][saveNewAppStart]", e);
         this.getCrashReporter().crashlytics.recordException(e);
      }
   }

   public final void saveLastSession(String session) {
      SharedPreferences.Editor editor = this.dependencies.getPreferences().edit();
      editor.putString("SAYKIT_LAST_SESSION", session);
      editor.apply();
   }

   public final void saveStartTime(String time) {
      SharedPreferences.Editor editor = this.dependencies.getPreferences().edit();
      editor.putString("SAYKIT_LAST_APP_SESSION", time);
      editor.apply();
   }

   public final void clearAppStarts() {
      SharedPreferences.Editor editor = this.dependencies.getPreferences().edit();
      // With the key gone, the next saveNewAppStart starts again from an empty list.
      editor.remove("SAYKIT_APP_STARTS_TIME");
      editor.apply();
   }

   public final void saveLastTime(String time) {
      SharedPreferences.Editor editor = this.dependencies.getPreferences().edit();
      editor.putString("SAYKIT_LAST_TIME", time);
      editor.apply();
   }
}
