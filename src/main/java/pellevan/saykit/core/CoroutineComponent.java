/*
 * Interface that supplies a logger, dispatchers, a coroutine scope and a connectivity monitor.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface CoroutineComponent {
    Logger getLogger();

    DispatcherProvider getDispatchers();

    CoroutineScope getScope();

    ConnectivityMonitor getConnectivityMonitor();
}
