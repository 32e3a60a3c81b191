package pellevan.saykit.core;

import android.content.Context;

import pellevan.saykit.feature.analytics.database.AnalyticsDatabase;
import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase;

/**
 * Gives access to both the old and the current analytics databases, plus storage, logging,
 * coroutines, exception handling and the context.
 */
public interface AnalyticsDatabaseProvider {
    OldAnalyticsDatabase getOldAnalyticsDatabase();

    AnalyticsStorage getAnalyticsStorage();

    AnalyticsDatabase getAnalyticsDatabase();

    Logger getLogger();

    ExceptionHandler getExceptionHandler();

    CoroutineHolder getCoroutineHolder();

    Context getContext();
}
