package pellevan.saykit.core

import pellevan.saykit.SayKit

class RequestCustomNotifications {

    suspend fun run() {
        val customNotificationsRequest = (SayKit.getLocalConfig() as LocalConfigHolder).config.customNotificationRequest
        // Notifications are requested only when the local config flag is true.
        if(customNotificationsRequest) {
            CustomNotificationRequester.requestNotifications()
        }
    }

}
