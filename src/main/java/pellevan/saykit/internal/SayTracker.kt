package pellevan.saykit.internal

/**
 * The game's own events that carry up to two counts, a name and params: items, screens, clicks,
 * the tutorial's steps and the app's load time.
 */
object SayTracker {
    @JvmStatic
    fun track(eventName: String, int1: Int = 0, int2: Int = 0, name: String? = null, params: String? = null) {
        ServiceLocator.eventSender.logEvent(
            eventName,
            int1 = int1.toLong(),
            int2 = int2.toLong(),
            extra1 = name,
            extra2 = params,
        )
    }

    fun trackTutorialStep(name: String, step: String) {
        track("tutorial_step", name = name, params = step)
    }
}
