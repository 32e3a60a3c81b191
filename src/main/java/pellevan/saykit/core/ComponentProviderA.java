/*
 * Dependency contract bundling config, logging, repository, timer, event bus, clock and coroutine
 * scope.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ComponentProviderA {
    SdkConfig getConfig();

    Logger getLogger();

    ProviderMarker getRepository();

    AppTimer getTimer();

    EventSender getEventBus();

    AppClock getClock();

    CoroutineScope getScope();
}
