package pellevan.saykit.feature.analytics.database.old

/**
 * The query on the `requests` table; core/OldEventsDaoImpl.java is its generated body.
 */
interface OldEventsDao {
    suspend fun getAllEvents(limit: Int): List<OldEventEntity>
}
