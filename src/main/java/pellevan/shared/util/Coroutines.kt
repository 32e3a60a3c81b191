package pellevan.shared.util

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Throws CancellationException when the calling coroutine has been cancelled.
 */
suspend fun checkIsActive() = currentCoroutineContext().ensureActive()
