/*
 * The notification and deep link jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import android.content.Intent
import com.google.gson.JsonObject
import pellevan.saykit.core.HideNotificationLambda
import pellevan.saykit.core.IntentDispatchLambda
import pellevan.saykit.core.NotificationConverters
import pellevan.saykit.core.RequestCustomNotifications
import pellevan.saykit.feature.notification.model.Notification
import pellevan.saykit.internal.ServiceLocator

/**
 * Where the game asks for the notification permission itself (customNotificationRequest), asks
 * for it now and then for the token; otherwise the SDK has asked at its start.
 */
internal suspend fun notificationTokenJob() {
    RequestCustomNotifications().run()
}

/**
 * A notification the game schedules, as JSON:
 * {"id", "title", "message"?, "deeplink"?, "icon"? (a drawable name), "recurring"?,
 * "trigger_type": "interval" | "calendar",
 * "trigger": {"intervalSeconds"} | {"year", "month", "dayOfMonth", "weekday", "hour", "minute", "second"}}.
 * Calendar fields left out mean any value; weekdays count from 1 (Sunday).
 */
private class NotificationRequest(
    val id: String?,
    val title: String?,
    val message: String?,
    val deeplink: String?,
    val icon: String?,
    val recurring: Boolean,
    val trigger_type: String?,
    val trigger: JsonObject?,
)

/**
 * Stores the notification, replacing one with the same id, and sets the alarm for the next one
 * due. A request without id, title or a known trigger is logged and dropped.
 */
internal suspend fun scheduleNotificationJob(requestJson: String?) {
    val notification = runCatching {
        val request = ServiceLocator.gson.fromJson(requestJson, NotificationRequest::class.java)
        Notification(
            id = request.id!!,
            title = request.title!!,
            message = request.message,
            deeplink = request.deeplink,
            icon = request.icon,
            recurring = request.recurring,
            triggerType = NotificationConverters.toTriggerType(request.trigger_type),
            trigger = request.trigger!!.toString(),
            addedAt = System.currentTimeMillis(),
            lastTriggerTime = null,
            nextTriggerTime = null,
        )
    }.getOrElse {
        ServiceLocator.logger.exception("[NotificationCenter][schedule] Can't read request $requestJson", it)
        return
    }
    ServiceLocator.notificationDao.insert(notification)
    ServiceLocator.notificationCenter.runTask("schedule")
}

internal suspend fun removeScheduledJob(notificationId: String?) {
    notificationId ?: return
    ServiceLocator.notificationDao.delete(notificationId)
    ServiceLocator.notificationCenter.runTask("remove")
}

internal suspend fun removeAllScheduledJob() {
    ServiceLocator.notificationDao.deleteAll()
    ServiceLocator.notificationCenter.runTask("remove all")
}

internal suspend fun removeDeliveredJob(notificationId: String?) {
    notificationId ?: return
    val center = ServiceLocator.notificationCenter
    HideNotificationLambda(center, center, notificationId)()
}

internal suspend fun removeAllDeliveredJob() {
    ServiceLocator.notificationPresenter.cancelAll()
}

/**
 * Hands on the deep link of an intent the game's activity got: the link of the SDK's notification
 * that was tapped (counted as a notification start when it starts the activity), or the intent's
 * data.
 */
internal suspend fun handleIntentJob(intent: Intent?, isActivityStarting: Boolean) {
    IntentDispatchLambda(intent ?: return, isActivityStarting)()
}
