/*
 * Dependency contract bundling logging, state flow, file locations, time source, coroutine scope,
 * event bus and SharedPreferences access.
 */
package pellevan.saykit.core;

import android.content.SharedPreferences;

import kotlinx.coroutines.CoroutineScope;

public interface ComponentProviderC {
    Logger getLogger();

    StateFlowHolder getStateFlow();

    FileLocations getStorageLocations();

    AppTimeSource getTimeSource();

    CoroutineScope getScope();

    EventSender getEventBus();

    SharedPreferences getSharedPreferences();
}
