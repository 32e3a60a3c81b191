/*
 * Logs and cancels one notification by id. The lock comes from source, while the logger and the
 * presenter come from center.
 */
package pellevan.saykit.core

import kotlinx.coroutines.sync.withLock

internal class HideNotificationLambda(
    private val source: NotificationCenter,
    private val center: NotificationCenter,
    private val notificationId: String,
) {
    suspend operator fun invoke() {
        // Cancelled under source's mutex, so no reschedule pass shows notifications meanwhile.
        source.mutex.withLock {
            center.dependencies.logger.log("[NotificationCenter][hide] notificationId = $notificationId")
            center.dependencies.notificationPresenter.cancelNotification(notificationId)
        }
    }
}
