/*
 * Gathers what analytics storage code needs: the old and current analytics databases, the
 * analytics storage, logging, crash reporting, coroutine contexts and the Android context.
 */
package pellevan.saykit.core;

import android.content.Context;

import pellevan.saykit.ads.AnalyticsStorage;
import pellevan.saykit.feature.analytics.database.AnalyticsDatabase;
import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase;
import pellevan.saykit.internal.CoroutineContextsImpl;
import pellevan.saykit.internal.CrashlyticsProviderImpl;

public interface AnalyticsDatabaseProvider {
    OldAnalyticsDatabase getOldAnalyticsDatabase();

    AnalyticsStorage getAnalyticsStorage();

    AnalyticsDatabase getAnalyticsDatabase();

    Logger getLogger();

    CrashlyticsProviderImpl getExceptionHandler();

    CoroutineContextsImpl getCoroutineHolder();

    Context getContext();
}
