/*
 * Dependency contract bundling a scheduler, logger, event bus, time source, network info, current
 * duration and time differ.
 */
package pellevan.saykit.core;

import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface ComponentProviderH {
    Scheduler getScheduler();
    Logger getLogger();
    EventSender getEventBus();
    AppTimeSource getTimeSource();
    NetworkInfo getNetwork();
    CurrentDuration getCurrentDuration();
    TimeDiffer getTimeDiffer();
}
