/*
 * Interface giving access to logging, tracking, settings, connectivity monitoring and a coroutine
 * scope.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ServiceComponent {
    Logger getLogger();

    EventTracker getTracker();

    SettingsStore getSettingsStore();

    CoroutineScope getScope();

    ConnectivityMonitor getConnectivityMonitor();
}
