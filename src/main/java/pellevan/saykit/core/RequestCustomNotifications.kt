/*
 * Requests notification permission from the token store only when the local config's
 * customNotificationRequest flag is true.
 */
package pellevan.saykit.core

import pellevan.saykit.internal.NotificationTokenStore
import pellevan.saykit.internal.ServiceLocator

class RequestCustomNotifications {

    suspend fun run() {
        val customNotificationsRequest = ServiceLocator.localConfig.config.customNotificationRequest
        if(customNotificationsRequest) {
            NotificationTokenStore.requestPermission()
        }
    }

}
