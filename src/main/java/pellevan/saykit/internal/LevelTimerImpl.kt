package pellevan.saykit.internal

import kotlin.time.Duration

/**
 * The playing time since the start of the level, stage or extra last started, asked for by its
 * number or tag; zero when the one asked about is not the one last started.
 */
class LevelTimerImpl(val dependencies: ServiceLocator) {
    private val storage get() = dependencies.storage

    fun levelDuration(level: Int): Duration =
        if (storage.level == level) playingTime() - storage.levelStartedAt else Duration.ZERO

    fun stageDuration(number: Int): Duration =
        if (storage.levelStageNumber == number) playingTime() - storage.levelStageStartedAt else Duration.ZERO

    fun extraDuration(tag: String?): Duration =
        if (storage.levelExtraTag == tag) playingTime() - storage.levelExtraStartedAt else Duration.ZERO

    private fun playingTime(): Duration {
        val tracker = dependencies.playingTimeTracker
        return synchronized(tracker) {
            tracker.update()
            tracker.playingTime
        }
    }
}
