/*
 * Interface giving access to event storage and sending, logging, tracking, crash reporting,
 * network status and a current-duration source.
 */
package pellevan.saykit.core;

import pellevan.shared.platform.CurrentDuration;

public interface PlatformComponent {
    EventStorage getEventStorage();

    EventSender getEventSender();

    Logger getLogger();

    EventTracker getTracker();

    CrashReporter getCrashReporter();

    NetworkStatus getNetworkStatus();

    CurrentDuration getCurrentDuration();
}
