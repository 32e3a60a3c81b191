package pellevan.saykit.core

import kotlinx.coroutines.sync.withLock

class HideNotificationLambda(
    private val source: NotificationCenter,
    private val center: NotificationCenter,
    private val notificationId: String,
) {
    suspend operator fun invoke() {
        source.mutex.withLock {
            // Cancels only when source.nextTrigger is true. False or null leaves the notification
            // shown. The flag is read under source's mutex.
            if (source.nextTrigger.value == true) {
                Logs.log(center.dependencies.getLogger(), "NotificationCenter", "hide", "notificationId = $notificationId")
                center.dependencies.getNotificationPresenter().cancelNotification(notificationId)
            }
        }
    }
}
