/*
 * Declares suspend operations that store, read, reschedule and remove scheduled notifications,
 * each keyed by a string id.
 */
package pellevan.saykit.feature.notification.db

import pellevan.saykit.feature.notification.model.Notification

/**
 * The notifications table; NotificationDaoImpl runs the queries.
 */
interface NotificationDao {
    suspend fun insert(notification: Notification)

    suspend fun update(notification: Notification)

    suspend fun update(notifications: Collection<Notification>)

    /**
     * Writes the same lastTriggerTime and nextTriggerTime to every listed id. A null
     * nextTriggerTime stores null, which is the state a notification has before its next time is
     * computed.
     */
    suspend fun updateTriggerTime(ids: Collection<String>, lastTriggerTime: Long, nextTriggerTime: Long?)

    suspend fun query(id: String): Notification?

    suspend fun delete(id: String): Int

    suspend fun delete(ids: Collection<String>): Int

    suspend fun deleteAll(): Int

    suspend fun queryAll(): List<Notification>

    suspend fun getFirstId(): String

    /**
     * Both bounds are epoch milliseconds, the unit of Notification's times.
     */
    suspend fun queryWithNextTriggerTime(from: Long, to: Long): List<Notification>

    suspend fun queryWithNextTriggerTime(now: Long): List<Notification>
}
