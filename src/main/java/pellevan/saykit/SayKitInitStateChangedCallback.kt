package pellevan.saykit

/**
 * Called on the main thread each time the SDK's init reaches a new state.
 */
fun interface SayKitInitStateChangedCallback {
    fun onInitStateChanged(state: SayKitInitState)
}
