package pellevan.saykit.core

/**
 * Shows the SDK's local notifications and takes them away again.
 */
interface NotificationController {
    fun showNotification(notificationId: String, title: String, message: String, smallIcon: String?, deeplink: String?): Boolean

    fun cancelNotification(notificationId: String)

    fun cancelAll()
}
