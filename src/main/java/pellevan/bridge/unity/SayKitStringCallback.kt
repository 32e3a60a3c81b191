package pellevan.bridge.unity

/**
 * Receives the JSON result of one bridge call.
 */
fun interface SayKitStringCallback {
    fun invoke(json: String)
}
