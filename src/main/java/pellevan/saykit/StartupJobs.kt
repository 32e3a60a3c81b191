/*
 * The startup job that the facade launches on the logic scope.
 */
package pellevan.saykit

import kotlin.time.Duration
import pellevan.saykit.internal.ServiceLocator

/**
 * Waits for the start that ServiceLocator.initialize launched, then runs the init with the game's
 * config; currentDuration is when the game asked for it.
 */
internal suspend fun initJob(config: SayKitConfig, environmentParams: String?, currentDuration: Duration) {
    ServiceLocator.initializer.initializeWithConfig(config, environmentParams, currentDuration)
}
