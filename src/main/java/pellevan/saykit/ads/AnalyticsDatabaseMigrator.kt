/*
 * Moves stored analytics events from an older database file into the current analyticsDatabase,
 * then deletes the old file. It runs only when that file exists and does all database work on the
 * DB dispatcher. Any failure other than cancellation goes to errorHandler instead of being thrown.
 */
package pellevan.saykit.ads

import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import pellevan.saykit.core.AnalyticsDatabaseProvider
import pellevan.saykit.core.Logger
import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase
import pellevan.saykit.internal.CoroutineContextsImpl
import pellevan.saykit.internal.CrashlyticsProviderImpl

internal class AnalyticsDatabaseMigrator(
    deps: AnalyticsDatabaseProvider,
) : AnalyticsDatabaseProvider by deps {
    private val databaseNameProvider get() = OldAnalyticsDatabase
    private val coroutineContexts get() = coroutineHolder
    private val errorHandler get() = exceptionHandler
    private val CoroutineContextsImpl.DB get() = io
    private fun Logger.failure(message: String, cause: Throwable) = exception(message, cause)
    private fun CrashlyticsProviderImpl.handleException(cause: Throwable) = crashlytics.recordException(cause)

    suspend fun migrateIfNeeded() {
        logger.debug("[AnalyticsDatabaseMigrator][migrateIfNeeded]")
        val dbName = "${databaseNameProvider.databaseName}.db"
        if (!context.getDatabasePath(dbName).exists()) return

        try {
            withContext(coroutineContexts.DB) {
                val listCount = oldAnalyticsDatabase.eventDbQueries.selectAllCount().executeAsOne()
                if (listCount == 0L) {
                    logger.debug("[AnalyticsDatabaseMigrator] Databases is empty")
                } else {
                    logger.debug("[AnalyticsDatabaseMigrator] Migrate $listCount events: $dbName")
                    val batchSize = 100
                    var totalFetched = 0L
                    // Copies by offset in pages of 100, one transaction per page. For example, 250
                    // events read offsets 0, 100 and 200, then stop when totalFetched reaches 300.
                    while (totalFetched < listCount) {
                        analyticsDatabase.transaction {
                            oldAnalyticsDatabase.eventDbQueries
                                .selectWithOffset(batchSize.toLong(), totalFetched)
                                .executeAsList()
                                .forEach {
                                    analyticsDatabase.eventDbQueries.insert(
                                        timestamp = it.timestamp,
                                        value = it.value,
                                    )
                                }
                        }
                        totalFetched += batchSize
                    }
                    oldAnalyticsDatabase.eventDbQueries.deleteAll()
                    analyticsDatabase
                        .eventDbQueries
                        .selectAllCount()
                        .executeAsOne()
                        .let { newCount ->
                            logger.debug("[AnalyticsDatabaseMigrator] New count: $newCount")
                        }
                }
                // Also reached for an empty database, so the old file is removed whenever the work
                // completes without an exception.
                oldAnalyticsDatabase.close()
                SQLiteDatabase.deleteDatabase(context.getDatabasePath(dbName))
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            logger.failure("[AnalyticsDatabaseMigrator][migrateIfNeeded]", cause)
            errorHandler.handleException(cause)
        }
    }
}
