package pellevan.saykit.internal

/**
 * The tutorial's completion, sent once per install and remembered under completedKey. The game
 * reports it, or else the first level completed after a level start in this process completes it.
 */
object TutorialEvents {
    const val completedKey = "SAYKIT_TUTORIAL_COMPLETED"

    private var levelStarted = false

    /** Tutorial events are on until the tutorial is completed. */
    val enabled: Boolean
        get() = SharedPrefs.getInt(completedKey) == 0

    fun send(name: String) {
        ServiceLocator.eventSender.logEvent(name)
    }

    fun onLevelStarted() {
        levelStarted = true
    }

    fun onLevelCompleted(level: Int) {
        if (levelStarted && enabled) {
            ServiceLocator.eventSender.logEvent("tutorial_completed", int1 = level.toLong())
            SharedPrefs.setInt(completedKey, 1)
        }
    }
}
