package pellevan.saykit.ads

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.internal.ServiceLocator

@RunWith(RobolectricTestRunner::class)
class AnalyticsStorageTest {
    @Test
    fun eventsWaitForInitThenAreStoredCipheredAndRemovedOnceSent() = runBlocking {
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
        val storage = ServiceLocator.analyticsStorage
        storage.addEvent("""{"event":"a"}""")
        assertEquals(0, ServiceLocator.analyticsDatabase.eventsDao().getEventsCount())
        storage.init()
        storage.addEvent("""{"event":"b"}""")

        val events = storage.load(10, emptySet())
        assertEquals(setOf("a", "b"), events.mapTo(HashSet()) {
            JsonParser.parseString(ServiceLocator.analyticsCipher.decipher(it.body)).asJsonObject["event"].asString
        })
        assertTrue(storage.load(10, setOf(events[0].id)).single().id == events[1].id)
        assertTrue(storage.persistEvents(events))
        assertEquals(0, ServiceLocator.analyticsDatabase.eventsDao().getEventsCount())
    }
}
