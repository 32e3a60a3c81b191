/*
 * Interface bundling the Android context with the shared services and coroutine scope a component
 * needs.
 */
package pellevan.saykit.core;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

public interface AppServices3 {
   Context getContext();

   Logger getLogger();

   Settings getSettings();

   CoroutineScope getScope();

   AppLifecycle getLifecycle();
}
