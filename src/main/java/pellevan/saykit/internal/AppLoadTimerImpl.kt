package pellevan.saykit.internal

/**
 * When the SDK's services were first asked for the app's load time: the start that
 * trackApplicationLoaded measures from.
 */
class AppLoadTimerImpl(val dependencies: ServiceLocator) {
    val startedAt = dependencies.currentDuration.value
}
