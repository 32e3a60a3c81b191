/*
 * Tests the Unity bridge end to end under Robolectric. Each test starts the SDK through
 * SayKitBridge with a real activity against a LocalServer. It then drives bridge calls and checks
 * what reaches the server, the game's SayKitBridgeCallback and the service graph. The game object
 * records config updates, product checks and catalogue results into lists that tests poll with
 * pumpUntil. tearDown cancels the logic scope's job and waits for it before it stops the server.
 * newProcess goes further and clears ServiceLocator's application and services through reflection,
 * so a test can start the SDK as a new process would.
 */
package pellevan.saykit

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.android.installreferrer.api.InstallReferrerClient
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import pellevan.bridge.unity.SayKitBridge
import pellevan.bridge.unity.SayKitBridgeCallback
import pellevan.saykit.feature.offerwall.OfferwallActivity
import pellevan.saykit.internal.AttributionStore
import pellevan.saykit.internal.RemoteConfig
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.awaitStart
import pellevan.saykit.internal.pumpUntil
import stubs.server.LocalServer

@RunWith(RobolectricTestRunner::class)
class SayKitBridgeTest {
    private lateinit var server: LocalServer
    /**
     * Filled by the game callback and polled by the test. CopyOnWriteArrayList lets writes and
     * reads come from different threads.
     */
    private val configPaths = CopyOnWriteArrayList<String>()
    private val checkedProducts = CopyOnWriteArrayList<String>()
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
        override fun onInAppProductChecked(result: String) {
            checkedProducts += result
        }
    }

    @Before
    fun setUp() {
        server = LocalServer.start()
        // Resets the config and the time of its last update request, so an earlier test's request
        // cannot hold back this test's update.
        RemoteConfigStore.config = RemoteConfig()
        RemoteConfigStore.lastUpdateRequestSec = 0
    }

    @After
    fun tearDown() {
        // The graph's work ends before the server.
        endWork()
        server.stop()
        // Clears static state the next test would otherwise inherit: the bridge's callback and the
        // Play Store referrer set by a test.
        SayKitBridge.setCallback(null)
        InstallReferrerClient.playStoreReferrer = null
    }

    /** The game's start: its activity attached, then the SDK started through the bridge. */
    private fun start(configJson: String = "{}"): ActivityController<ComponentActivity> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        SayKit.attachActivity(activity.get())
        SayKitBridge.setCallback(game)
        // Init finishes asynchronously, so start waits until the bridge reports it is initialized.
        SayKitBridge.initIfNeeded(configJson, "{}")
        pumpUntil { SayKitBridge.isInitialized() }
        return activity
    }

    @Test
    fun startReachesDoneAndServesTheConfig() {
        // With only the locator initialized and nothing started, the config timestamp reads -1.
        assertEquals(-1, run {
            ServiceLocator.initialize(RuntimeEnvironment.getApplication())
            SayKit.requestConfigTimestamp
        })
        start()
        assertEquals(SayKitInitState.Done, SayKit.initState)
        // Both timestamps and the game settings JSON come from the config the LocalServer serves.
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
        // The first call is accepted because the start's fetch was 16 s ago. The second, made at
        // once, is refused because fewer than 15 seconds have passed.
        assertTrue(SayKitBridge.requestRemoteConfigUpdate())
        assertFalse(SayKitBridge.requestRemoteConfigUpdate())
        pumpUntil { configPaths.isNotEmpty() }

        // Exactly one update reaches the game, carrying the config file's path, and the file holds
        // the new value.
        assertEquals(listOf(SayKit.remoteConfigPath), configPaths)
        assertTrue(File(SayKit.remoteConfigPath).readText().contains("1700000500"))
        assertEquals(1700000500, SayKitBridge.getRequestConfigTimestamp())
    }

    @Test
    fun migrationReloadsTheConfigForTheFacadesCallback() {
        start()
        // Saved so the bridge's own callback is put back after the test replaces it.
        val bridgeCallback = RemoteConfigStore.updatedCallback
        val updates = CopyOnWriteArrayList<Unit>()
        SayKit.Callbacks.setRemoteConfigUpdatedCallback { updates += Unit }
        try {
            // Cleared so only requests caused by the migration are checked: a live/migrate call
            // followed by a fresh config fetch.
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

    @Test
    fun purchaseCheckAnswersFailureForAPurchaseTheServerDidNotVerify() {
        start()
        // The server is asked to verify the purchase, and the game hears the empty string as the
        // result.
        SayKitBridge.checkInAppProduct("""{"price":1.99,"currency":"EUR","transactionId":"GPA.2"}""")
        pumpUntil { checkedProducts.isNotEmpty() }
        assertEquals(listOf(""), checkedProducts)
        assertTrue(server.received.any { it.path.startsWith("iap/verify/") })
    }

    @Test
    fun inPlayShowsTheAdAtTheGamesFrameUntilHidden() {
        start()
        // The served config names an in-play ad unit.
        pumpUntil { SayKitBridge.isInPlayAvailable() }
        // A zero width is refused, while the same call with a width shows the ad.
        assertFalse(SayKitBridge.showInPlay(40, 300, 0, 100))
        assertTrue(SayKitBridge.showInPlay(40, 300, 640, 100))
        val ad = ServiceLocator.inPlayController.ads.value.single()
        val content = ServiceLocator.activityTracker.currentActivity.value!!.findViewById<ViewGroup>(android.R.id.content)
        // The ad sits in a frame added to the activity's content view. The frame's margins and
        // size are the left, top, width and height the game passed.
        pumpUntil { (ad.parent as? View)?.parent === content }
        val frame = (ad.parent as View).layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(40, 300, 640, 100), listOf(frame.leftMargin, frame.topMargin, frame.width, frame.height))

        SayKitBridge.hideInPlay()
        pumpUntil { ad.parent == null }
        // Once premium is on, in-play is refused even with a valid frame.
        SayKitBridge.enablePremium()
        pumpUntil { SayKitBridge.isPremium() }
        assertFalse(SayKitBridge.showInPlay(40, 300, 640, 100))
    }

    @Test
    fun aPremiumPlayerIsShownNoInterstitial() {
        start()
        // Waits for an interstitial to be ready, so the premium state is the only thing left to
        // refuse the show.
        pumpUntil { ServiceLocator.mediation.isInterstitialReady() }
        // Past the config's start and recent-ad windows.
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(61))
        SayKitBridge.enablePremium()
        pumpUntil { SayKitBridge.isPremium() }
        // Premium refuses the show, and turning premium off lets the same call through.
        assertFalse(SayKitBridge.showInterstitial("level_end", 0))
        SayKitBridge.disablePremium()
        pumpUntil { !SayKitBridge.isPremium() }
        assertTrue(SayKitBridge.showInterstitial("level_end", 0))
    }

    @Test
    fun playingTimeGrowsOnlyWhileTheActivityIsStarted() {
        val activity = start()
        val before = SayKitBridge.getPlayingTime()
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(30))
        val played = SayKitBridge.getPlayingTime()
        // Playing time is counted in seconds on the shadow clock while the activity is started, so
        // 30 s more gives before + 30.
        assertEquals(before + 30, played)

        activity.pause().stop()
        // The tracker takes the stop on the logic thread.
        awaitStart()
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(30))
        // After the stop, another 30 s adds nothing.
        assertEquals(played, SayKitBridge.getPlayingTime())
    }

    @Test
    fun aSingleEventIsUploadedByTheServedTimer() {
        // The served timer interval is cut from 30 to 1 and the count trigger is raised to 1000.
        // An upload of quest_opened can then only come from the timer.
        server.config = server.config
            .replace("\"analytics_timer_interval\": 30", "\"analytics_timer_interval\": 1")
            .replace("\"analytics_events_trigger_count\": 10", "\"analytics_events_trigger_count\": 1000")
        start()
        // The start has uploaded its events; what follows waits for the timer.
        pumpUntil { server.received.any { "\"app_start\"" in it.body } }
        SayKitBridge.trackEvent("quest_opened", 1, 0, 0, 0, "", "", "", "")
        pumpUntil { server.received.any { "quest_opened" in it.body } }
    }

    /** Ends the graph's work; the main thread runs what that work waits on. */
    private fun endWork() {
        // Cancelling the logic scope's job cancels every coroutine launched in it, and pumpUntil
        // waits until all of them have completed.
        val work = ServiceLocator.coroutineScopeLogic.coroutineContext.job
        work.cancel()
        pumpUntil { work.isCompleted }
    }

    /** A new process: the last one's work has ended, the locator has no application and no services yet. */
    private fun newProcess() {
        endWork()
        // Sets ServiceLocator's private static application to null and empties its services map
        // through reflection, so the next start builds a new graph.
        ServiceLocator::class.java.getDeclaredField("application").apply { isAccessible = true }.set(null, null)
        (ServiceLocator::class.java.getDeclaredField("services").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun whatTheGameSetBeforeItsActivityAttachedStays() {
        newProcess()
        val states = CopyOnWriteArrayList<SayKitInitState>()
        // Set before any activity is attached. The states must still reach this callback up to
        // Done, and the flow read here must be the same object after start.
        SayKit.Callbacks.setInitStateChangedCallback { states += it }
        val displayed = SayKit.interstitialDisplayedFlow

        start()
        pumpUntil { states.lastOrNull() == SayKitInitState.Done }
        assertSame(displayed, SayKit.interstitialDisplayedFlow)
    }

    @Test
    fun onlyTheFirstLaunchIsAFirstStart() {
        InstallReferrerClient.playStoreReferrer = "utm_source=promo"
        // requests keeps the config, localization and live/attribution requests. firstStarts maps
        // each one to the first segment of its path and the first_start flag in its body.
        val requests = { server.received.filter { it.path.startsWith("config/") || it.path.startsWith("localization/") || it.path == "live/attribution" } }
        val firstStarts = { requests().map { it.path.substringBefore('/') to JsonParser.parseString(it.body).asJsonObject["first_start"].asBoolean }.toSet() }
        start("""{"attributionConfigUpdate":true}""")
        pumpUntil { requests().any { it.path == "live/attribution" } }
        // On the first launch all three kinds say first_start true, and the config request carries
        // the install referrer.
        assertEquals(setOf("config" to true, "localization" to true, "live" to true), firstStarts())
        assertTrue(requests().first { it.path.startsWith("config/") }.body.contains("\"install_referrer\":\"utm_source=promo\""))

        // The next launch keeps this one's preferences.
        newProcess()
        server.received.clear()
        // Reset so that this launch makes the attribution request again.
        AttributionStore.attributionReceived = false
        start("""{"attributionConfigUpdate":true}""")
        pumpUntil { requests().any { it.path == "live/attribution" } }
        // The second launch's requests all say first_start false.
        assertEquals(setOf("config" to false, "localization" to false, "live" to false), firstStarts())
        // The attribution request sends the referrer on every launch.
        assertFalse(requests().any { it.path != "live/attribution" && "install_referrer" in it.body })
    }

    /** The next activity that the game's activity starts and that matches. */
    private fun ComponentActivity.awaitStarted(matches: (Intent) -> Boolean): Intent {
        var started: Intent? = null
        pumpUntil {
            // Draws started activities from the shadow until one matches, dropping those that do
            // not. Once started is set, later pumps take no more from the queue.
            started = started ?: generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull(matches)
            started != null
        }
        return started!!
    }

    @Test
    fun offerwallShowsTheServersPageForThisDeviceAndClosesWithBack() {
        // Puts ofw_type 1 into the served config's runtime block, so the offerwall is on for this
        // test.
        server.config = server.config.replace("\"runtime\": {", "\"runtime\": {\"ofw_type\": 1,")
        val activity = start().get()
        SayKitBridge.showOfferwall("store")
        val offerwall = Robolectric.buildActivity(OfferwallActivity::class.java, activity.awaitStarted { it.component?.className == OfferwallActivity::class.java.name }).setup()
        val page = android.net.Uri.parse(shadowOf(offerwall.get().findViewById<WebView>(R.id.sk_web_view)).lastLoadedUrl)
        // The page is the server's offerwall URL with the placement, and the device id as idfv.
        assertEquals("${server.url}/offer.example/offerwall", page.buildUpon().clearQuery().build().toString())
        assertEquals(listOf("store", ServiceLocator.deviceId.value), listOf(page.getQueryParameter("placement"), page.getQueryParameter("idfv")))

        // The back button finishes the activity. After it is destroyed and the game's activity is
        // attached again, the offerwall can be shown a second time.
        offerwall.get().findViewById<View>(R.id.sk_back_button)!!.performClick()
        assertTrue(offerwall.get().isFinishing)
        offerwall.destroy()
        SayKit.attachActivity(activity)
        SayKitBridge.showOfferwall("store")
        activity.awaitStarted { it.component?.className == OfferwallActivity::class.java.name }
        // ofw_type is set back on the shared config store.
        RemoteConfigStore.config.runtime.ofw_type = 0
    }

    @Test
    fun aRewardEarnedInTheOfferwallReachesTheGameWhenItCloses() {
        server.config = server.config.replace("\"runtime\": {", "\"runtime\": {\"ofw_type\": 1, \"offerwall_ping_time\": 2,")
        val activity = start().get()
        // The bridge hands its callback to the first graph of this JVM only, so this graph's is set here.
        val offerwallRewards = CopyOnWriteArrayList<String>()
        SayKit.Callbacks.setOfferwallRewardReceivedCallback { offerwallRewards += it }
        // The start's poll finds none, and polling stops.
        pumpUntil { server.received.any { it.path == "api/v1/rewards" } && !ServiceLocator.rewardLoader.loadInProgress }
        val rewards = """[{"taskId":"t2","reward":20}]"""
        // Rewards are set for this device only after the first poll found none. They can only
        // arrive through the offerwall's close.
        server.offerwallRewards[ServiceLocator.deviceId.value] = rewards
        SayKitBridge.showOfferwall("store")
        val offerwall = Robolectric.buildActivity(OfferwallActivity::class.java, activity.awaitStarted { it.component?.className == OfferwallActivity::class.java.name }).setup()
        offerwall.get().findViewById<View>(R.id.sk_back_button)!!.performClick()
        offerwall.destroy()
        pumpUntil { offerwallRewards.isNotEmpty() }
        // The game receives the server's rewards JSON unchanged.
        assertEquals(listOf(rewards), offerwallRewards)
        RemoteConfigStore.config.runtime.ofw_type = 0
    }

    @Test
    fun catalogueOfTheServedConfigOpensWithThePlacementAndParams() {
        val activity = start().get()
        // Waits for the catalogue URL from the served config before asking to show it.
        pumpUntil { ServiceLocator.catalogueLoader.url != null }
        SayKitBridge.showSayCatalogue("menu", """{"level":3}""")
        pumpUntil { catalogueShown.isNotEmpty() }
        assertEquals(listOf(true), catalogueShown)
        val page = activity.awaitStarted { it.action == Intent.ACTION_VIEW }.dataString!!
        // The placement and params go into the query, with params URL-encoded: {"level":3} becomes
        // %7B%22level%22%3A3%7D.
        assertEquals("${server.url}/catalogue.example/catalogue?placement=menu&params=%7B%22level%22%3A3%7D", page)
    }
}
