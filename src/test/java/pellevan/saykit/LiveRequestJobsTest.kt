/*
 * Tests live server requests end to end against a LocalServer. Each test checks the JSON body the
 * server receives and the answer each request's callback gets. Requests go out in batches: one
 * that arrives while a batch is being sent waits for the next batch. A failed send answers null to
 * its requests, and each callback gets the response that names its request.
 */
package pellevan.saykit

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.internal.ServiceLocator
import stubs.server.LocalServer

@RunWith(RobolectricTestRunner::class)
class LiveRequestJobsTest {
    private lateinit var server: LocalServer
    /**
     * Holds name-and-response pairs from every callback. It is a CopyOnWriteArrayList so callbacks
     * can add to it while the test polls it.
     */
    private val answers = CopyOnWriteArrayList<Pair<String?, String?>>()

    @Before
    fun setUp() {
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
        server = LocalServer.start()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Records each response under its request's name, so the test can tell which request an answer
     * belongs to.
     */
    private fun callback(name: String) = SayKitRequestLiveServerCallback { answers += name to it }

    @Test
    fun requestGetsTheServersResponse() = runBlocking {
        SayKit.requestLiveServer("daily_event", """{"level":3}""", callback("daily_event"))
        // requestLiveServer returns before the answer comes, so the test polls for it and fails
        // after five seconds.
        withTimeout(5000) { while (answers.isEmpty()) delay(20) }

        assertEquals(listOf("daily_event" to """{"name":"harvest","ends_in":86400}"""), answers)
        // The server got exactly one request. Its body carries the app key and a requests array
        // whose single entry holds the name and the parsed data.
        val body = JsonParser.parseString(server.received.single().body).asJsonObject
        assertEquals("example", body["app_key"].asString)
        val request = body["requests"].asJsonArray.single().asJsonObject
        assertEquals("daily_event", request["request"].asString)
        assertEquals(3, request["data"].asJsonObject["level"].asInt)
    }

    @Test
    fun requestsQueuedDuringASendGoInTheNextBatch() = runBlocking {
        // Launched together on the logic thread: the first sends alone, the two that come while
        // it waits for the server go out together.
        listOf("daily_event", "leaderboard", "unknown").map { name ->
            ServiceLocator.coroutineScopeLogic.launch { liveServerRequestJob(name, null, callback(name)) }
        }.joinAll()

        // Two sends reach the server, carrying one request and then two.
        assertEquals(listOf(1, 2), server.received.map { JsonParser.parseString(it.body).asJsonObject["requests"].asJsonArray.size() })
        assertEquals(
            setOf("daily_event", "leaderboard", "unknown"),
            answers.map { it.first }.toSet(),
        )
        // A name the server does not answer gets null.
        assertEquals(null, answers.single { it.first == "unknown" }.second)
    }

    @Test
    fun failedSendGivesEveryRequestNull() = runBlocking {
        server.stop()
        // The callback's null is recorded before the job returns, so no polling is needed here.
        liveServerRequestJob("daily_event", null, callback("daily_event"))
        assertEquals(listOf<Pair<String?, String?>>("daily_event" to null), answers)
    }

    @Test
    fun aResponseThatNoRequestNamesLeavesTheOthersAnswered() = runBlocking {
        server.stop()
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { exchange ->
            val body = """{"responses":[{"request":"leaderboard","response":1},{"request":"daily_event","response":2}]}"""
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.encodeToByteArray()) }
        }
        other.start()
        // Sends the next request to this server instead of LocalServer.
        System.setProperty(LocalServer.SERVER_PROPERTY, "http://127.0.0.1:${other.address.port}")
        try {
            liveServerRequestJob("daily_event", null, callback("daily_event"))
        } finally {
            other.stop(0)
        }
        assertEquals(listOf<Pair<String?, String?>>("daily_event" to "2"), answers)
    }

    @Test
    fun aRequestAfterACancelledWaitIsStillSent() = runBlocking {
        // Launched on the logic scope rather than awaited, so it can be cancelled while it is
        // still running after its answer has come.
        val first = ServiceLocator.coroutineScopeLogic.launch { liveServerRequestJob("daily_event", null, callback("daily_event")) }
        withTimeout(5000) { while (answers.isEmpty()) delay(20) }
        // The first batch now waits out the interval before it looks for more.
        first.cancelAndJoin()

        // Runs to completion, which shows the cancelled job left nothing that blocks a new batch.
        liveServerRequestJob("leaderboard", null, callback("leaderboard"))
        assertEquals(listOf("daily_event", "leaderboard"), answers.map { it.first })
    }
}
