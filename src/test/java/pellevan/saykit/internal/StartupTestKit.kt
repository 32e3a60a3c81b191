package pellevan.saykit.internal

import android.app.Application
import android.os.Looper
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Lets the start that ServiceLocator.initialize launched run up to its first step on the main
 * thread, the event it sends stored: the logic thread takes its work in turn.
 */
internal fun awaitStart() = runBlocking {
    repeat(2) { withContext(ServiceLocator.coroutineContexts.logic.value) {} }
}

/**
 * Runs that start to its end, the main looper running its steps there, so that what it sets
 * (the logger, the remote config) is set before a test sets its own.
 */
internal fun finishStart() {
    val initializer = ServiceLocator.initializer
    val deadline = System.currentTimeMillis() + 10000
    while (!initializer.started) {
        check(System.currentTimeMillis() < deadline) { "the start did not end" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs the main looper, as the host's main thread would, until condition holds or timeoutMs pass. */
internal fun pumpUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(condition())
}

/** Another process of the same app: a new application over the same files as the test's one. */
internal fun restartedApplication(): Application = object : Application() {
    init {
        attachBaseContext(RuntimeEnvironment.getApplication().baseContext)
    }
}
