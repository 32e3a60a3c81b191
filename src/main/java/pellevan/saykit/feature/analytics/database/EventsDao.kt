/*
 * Declares the suspend operations on queued analytics events: insert, delete, fetch by id or with
 * a limit, and count. Callers run them from coroutines.
 */
package pellevan.saykit.feature.analytics.database

/**
 * The queries on the EVENTS table; core/AnalyticsEventsDao.java is their generated body.
 */
interface EventsDao {
    suspend fun insertEvent(event: EventEntity)

    suspend fun insertAll(eventList: List<EventEntity>)

    suspend fun deleteEvents(ids: List<EventEntity>): Int

    suspend fun deleteEventsExceptNewest(limit: Int): Int

    suspend fun getEventById(eventId: Int): EventEntity?

    suspend fun getLatestEvents(limit: Int): List<EventEntity>

    /**
     * The excluded ids are EventEntity.id values, so both are Int.
     */
    suspend fun getLatestEventsWithExclusions(limit: Int, excludedEventIds: List<Int>): List<EventEntity>

    /**
     * Returns ids only, not event bodies.
     */
    suspend fun getLatestEventIds(limit: Int): List<Int>

    suspend fun getLatestEventIdsWithExclusions(limit: Int, excludedEventIds: List<Int>): List<Int>

    suspend fun getEventsCount(): Int
}
