package pellevan.saykit.internal

import kotlin.time.Duration
import kotlinx.coroutines.launch

/**
 * The player's playing time over all sessions: the time while an activity of the game is started.
 * update adds the time since the last update if the game was in the foreground, and stores the
 * total; the activity tracker's events update it as the game comes and goes.
 */
class PlayingTimeTrackerImpl(val dependencies: ServiceLocator) {
    var playingTime: Duration = dependencies.storage.playingTime
        private set
    private var updatedAt = dependencies.currentDuration.value
    private var foreground = dependencies.activityTracker.count > 0

    init {
        dependencies.coroutineScopeLogic.launch {
            dependencies.activityTracker.events.collect { started ->
                // The time before the change counts as it was: played when the game goes away.
                synchronized(this@PlayingTimeTrackerImpl) {
                    foreground = started != true
                    update()
                    foreground = started == true
                }
            }
        }
    }

    @Synchronized
    fun update() {
        val now = dependencies.currentDuration.value
        if (foreground) {
            playingTime += now - updatedAt
        }
        updatedAt = now
        dependencies.storage.playingTime = playingTime
    }
}
