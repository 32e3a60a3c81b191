package pellevan.saykit

/**
 * Given the push notification token once a request for it ends; empty when there is none.
 */
fun interface SayKitNotificationTokenReceivedCallback {
    operator fun invoke(token: String)
}
