/*
 * Records a notification_start analytics event with extra1 set to "local", through the owning
 * notification center's event sender.
 */
package pellevan.saykit.core

internal class NotificationStartTracker(private val owner: NotificationCenter) {
    fun run() {
        val analytics = owner.dependencies.eventSender
        analytics.logEvent("notification_start", extra1 = "local")
    }
}
