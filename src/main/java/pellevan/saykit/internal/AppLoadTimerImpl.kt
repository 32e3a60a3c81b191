package pellevan.saykit.internal

/**
 * Starts when the SDK first asks for it, as it starts; trackApplicationLoaded reports the time
 * since then.
 */
class AppLoadTimerImpl(val dependencies: ServiceLocator) {
    val startedAt = dependencies.currentDuration.value

    fun elapsed() = dependencies.timeDiffer.getDiff(startedAt)
}
