/*
 * The scheduled notifications as NotificationCenter reads and writes them.
 */
package pellevan.saykit.core

import pellevan.saykit.feature.notification.model.Notification
import pellevan.saykit.internal.ServiceLocator

/**
 * Keeps no state of its own; each call looks up notificationDao on the locator again and returns
 * whatever the DAO returns.
 */
class NotificationStore(val dependencies: ServiceLocator) {
    suspend fun loadNotifications(): List<Notification> = dependencies.notificationDao.queryAll()

    /**
     * Takes ids rather than Notification objects, so callers pass only the keys of the rows to
     * drop.
     */
    suspend fun removeNotifications(ids: List<String>) = dependencies.notificationDao.delete(ids)

    suspend fun updateNotifications(notifications: List<Notification>) = dependencies.notificationDao.update(notifications)
}
