/*
 * Stores analytics event payloads in a local database through eventsDao, converting each payload
 * with serializer on the way in and deserializing stored rows on the way out. Calls to addEvent
 * made before init has finished are held in pendingEvents and written once init has run the
 * migration and prepared the tables. syncEvents reads a batch into a set the caller owns,
 * removeEvents deletes stored rows by matching their serialized form, and clearDatabase empties
 * the table. For the sender, load reads a batch as rows, persistEvents removes a sent batch, and
 * flushEvents empties the table.
 */
package pellevan.saykit.ads

import androidx.sqlite.db.SimpleSQLiteQuery

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.withContext

import pellevan.saykit.core.AnalyticsCipher
import pellevan.saykit.feature.analytics.database.EventEntity
import pellevan.saykit.feature.analytics.database.EventsDao
import pellevan.saykit.internal.CoroutineContextsImpl
import pellevan.saykit.internal.CrashlyticsProviderImpl
import pellevan.saykit.internal.SdkLoggerImpl
import pellevan.saykit.internal.ServiceLocator

internal class AnalyticsStorage(
    val dependencies: ServiceLocator
) {
    private val logger get() = dependencies.logger
    private val database get() = dependencies.analyticsDatabase
    private val serializer get() = dependencies.analyticsCipher
    private val currentDuration get() = dependencies.currentDuration
    private val coroutineContexts get() = dependencies.coroutineContexts
    private val databaseMigrator get() = dependencies.analyticsDatabaseMigrator
    private val crashReporterHolder get() = dependencies.crashlytics
    private fun AnalyticsCipher.serialize(payload: String) = cipher(payload)
    private fun AnalyticsCipher.deserialize(body: ByteArray) = decipher(body)
    private val EventEntity.data get() = body
    private suspend fun EventsDao.getAllEvents(limit: Int) = getLatestEvents(limit)
    private fun EventsDao.deleteEvents(bodies: List<ByteArray>) =
        bodies.forEach { database.execSQL("DELETE FROM EVENTS WHERE body = ?", it) }
    private fun SdkLoggerImpl.logError(message: String) = error(message)
    private fun SdkLoggerImpl.log(message: String, cause: Throwable) = exception(message, cause)
    private fun CrashlyticsProviderImpl.report(message: String, cause: Throwable) {
        crashlytics.log(message)
        crashlytics.recordException(cause)
    }
    private val CoroutineContextsImpl.ioContext get() = io
    /**
     * Set only at the end of init; while false, addEvent queues payloads instead of writing them,
     * and once true a repeated init returns early.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Holds payloads until init completes; a concurrent queue so addEvent can add from any
     * coroutine.
     */
    private val pendingEvents = ConcurrentLinkedQueue<String>()
    private val eventsDao = database.eventsDao()

    suspend fun init() {
        logger.log("[AnalyticsStorage][init]")

        if (initialized.get()) {
            return
        }

        databaseMigrator.migrateIfNeeded()

        // Runs after migrateIfNeeded, so table preparation works on whatever schema the migration
        // leaves.
        withContext(coroutineContexts.ioContext) {
            database.prepareDatabase(
                isTable = { tableName ->
                    val queryObject = SimpleSQLiteQuery(
                        "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                        arrayOf(tableName)
                    )
                    database.isTable(queryObject)
                },
                execSQL = { query ->
                    database.execSQL(query)
                }
            )
        }

        // The flag is set before draining so the replayed addEvent calls write to the database
        // instead of queueing again.
        initialized.set(true)
        // Events queued before initialization are stored now, each taken off the queue as it goes,
        // so one queued meanwhile is stored too
        generateSequence { pendingEvents.poll() }.forEach { event -> addEvent(event) }
    }

    suspend fun addEvent(payload: String) {
        logger.log("[AnalyticsStorage][addEvent] payload=$payload]")

        if (!initialized.get()) {
            pendingEvents.add(payload)
            return
        }

        // serialize may return null, which is logged and dropped; the stored timestamp is
        // currentDuration in whole milliseconds.
        val entity = serializer.serialize(payload)?.let { raw ->
            EventEntity(body = raw, created = currentDuration.value.inWholeMilliseconds)
        }

        if (entity == null) {
            logger.logError("[AnalyticsStorage][addEvent] Can't create entity for event=$payload")
            return
        }

        withContext(coroutineContexts.ioContext) {
            eventsDao.insertEvent(entity)
        }
    }

    /**
     * Adds up to count stored events to the caller's set and returns that same set; rows that fail
     * to deserialize are skipped, and the LinkedHashSet keeps read order while collapsing
     * duplicate payloads.
     */
    suspend fun syncEvents(count: Int, events: LinkedHashSet<String>) =
        withContext(coroutineContexts.ioContext) {
            eventsDao.getAllEvents(count)
                .mapNotNullTo(events) { source ->
                    serializer.deserialize(source.data)
                }
        }

    suspend fun removeEvents(events: List<String>): Boolean {
        if (events.isEmpty()) {
            logger.log("[AnalyticsStorage][removeEvents] No events to remove")
            return false
        }

        return try {
            withContext(coroutineContexts.ioContext) {
                // Rows are matched by their serialized form, so this must produce the same value
                // addEvent stored; distinct turns ["a","a","b"] into two keys.
                val serialized = events.mapNotNull { serializer.serialize(it) }.distinct()
                if (serialized.isEmpty()) return@withContext false

                eventsDao.deleteEvents(serialized)
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.log("[AnalyticsStorage][removeEvents] Can't remove events", e)
            crashReporterHolder.report("[AnalyticsStorage][removeEvents] Can't remove events", e)
            false
        }
    }

    /**
     * Up to count stored events, newest first, leaving out the ids the caller still holds.
     */
    suspend fun load(count: Int, excludedIds: Set<Int>): List<EventEntity> =
        eventsDao.getLatestEventsWithExclusions(count, excludedIds.toList())

    /**
     * Removes a sent batch, and tells whether every row of it went.
     */
    suspend fun persistEvents(events: List<EventEntity>): Boolean =
        try {
            eventsDao.deleteEvents(events) == events.size
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.exception("[AnalyticsStorage][persistEvents] Can't remove events", e)
            false
        }

    /**
     * Empties the table and returns how many events it held.
     */
    suspend fun flushEvents(): Int {
        val count = eventsDao.getEventsCount()
        clearDatabase()
        return count
    }

    suspend fun clearDatabase() =
        withContext(coroutineContexts.ioContext) {
            eventsDao.deleteEventsExceptNewest(0)
        }
}
