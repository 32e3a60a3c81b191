package pellevan.saykit

/**
 * Called after each remote config update request has run, whether or not a new config came.
 */
fun interface SayKitRemoteConfigUpdatedCallback {
    fun onUpdated()
}
