/*
 * Interface giving one component the event queue, request store, privacy flow, clock, workers and
 * other shared services.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ServiceLocator2 {
    EventQueue getEventQueue();

    RequestStore getRequestStore();

    PrivacyFlow getPrivacyFlow();

    Clock getClock();

    Workers getWorkers();

    Logger getLogger();

    Settings getSettings();

    CoroutineScope getScope();

    Tracker getTracker();
}
