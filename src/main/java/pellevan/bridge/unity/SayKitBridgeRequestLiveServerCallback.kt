package pellevan.bridge.unity

/**
 * Receives the live server's response to one request as JSON, or null when it gave none.
 */
fun interface SayKitBridgeRequestLiveServerCallback {
    fun invoke(json: String?)
}
