/*
 * Dependency contract for analytics-style work: event bus, task and job stores, coroutine scope
 * and workers, config, cache, time source, current duration, analytics database, logger and time
 * differ.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.saykit.feature.analytics.database.AnalyticsDatabase;
import pellevan.shared.common.TimeDiffer;
import pellevan.shared.platform.CurrentDuration;

public interface ComponentProviderD {
    EventSender getEventBus();

    TaskStore getTasks();

    CoroutineScope getScope();

    JobStore getJobs();

    SdkConfig getConfig();

    Marker2 getCache();

    AppTimeSource getTimeSource();

    CurrentDuration getCurrentDuration();

    AnalyticsDatabase getDatabase();

    Logger getLogger();

    WorkerPool getWorkers();

    TimeDiffer getTimeDiffer();
}
