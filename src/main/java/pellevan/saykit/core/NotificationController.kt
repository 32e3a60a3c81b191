package pellevan.saykit.core

/**
 * Shows the SDK's local notifications and takes them away again; userId is the notification's id.
 */
interface NotificationController {
    fun showNotification(userId: String, title: String, message: String, smallIcon: String?, deeplink: String?): Boolean

    fun cancelNotification(userId: String)

    fun cancelAll()
}
