package pellevan.saykit

import androidx.activity.ComponentActivity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.bridge.unity.SayKitBridge
import pellevan.bridge.unity.SayKitBridgeCallback
import pellevan.saykit.feature.offerwall.OfferwallActivity
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.pumpUntil
import stubs.server.LocalServer

@RunWith(RobolectricTestRunner::class)
class SayKitBridgeTest {
    private lateinit var server: LocalServer
    private val configPaths = CopyOnWriteArrayList<String>()
    private val catalogueShown = CopyOnWriteArrayList<Boolean>()

    /** The game's side: records the remote config updates it hears of. */
    private val game = object : SayKitBridgeCallback {
        override fun onRemoteConfigUpdated(path: String) {
            configPaths += path
        }
        override fun onInterstitialClosed() = Unit
        override fun onRewardedClosed(rewarded: Boolean) = Unit
        override fun onSayCatalogueShown(shown: Boolean) {
            catalogueShown += shown
        }
        override fun onInitStateChanged(number: Int, progress: Float) = Unit
        override fun onNotificationTokenReceived(token: String) = Unit
        override fun onDeepLinkReceived(link: String) = Unit
        override fun onNonConfirmedPurchaseReceived() = Unit
        override fun onOfferwallRewardReceived(data: String) = Unit
        override fun onAdDisplayed(type: String, json: String) = Unit
        override fun onAdRevenuePaid(type: String, json: String) = Unit
        override fun onAdShown(type: String, time: String, networkName: String, creativeId: String) = Unit
        override fun onLocalizationsUpdated(json: String) = Unit
        override fun onSupportResult(success: Boolean) = Unit
        override fun onInAppProductChecked(result: String) = Unit
    }

    @Before
    fun setUp() {
        server = LocalServer.start()
        RemoteConfigStore.lastUpdateRequestSec = 0
    }

    @After
    fun tearDown() {
        // The graph's work ends before the server: the main thread runs what that work waits on.
        val work = ServiceLocator.coroutineScopeLogic.coroutineContext.job
        work.cancel()
        pumpUntil { work.isCompleted }
        server.stop()
        SayKitBridge.setCallback(null)
    }

    /** The game's start: its activity attached, then the SDK started through the bridge. */
    private fun start(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        SayKit.attachActivity(activity)
        SayKitBridge.setCallback(game)
        SayKitBridge.initIfNeeded("{}", "{}")
        pumpUntil { SayKitBridge.isInitialized() }
        return activity
    }

    @Test
    fun startReachesDoneAndServesTheConfig() {
        assertEquals(-1, run {
            ServiceLocator.initialize(RuntimeEnvironment.getApplication())
            SayKit.requestConfigTimestamp
        })
        start()
        assertEquals(SayKitInitState.Done, SayKit.initState)
        assertEquals(1700000000, SayKitBridge.getRequestConfigTimestamp())
        assertEquals(1800000000, SayKitBridge.getSubscriptionExpirationTimestamp())
        assertEquals("""{"coins_per_level":10,"daily_bonus":true}""", SayKit.gameSettingsJson)
        // The ads start right after Done.
        pumpUntil { ServiceLocator.adManager.started.value }
        // shop_bonus is off in the config; a placement the config lacks is available.
        assertFalse(SayKitBridge.isRewardedPlacementAvailable("shop_bonus"))
        assertTrue(SayKitBridge.isRewardedPlacementAvailable("level_end"))
        assertTrue(SayKitBridge.isRewardedPlacementAvailable("unknown"))
    }

    @Test
    fun remoteConfigUpdateReachesTheGameOncePer15Seconds() {
        start()
        // The start's own fetch is the config's first request; the game asks 16 s later.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(16))
        server.config = server.config.replace("1700000000", "1700000500")
        assertTrue(SayKitBridge.requestRemoteConfigUpdate())
        assertFalse(SayKitBridge.requestRemoteConfigUpdate())
        pumpUntil { configPaths.isNotEmpty() }

        assertEquals(listOf(SayKit.remoteConfigPath), configPaths)
        assertTrue(File(SayKit.remoteConfigPath).readText().contains("1700000500"))
        assertEquals(1700000500, SayKitBridge.getRequestConfigTimestamp())
    }

    @Test
    fun migrationReloadsTheConfigForTheFacadesCallback() {
        start()
        val bridgeCallback = RemoteConfigStore.updatedCallback
        val updates = CopyOnWriteArrayList<Unit>()
        SayKit.Callbacks.setRemoteConfigUpdatedCallback { updates += Unit }
        try {
            server.received.clear()
            SayKitBridge.requestConfigMigration("1.0")
            pumpUntil { updates.isNotEmpty() }
            assertEquals(
                listOf("live/migrate", "config/example"),
                server.received.map { it.path }.filter { it == "live/migrate" || it.startsWith("config/") },
            )
        } finally {
            SayKit.Callbacks.setRemoteConfigUpdatedCallback(bridgeCallback)
        }
    }

    /** The next activity that the game's activity starts and that matches. */
    private fun ComponentActivity.awaitStarted(matches: (Intent) -> Boolean): Intent {
        var started: Intent? = null
        pumpUntil {
            started = started ?: generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull(matches)
            started != null
        }
        return started!!
    }

    @Test
    fun offerwallShowsTheServersPageForThisDeviceAndClosesWithBack() {
        server.config = server.config.replace("\"runtime\": {", "\"runtime\": {\"ofw_type\": 1,")
        val activity = start()
        SayKitBridge.showOfferwall("store")
        val offerwall = Robolectric.buildActivity(OfferwallActivity::class.java, activity.awaitStarted { it.component?.className == OfferwallActivity::class.java.name }).setup()
        val page = android.net.Uri.parse(shadowOf(offerwall.get().findViewById<WebView>(R.id.sk_web_view)).lastLoadedUrl)
        assertEquals("${server.url}/offer.example/offerwall", page.buildUpon().clearQuery().build().toString())
        assertEquals(listOf("store", ServiceLocator.deviceId.value), listOf(page.getQueryParameter("placement"), page.getQueryParameter("idfv")))
        assertTrue(URL(page.toString()).readText().contains("<p>Placement: store</p>"))

        offerwall.get().findViewById<View>(R.id.sk_back_button)!!.performClick()
        assertTrue(offerwall.get().isFinishing)
        offerwall.destroy()
        SayKit.attachActivity(activity)
        SayKitBridge.showOfferwall("store")
        activity.awaitStarted { it.component?.className == OfferwallActivity::class.java.name }
        RemoteConfigStore.config.runtime.ofw_type = 0
    }

    @Test
    fun catalogueOfTheServedConfigOpensWithThePlacementAndParams() {
        val activity = start()
        pumpUntil { ServiceLocator.catalogueLoader.url != null }
        SayKitBridge.showSayCatalogue("menu", """{"level":3}""")
        pumpUntil { catalogueShown.isNotEmpty() }
        assertEquals(listOf(true), catalogueShown)
        val page = activity.awaitStarted { it.action == Intent.ACTION_VIEW }.dataString!!
        assertEquals("${server.url}/catalogue.example/catalogue?placement=menu&params=%7B%22level%22%3A3%7D", page)
        assertTrue(URL(page).readText().contains("<p>Params: {\"level\":3}</p>"))
    }
}
