/*
 * Runs the attribution step against Adjust and a local server, then checks what is reported on
 * live/attribution, whether the config is fetched again, and whether the user counts as new. setUp
 * clears the received flag and Adjust's attribution and turns on attribution config updates, so
 * each test begins as a first launch. tearDown ends the logic scope's work before the server
 * stops.
 */
package pellevan.saykit.internal

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.google.gson.JsonParser
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitAttributionStatus
import pellevan.saykit.SayKitConfig
import stubs.server.LocalServer

@RunWith(RobolectricTestRunner::class)
class AttributionStoreTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        ServiceLocator.initialize(RuntimeEnvironment.getApplication())
        server = LocalServer.start()
        AttributionStore.attributionReceived = false
        Adjust.attribution = null
        ServiceLocator.localConfig.config =
            SayKitConfig(attributionConfigUpdate = true, enableSmartInterstitials = true)
    }

    @After
    fun tearDown() {
        val work = ServiceLocator.coroutineScopeLogic.coroutineContext.job
        work.cancel()
        pumpUntil { work.isCompleted }
        server.stop()
    }

    /** Runs the attribution on the logic thread, letting the main thread run its part (the start of Adjust). */
    private fun runAttribution() {
        // The job runs on the logic scope while pumpUntil waits for it to complete.
        val job = ServiceLocator.coroutineScopeLogic.launch { AttributionStore.runAttribution() }
        pumpUntil { job.isCompleted }
    }

    private fun reports() = server.received.filter { it.path == "live/attribution" }
        .map { JsonParser.parseString(it.body).asJsonObject }

    @Test
    fun organicInstallIsReportedAndMarksANewUser() {
        runAttribution()

        // Adjust holds no attribution before it starts, so this first launch keeps none yet.
        assertEquals(null, AttributionStore.current())
        val report = reports().first()
        assertEquals("example", report["appKey"].asString)
        assertEquals("Organic", report["attributionData"].asJsonObject["network"].asString)
        // An organic install marks the user as new for smart interstitials.
        assertTrue(SmartInterstitialsManager.isNewUser)
        // The organic install needs no other config.
        assertFalse(server.received.any { it.path.startsWith("config/") })
    }

    @Test
    fun campaignInstallHasTheConfigReloaded() {
        Adjust.attribution = AdjustAttribution().apply {
            network = "Video Ads"
            campaign = "spring"
            creative = "trailer"
        }
        runAttribution()

        // The report comes before the config reload, and these two are the only such requests.
        assertEquals(
            listOf("live/attribution", "config/example"),
            server.received.map { it.path }.filter { it == "live/attribution" || it.startsWith("config/") },
        )
        // The single report is the first attempt.
        assertEquals(1, reports().single()["attempt"].asInt)
        val attribution = SayKit.getAttributionData()
        // The campaign and creative set on Adjust come back through the public SayKit call, with
        // status Ready.
        assertEquals(SayKitAttributionStatus.Ready, attribution.status)
        assertEquals("spring" to "trailer", attribution.campaign to attribution.creative)
        // A campaign install does not count as a new user.
        assertFalse(SmartInterstitialsManager.isNewUser)
    }

    @Test
    fun withoutConfigUpdatesNothingIsReported() {
        // The config from setUp gives way to a default SayKitConfig, the case the test name calls
        // without config updates.
        ServiceLocator.localConfig.config = SayKitConfig()
        // Adjust holds the attribution of an earlier launch.
        Adjust.attribution = AdjustAttribution().apply { network = "Organic" }
        runAttribution()

        // The attribution Adjust already holds is kept as current, yet no report is sent.
        assertEquals("Organic", AttributionStore.current()!!.network)
        assertTrue(reports().isEmpty())
    }
}
