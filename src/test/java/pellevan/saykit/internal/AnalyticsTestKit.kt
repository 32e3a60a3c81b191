package pellevan.saykit.internal

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.core.DebugFlags
import stubs.server.LocalServer

internal lateinit var server: LocalServer

/**
 * The local server, and a new graph with analytics started as the initializer starts it, under a
 * config that uploads up to batchSize events at a time, and every second what is left.
 */
internal fun startAnalytics(batchSize: Int = 100) {
    server = LocalServer.start()
    // The start may start the timer with the served config, before the test's config is back.
    server.config = server.config.replace("\"analytics_timer_interval\": 30", "\"analytics_timer_interval\": 1")
    RemoteConfigStore.config.runtime.analytics_batch_size = batchSize
    RemoteConfigStore.config.runtime.analytics_timer_interval = 1
    val config = RemoteConfigStore.config
    ServiceLocator.initialize(RuntimeEnvironment.getApplication())
    // The start runs to its end; the config the test set stays, whatever the start loaded.
    finishStart()
    RemoteConfigStore.config = config
    runBlocking { ServiceLocator.analyticsManager.runSteps() }
    // The start's own events go first (sk_initialized is its last), and the server forgets them.
    awaitEvent("sk_initialized")
    await { storedCount() == 0 }
    server.received.clear()
}

/**
 * Ends the graph's work and the uploads before the server goes, so that nothing is sent
 * elsewhere.
 */
internal fun stopAnalytics() {
    val job = ServiceLocator.coroutineScopeLogic.coroutineContext.job
    job.cancel()
    // Work that waits for the main thread ends only as the main looper runs.
    while (!job.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    ServiceLocator.analyticsDatabase.close()
    RemoteConfigStore.config = RemoteConfig()
    RemoteConfigStore.initialized = false
    // A config without debug turns the SDK's logs off for the tests that follow.
    DebugFlags.debugEnabled = true
    server.stop()
}

/** The batches that reached the events endpoint, in order. */
internal fun sentBatches(): List<List<JsonObject>> = server.received
    .filter { it.path == ServiceLocator.analyticsCipher.getEndpointName() }
    .map { request -> JsonParser.parseString(request.body).asJsonObject["events"].asJsonArray.map { it.asJsonObject } }

internal fun storedCount() = runBlocking { ServiceLocator.analyticsDatabase.eventsDao().getEventsCount() }

internal fun await(condition: () -> Boolean) = runBlocking {
    withTimeout(5000) {
        while (!condition()) delay(20)
    }
}

/** The last event named so that reached the server, once it is there. */
internal fun awaitEvent(name: String): JsonObject {
    await { sentBatches().flatten().any { it.text("event") == name } }
    return sentBatches().flatten().last { it.text("event") == name }
}

internal fun JsonObject.long(key: String) = get(key).asLong

internal fun JsonObject.text(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
