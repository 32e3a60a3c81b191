package pellevan.saykit.feature.analytics.database.old

/**
 * One queued request of the older database's `requests` table: its order and its body.
 */
class OldEventEntity(
    val ordering: Int?,
    val body: ByteArray?,
)
