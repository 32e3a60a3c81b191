package pellevan.saykit.internal

import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The SDK's coroutine contexts. logic is one thread, so the SDK's state changes one step at a
 * time; main is the UI thread; io is for blocking file and network work.
 */
class CoroutineContextsImpl {
    val logic: Lazy<CoroutineContext> = lazy {
        Executors.newSingleThreadExecutor { Thread(it, "logic").apply { isDaemon = true } }.asCoroutineDispatcher()
    }
    val main: CoroutineContext = Dispatchers.Main
    val io: CoroutineContext = Dispatchers.IO
}
