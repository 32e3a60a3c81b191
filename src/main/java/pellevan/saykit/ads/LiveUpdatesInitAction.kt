/*
 * Loads the saved live-update state, logs it and refreshes it, all under the interactor's mutex so
 * that no other holder of that lock can interleave.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.sync.withLock

internal class LiveUpdatesInitAction(
    private val interactor: LiveUpdatesInteractor
) {

    suspend operator fun invoke() {
        interactor.mutex.withLock {

            interactor.loadState()

            "[LiveUpdates][Interactor][init] enabled=${interactor.enabled}, timer=${interactor.timer}, hashes=${interactor.hashes}"
                .also { message ->
                    interactor.logger.info(message)
                }

            interactor.refresh()
        }
    }
}
