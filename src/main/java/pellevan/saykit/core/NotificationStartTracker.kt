package pellevan.saykit.core

class NotificationStartTracker(private val owner: NotificationCenter) {
    /**
     * Reports a notification start event marked as coming from a local notification.
     */
    fun run() {
        val analytics = owner.dependencies.analytics
        analytics.e("notification_start", source = "local")
    }
}
