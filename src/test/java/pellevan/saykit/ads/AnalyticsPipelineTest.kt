/*
 * Drives the analytics pipeline against a local server: events are stored ciphered, loaded in
 * batches and uploaded, and they leave the store once the server takes them. Every test assigns
 * the kit's shared server before the graph starts, because stopAnalytics after each test stops
 * that server and closes the database. A failed upload and the server's refusal both leave a row
 * behind, and the tests read that row back.
 */
package pellevan.saykit.ads

import androidx.room.Room
import com.google.gson.JsonParser
import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.await
import pellevan.saykit.internal.awaitStart
import pellevan.saykit.internal.awaitEvent
import pellevan.saykit.internal.finishStart
import pellevan.saykit.internal.sentBatches
import pellevan.saykit.internal.server
import pellevan.saykit.internal.startAnalytics
import pellevan.saykit.internal.stopAnalytics
import pellevan.saykit.internal.storedCount
import pellevan.saykit.internal.text
import stubs.server.LocalServer

/**
 * The way from the store to the events endpoint: batches, failures and the server's stop.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsPipelineTest {
    @After
    fun stop() = stopAnalytics()

    @Test
    fun eventsWaitForInitThenAreStoredCipheredAndRemovedOnceSent() = runBlocking {
        server = LocalServer.start()
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
        awaitStart()
        val storage = ServiceLocator.analyticsStorage
        storage.addEvent("""{"event":"a"}""")
        // The table counts zero here, yet after init the load returns a together with sk_start and
        // b, so events added earlier are held until init.
        assertEquals(0, ServiceLocator.analyticsDatabase.eventsDao().getEventsCount())
        // init finds the table missing and creates it again.
        ServiceLocator.analyticsDatabase.execSQL("DROP TABLE EVENTS")
        storage.init()
        storage.addEvent("""{"event":"b"}""")

        // The limit of 10 is above the three events; bodies come out ciphered, hence the decipher
        // before parsing.
        val events = storage.load(10, emptySet())
        assertEquals(setOf("sk_start", "a", "b"), events.mapTo(HashSet()) {
            JsonParser.parseString(ServiceLocator.analyticsCipher.decipher(it.body)).asJsonObject["event"].asString
        })
        // Excluding the first two ids of three leaves only the third.
        assertTrue(storage.load(10, setOf(events[0].id, events[1].id)).single().id == events[2].id)
        assertTrue(storage.persistEvents(events))
        assertEquals(0, ServiceLocator.analyticsDatabase.eventsDao().getEventsCount())
    }

    @Test
    fun theStartMovesTheEventsOfTheOlderDatabaseIntoTheStoreAndSendsThemAndItsFileGoes() {
        val application = RuntimeEnvironment.getApplication()
        // Room gets the bare file name, so the older database lands at the path whose removal is
        // checked.
        val file = application.getDatabasePath("${OldAnalyticsDatabase.databaseName}.db")
        Room.databaseBuilder(application, OldAnalyticsDatabase::class.java, file.name).allowMainThreadQueries().build().run {
            // More than one page of 100.
            repeat(150) { eventDbQueries.insert(it.toLong(), ServiceLocator.analyticsCipher.cipher("""{"event":"old$it"}""")!!) }
            close()
        }
        server = LocalServer.start()
        RemoteConfigStore.config.runtime.analytics_batch_size = 100
        ServiceLocator.initialize(application)
        finishStart()
        // Each page of the older table once.
        await { sentBatches().flatten().mapTo(HashSet()) { it.text("event") }.count { it!!.startsWith("old") } == 150 }
        assertFalse(file.exists())
    }

    @Test
    fun fullBatchesFollowOneAnotherUntilTheStoreIsEmpty() {
        server = LocalServer.start()
        // Five events in batches of two go out as 2, 2 and 1.
        RemoteConfigStore.config.runtime.analytics_batch_size = 2
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
        awaitStart()
        // With the start's own event, five.
        repeat(4) { ServiceLocator.eventSender.logEvent("e$it") }
        runBlocking {
            // The empty switch onto the logic context returns only once that context has run it,
            // which gives the logged events their turn there before runSteps.
            withContext(ServiceLocator.coroutineContexts.logic.value) {}
            ServiceLocator.analyticsManager.runSteps()
        }
        await { storedCount() == 0 && sentBatches().flatten().size == 5 }
        assertEquals(listOf(2, 2, 1), sentBatches().map { it.size })
    }

    @Test
    fun aFailedUploadKeepsTheEventsForTheNextTry() {
        // The property set after the start sends the next uploads to port 1; switching it back
        // later shows that the address is read at each send.
        startAnalytics()
        // Nothing listens there.
        System.setProperty(LocalServer.SERVER_PROPERTY, "http://127.0.0.1:1")
        ServiceLocator.eventSender.logEvent("kept")
        await { storedCount() == 1 }
        val result = runBlocking {
            ServiceLocator.analyticsUploader.send(ServiceLocator.analyticsStorage.load(10, emptySet()))
        }
        assertTrue((result as SendFailure).cause is ConnectException)
        assertEquals(1, storedCount())

        // With the real address back, the timer's next upload sends the kept event and the store
        // empties.
        System.setProperty(LocalServer.SERVER_PROPERTY, server.url)
        awaitEvent("kept")
        await { storedCount() == 0 }
    }

    @Test
    fun whenTheServerWantsNoMoreEventsTheStoreIsEmptiedAndSendingStops() {
        startAnalytics()
        server.eventsEnabled = false
        ServiceLocator.eventSender.logEvent("last", important = true)
        // What the handler reports of it stays in the store: nothing is sent any more.
        await { sentBatches().size == 1 && storedCount() == 1 }
        server.eventsEnabled = true
        // 1.5 s spans at least one tick of the 1 s timer that startAnalytics sets, yet no second
        // batch goes out after the server accepts events again.
        Thread.sleep(1500)
        assertEquals(1, sentBatches().size)
        // The one row left is not the logged event but sk_analytics_off, read back through the
        // cipher.
        val left = runBlocking { ServiceLocator.analyticsStorage.load(10, emptySet()) }.single()
        val event = JsonParser.parseString(ServiceLocator.analyticsCipher.decipher(left.body)).asJsonObject
        assertEquals("sk_analytics_off", event.text("event"))
    }
}
