package pellevan.saykit.internal

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.RuntimeEnvironment

/** A new graph with analytics started, as the initializer starts it. */
internal fun startAnalytics() {
    ServiceLocator.initialize(RuntimeEnvironment.getApplication())
    runBlocking { ServiceLocator.analyticsManager.runSteps() }
}

/** The stored events, deciphered. */
internal fun storedEvents(): List<JsonObject> = runBlocking {
    ServiceLocator.analyticsDatabase.eventsDao().getLatestEvents(1000).sortedBy { it.id }.map {
        JsonParser.parseString(ServiceLocator.analyticsCipher.decipher(it.body)).asJsonObject
    }
}

/** The last event named so, once it is there. */
internal fun awaitEvent(name: String): JsonObject = runBlocking {
    withTimeout(5000) {
        var found: JsonObject? = null
        while (found == null) {
            found = storedEvents().lastOrNull { it["event"].asString == name }
            if (found == null) delay(20)
        }
        found
    }
}

internal fun JsonObject.long(key: String) = get(key).asLong

internal fun JsonObject.text(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
