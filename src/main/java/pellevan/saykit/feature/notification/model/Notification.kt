package pellevan.saykit.feature.notification.model

import pellevan.saykit.core.TriggerType

/**
 * A local notification the game scheduled: what it shows, and when it fires (its trigger, as JSON
 * of the trigger type's state). Times are epoch milliseconds; nextTriggerTime is null until the
 * notification center has computed it.
 */
data class Notification(
    val id: String,
    val title: String,
    val message: String?,
    val deeplink: String?,
    val icon: String?,
    val recurring: Boolean,
    val triggerType: TriggerType,
    val trigger: String,
    val addedAt: Long,
    val lastTriggerTime: Long?,
    val nextTriggerTime: Long?,
) {
    val createdTime: Long get() = addedAt

    companion object {
        fun withTrigger(notification: Notification, nextTriggerTime: Long) =
            notification.copy(nextTriggerTime = nextTriggerTime)
    }
}
