/*
 * Drives interstitial and rewarded ads through fullscreenAdManager, with mediation backed by
 * FullscreenAdStandIn. configure writes a remote config with two ad units, a place that shows
 * (level_end) and a place that is off (shop_bonus), both in a default group with skip windows; it
 * then moves the clock an hour ahead and starts analytics. startAds launches adManager.start on
 * the logic scope, pumps until it has started and, by default, until both ads are loaded, and then
 * moves the clock past the 30 s start window. Results are read from the callbacks passed to the
 * show calls, from the manager's flows and from sent analytic events.
 */
package pellevan.saykit.internal

import com.google.gson.JsonParser
import com.applovin.mediation.ads.FullscreenAdStandIn
import java.time.Duration as JavaDuration
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.interstitialOfferJob
import pellevan.saykit.mediationDebuggerJob
import pellevan.saykit.rewardedOfferJob

/**
 * The fullscreen ads as the facade drives them: started by the ad manager, loaded and shown
 * through mediation (the MAX stand-in), closed through the caller's callback.
 */
@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    private val fullscreen get() = ServiceLocator.fullscreenAdManager
    private val mediation get() = ServiceLocator.mediation

    /**
     * adsSettings is inserted right after the rewarded unit id, so it must begin with a comma;
     * runtime goes inside the runtime object.
     */
    private fun configure(adsSettings: String = "", runtime: String = "") {
        RemoteConfigStore.config = """
            {"runtime": {$runtime},
             "ads_settings": {"interstitial_ad_unit_id": "inter-unit", "rewarded_ad_unit_id": "rewarded-unit" $adsSettings},
             "ads_places": [{"place": "level_end", "group": "default", "status": "skip"},
                            {"place": "shop_bonus", "group": "default", "status": "off"}],
             "ads_groups": [{"name": "default", "skipAfterStart": 30, "skipAfterInterstitial": 60, "skipAfterRewarded": 0}]}
        """.toRemoteConfig()
        // The device has been up for a while, so no ad closed within the skip windows.
        ShadowSystemClock.advanceBy(JavaDuration.ofHours(1))
        startAnalytics()
    }

    @After
    fun stop() {
        // Clearing the no-fill list keeps a unit that failed in one test from failing to load in
        // the next.
        FullscreenAdStandIn.noFillAdUnitIds.clear()
        // Work that waits for the main thread ends only while the main looper runs.
        val work = ServiceLocator.coroutineScopeLogic.coroutineContext.job
        work.cancel()
        pumpUntil { work.isCompleted }
        stopAnalytics()
    }

    private fun startAds(awaitLoaded: Boolean = true) {
        ServiceLocator.coroutineScopeLogic.launch { ServiceLocator.adManager.start() }
        pumpUntil { ServiceLocator.adManager.started.value }
        // Tests whose rewarded unit never fills pass false here, because waiting for both ads to
        // load would never end for them.
        if (awaitLoaded) pumpUntil { mediation.isInterstitialReady() && mediation.isRewardedReady() }
        // Past the start window of the default group.
        ShadowSystemClock.advanceBy(JavaDuration.ofSeconds(31))
    }

    /**
     * Collection starts at once on the Unconfined dispatcher, so the subscription exists before
     * the show and catches its first emission; the Deferred is awaited later.
     */
    private fun <T> next(flow: Flow<T>) = CoroutineScope(Dispatchers.Unconfined).async { flow.first() }

    @Test
    fun showInterstitial() {
        configure()
        startAds()
        val shown = next(fullscreen.interstitialShownFlow)
        val displayed = next(fullscreen.interstitialDisplayedFlow)
        val paid = next(fullscreen.interstitialRevenuePaidFlow)
        var closed = false
        // level_end has status skip but the windows have passed, so the show goes ahead and
        // returns true; the callback sets closed when the ad closes.
        assertTrue(fullscreen.showInterstitial("level_end", Duration.ZERO, false) { closed = true })
        pumpUntil { closed }
        runBlocking {
            assertEquals("stand-in", shown.await().networkName)
            assertEquals("inter-unit", displayed.await().ad_unit_id)
            assertEquals("inter-unit", paid.await().adUnitId)
        }
        // extra1 of interstitial_close is a JSON object, and its ad_unit_id is read from it.
        assertEquals("inter-unit", awaitEvent("interstitial_close").text("extra1")?.let { JsonParser.parseString(it).asJsonObject.text("ad_unit_id") })
        // The close asks for the next ad at once.
        pumpUntil { mediation.isInterstitialReady() }
    }

    @Test
    fun showRewarded() {
        configure()
        startAds()
        var rewarded: Boolean? = null
        // The place " bonus " is trimmed, and the rewarded_tag event reports "bonus".
        assertTrue(fullscreen.showRewarded(" bonus ", false) { rewarded = it })
        pumpUntil { rewarded != null }
        assertEquals(true, rewarded)
        awaitEvent("rewarded_close")
        assertEquals("bonus", awaitEvent("rewarded_tag").text("extra1"))
    }

    @Test
    fun rewardedStateFollowsThePlaceAndTheLoadedAd() {
        configure()
        // Before any start nothing is loaded, so even a valid place answers NotLoaded.
        assertEquals(RewardedNotLoadedState, fullscreen.rewardedState("bonus"))
        startAds()
        assertEquals(RewardedReadyState, fullscreen.rewardedState("bonus"))
        // A null place also answers Ready when a rewarded ad is loaded.
        assertEquals(RewardedReadyState, fullscreen.rewardedState(null))
        assertEquals(RewardedSkippedState, fullscreen.rewardedState("shop_bonus"))
    }

    @Test
    fun interstitialsWaitOutTheStartAndRecentAdWindows() {
        configure()
        // Marks the start as now; 20 s later the request still falls inside the 30 s start window.
        fullscreen.startTime = ServiceLocator.currentDuration.value
        ShadowSystemClock.advanceBy(JavaDuration.ofSeconds(20))
        assertTrue(fullscreen.shouldSkip("level_end", false, Duration.ZERO))
        // A countdown of 10s shortens the 30s start window to 20s, inclusive.
        assertTrue(fullscreen.shouldSkip("level_end", false, 10.seconds))
        // 20 s elapsed plus an 11 s countdown makes 31 s, which is past 30 s, so the ad is not
        // skipped; with a 10 s countdown the total is exactly 30 s and the ad is still skipped.
        assertFalse(fullscreen.shouldSkip("level_end", false, 11.seconds))
        ShadowSystemClock.advanceBy(JavaDuration.ofSeconds(11))
        assertFalse(fullscreen.shouldSkip("level_end", false, Duration.ZERO))
        // The first request past the start window is remembered across sessions.
        assertTrue(ServiceLocator.preferences.getInt("SAYKIT_ANALYTIC_FIRST_INTERSTITIAL_SHOWN", 0) == 1)

        // After an interstitial closes, the 60 s skipAfterInterstitial window applies: at exactly
        // 60 s the ad is still skipped, and at 61 s it shows.
        fullscreen.lastInterstitialClose = ServiceLocator.currentDuration.value
        ShadowSystemClock.advanceBy(JavaDuration.ofSeconds(60))
        assertTrue(fullscreen.shouldSkip("level_end", false, Duration.ZERO))
        ShadowSystemClock.advanceBy(JavaDuration.ofSeconds(1))
        assertFalse(fullscreen.shouldSkip("level_end", false, Duration.ZERO))

        // Off places never show; unknown places fall back to the default group.
        assertTrue(fullscreen.shouldSkip("shop_bonus", false, Duration.ZERO))
        // The menu place is not in ads_places, yet the request is not skipped, because menu falls
        // back to the default group.
        assertFalse(fullscreen.shouldSkip("menu", false, Duration.ZERO))
        assertEquals("shop_bonus", awaitEvent("ads_off").text("extra1"))
        assertEquals("menu", awaitEvent("ads_place_not_found").text("extra1"))
    }

    @Test
    fun anInterstitialServesARewardedRequestWhenNoRewardedFills() {
        // The rewarded unit never fills, and interstitial_reward_enabled lets a loaded
        // interstitial serve rewarded requests.
        FullscreenAdStandIn.noFillAdUnitIds.add("rewarded-unit")
        configure(adsSettings = """, "interstitial_reward_enabled": 1""")
        startAds(awaitLoaded = false)
        pumpUntil { mediation.isInterstitialReady() }
        // A failed load asks again after a back-off, telling that the last ad was loaded.
        pumpUntil { sentBatches().flatten().any { it.text("event") == "rewarded_fetch" && it.long("int2") == 1L } }
        // The state is Ready even though no rewarded ad has loaded, because the ready interstitial
        // can serve the request.
        assertEquals(RewardedReadyState, fullscreen.rewardedState("bonus"))

        var rewarded: Boolean? = null
        assertTrue(fullscreen.showRewarded("bonus", false) { rewarded = it })
        pumpUntil { rewarded != null }
        assertEquals(true, rewarded)
        awaitEvent("sk_interstitial_reward")
        awaitEvent("rewarded_received")
    }

    @Test
    fun anInterstitialInPlaceOfARewardedRewardsOnlyAShowSeenForTheTimeout() {
        FullscreenAdStandIn.noFillAdUnitIds.add("rewarded-unit")
        // With a 5 s timeout, a show seen for 6 s earns the reward and a show seen for 0 s does
        // not.
        configure(adsSettings = """, "interstitial_reward_enabled": 1, "interstitial_reward_timeout": 5""")
        startAds(awaitLoaded = false)
        val rewards = mutableListOf<Boolean>()
        for (seenFor in listOf(0L, 6L, 0L)) {
            pumpUntil { mediation.isInterstitialReady() }
            // Each round moves the clock 61 s, which is beyond the group's 60 s
            // skipAfterInterstitial window.
            ShadowSystemClock.advanceBy(JavaDuration.ofSeconds(61))
            assertTrue(fullscreen.showRewarded("bonus", false) { rewards += it })
            // The ad closes when the main looper runs next.
            ShadowSystemClock.advanceBy(JavaDuration.ofSeconds(seenFor))
            // The loop waits until one more result than there was before this show has come back.
            val shows = rewards.size + 1
            pumpUntil { rewards.size == shows }
        }
        // A show closed at once earns nothing, however long ago the last one closed, and a
        // reward earned once does not carry over to the next show.
        assertEquals(listOf(false, true, false), rewards)
    }

    @Test
    fun lowMemoryHoldsInterstitialsBackUpToTheConfiguredCount() {
        // The memory check is on, with a configured count of 2.
        configure(runtime = """"ads_free_memory_check_enabled": 1, "ads_free_memory_count": 2""")
        val monitor = ServiceLocator.memoryMonitor
        // Memory is good before any low-memory signal.
        assertTrue(fullscreen.isMemoryGood(true))
        ServiceLocator.application.onLowMemory()
        ServiceLocator.application.onLowMemory()
        assertEquals(2, monitor.lowMemoryCount())
        // After two signals interstitials are held back, and the skip event reports the count of
        // 2; a third signal makes memory good again.
        assertFalse(fullscreen.isMemoryGood(true))
        assertEquals(2L, awaitEvent("interstitial_memory_skip").long("int1"))
        ServiceLocator.application.onLowMemory()
        assertTrue(fullscreen.isMemoryGood(true))
    }

    @Test
    fun offerJobs() {
        configure()
        runBlocking {
            // " menu " is trimmed, and the blank second argument " " leaves extra2 absent on the
            // event.
            interstitialOfferJob(" menu ", " ")
            rewardedOfferJob("shop", "coins")
        }
        awaitEvent("interstitial_offer").let {
            assertEquals("menu", it.text("extra1"))
            assertNull(it.text("extra2"))
        }
        assertEquals(listOf("shop", "coins"), awaitEvent("rewarded_offer").let { listOf(it.text("extra1"), it.text("extra2")) })
    }

    @Test
    fun mediationDebugger() {
        configure()
        // The debugger job is launched before the ads start, completes only after startAds has
        // run, and by then the mediation SDK reports that it is initialized.
        val job = ServiceLocator.coroutineScopeLogic.launch { mediationDebuggerJob() }
        startAds(awaitLoaded = false)
        pumpUntil { job.isCompleted }
        assertTrue(mediation.sdk.isInitialized)
    }
}
