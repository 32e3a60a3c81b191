/*
 * The notification and deep link jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import pellevan.saykit.core.RequestCustomNotifications

/**
 * Where the game asks for the notification permission itself (customNotificationRequest), asks
 * for it now and then for the token; otherwise the SDK has asked at its start.
 */
internal suspend fun notificationTokenJob() {
    RequestCustomNotifications().run()
}
