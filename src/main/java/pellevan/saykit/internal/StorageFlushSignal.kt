package pellevan.saykit.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Asks the storage to write its pending values to disk. pending is set with each request under
 * lock, so a request made before the storage listens is still served.
 */
object StorageFlushSignal {
    val lock = Any()
    var pending = false
    val requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
