package pellevan.saykit.feature.analytics.database

/**
 * One stored event of the EVENTS table: its ciphered body and the time it was stored. An id of 0
 * lets SQLite choose the next one on insert.
 */
class EventEntity(
    val id: Int = 0,
    val body: ByteArray,
    val created: Long,
)
