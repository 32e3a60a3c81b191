/*
 * Stores analytics event payloads in a local database through eventsDao, converting each payload
 * with serializer on the way in. Calls to addEvent made before init has finished are held in
 * pendingEvents and written once init has run. load reads a batch for the sender, persistEvents
 * removes a sent batch, and flushEvents and clearDatabase empty the table.
 */
package pellevan.saykit.ads

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.withContext

import pellevan.saykit.core.AnalyticsCipher
import pellevan.saykit.feature.analytics.database.EventEntity
import pellevan.saykit.internal.CoroutineContextsImpl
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
    private fun AnalyticsCipher.serialize(payload: String) = cipher(payload)
    private fun SdkLoggerImpl.logError(message: String) = error(message)
    private val CoroutineContextsImpl.ioContext get() = io
    private val CoroutineContextsImpl.defaultContext get() = io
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

        // The flag is set before draining so the replayed addEvent calls write to the database
        // instead of queueing again.
        initialized.set(true)
        // Events queued before initialization are stored now
        pendingEvents.forEach { event -> addEvent(event) }
        pendingEvents.clear()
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
        withContext(coroutineContexts.defaultContext) {
            eventsDao.deleteEventsExceptNewest(0)
        }
}
