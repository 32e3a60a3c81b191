/*
 * Drives the banner's jobs under Robolectric and judges them by the views under the activity's
 * content, the banner ad manager's flows and log lines from the ad classes and the event sender.
 * setUp builds the graph, waits for its initializer to reach the remote config state, sets a
 * config with one banner unit and attaches a fresh activity; tearDown cancels the graph's scope
 * and restores the config and bids. Tests let the main looper run pending work through pumpUntil,
 * and loadBanner starts the ads with the automatic banner off so each test chooses when the banner
 * shows.
 */
package pellevan.saykit

import android.app.Application
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.amazon.device.ads.ApsStandIn
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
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
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.internal.RemoteConfig
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.pumpUntil
import pellevan.saykit.internal.finishStart

@RunWith(RobolectricTestRunner::class)
class BannerJobsTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: ComponentActivity
    /**
     * The graph's logic scope; the tests' async blocks run on it, so tearDown's cancel of its job
     * also ends anything a test left waiting.
     */
    private lateinit var scope: CoroutineScope

    @Before
    fun setUp() {
        ServiceLocator.initialize(application)
        finishStart()
        scope = ServiceLocator.coroutineScopeLogic
        // The graph's initializer sets the logger before it turns to the remote config; the
        // tests' logger follows it.
        pumpUntil(5000) { ServiceLocator.initializer.state == SayKitInitState.RemoteConfig }
        ServiceLocator.logger.enabled = true
        RemoteConfigStore.config = RemoteConfig().apply { ads_settings.banner_ad_unit_ids = listOf("banner-unit") }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ServiceLocator.activityTracker.attach(activity)
    }

    @After
    fun tearDown() {
        // The graph's work may be waiting for the main thread, which runs it here.
        val work = scope.coroutineContext.job
        work.cancel()
        // Waits up to 5000 ms for the cancelled job to complete before the database under it is
        // closed.
        pumpUntil(5000) { work.isCompleted }
        ServiceLocator.analyticsDatabase.close()
        // ServiceLocator, RemoteConfigStore and ApsStandIn are objects shared by every test in the
        // process, so their config and bids are reset for the next test.
        RemoteConfigStore.config = RemoteConfig()
        ApsStandIn.bids.clear()
    }

    /**
     * Runs block on the logic scope and pumps the main looper until it completes, at most 5000 ms;
     * getCompleted returns its value or rethrows its exception, and throws if the wait ran out
     * first.
     */
    private fun <T> pump(block: suspend () -> T): T {
        val result = scope.async { block() }
        pumpUntil(5000) { result.isCompleted }
        @Suppress("OPT_IN_USAGE")
        return result.getCompleted()
    }

    private fun bannerViews(): List<MaxAdView> = adViews().filterIsInstance<MaxAdView>()

    /**
     * Collects the children of each ViewGroup placed straight under content, one level deep; one
     * container holding one banner yields a one-view list.
     */
    private fun adViews(): List<android.view.View> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<ViewGroup>()
            .flatMap { container -> (0 until container.childCount).map { container.getChildAt(it) } }
    }

    /** Starts the ads, which load the banner, without the banner showing on its own. */
    private fun loadBanner() {
        // This replaces the whole local config, so a disableBanner set by an earlier step is
        // cleared too.
        ServiceLocator.localConfig.config = SayKitConfig(disableAutoBanner = true)
        pump { ServiceLocator.adManager.start() }
        // Returns once the banner layout reports ready, at most 5000 ms, so a later showBannerJob
        // has a loaded banner to put up.
        pumpUntil(5000) { ServiceLocator.bannerLayout.readyState.value }
    }

    @Test
    fun showBannerPutsTheBannerAtTheBottomAndReportsItsImpression() {
        loadBanner()
        val banner = ServiceLocator.bannerAdManager
        // The three collectors start before showBannerJob so they are already waiting when it
        // emits; each first() completes on one value.
        val displayed: Deferred<SayKitAdDisplayedData> = scope.async { banner.displayedFlow.first() }
        val shown: Deferred<SayKitAdShownData> = scope.async { banner.shownFlow.first() }
        val paid: Deferred<SayKitAdRevenuePaidData> = scope.async { banner.revenuePaidFlow.first() }
        pump { showBannerJob() }
        pumpUntil(5000) { displayed.isCompleted && shown.isCompleted && paid.isCompleted }

        val view = bannerViews().single()
        val dpi = ServiceLocator.systemInfo.calculateScreen().dpi
        // A 50 dp height in pixels: at 160 dpi that is 50 px, at 480 dpi 480 * 50 / 160 = 150 px.
        assertEquals(dpi * 50 / 160, view.layoutParams.height)
        @Suppress("OPT_IN_USAGE")
        assertEquals("banner-unit", displayed.getCompleted().ad_unit_id)
        @Suppress("OPT_IN_USAGE")
        assertEquals("stand-in", shown.getCompleted().networkName)
        @Suppress("OPT_IN_USAGE")
        assertEquals("banner-unit", paid.getCompleted().adUnitId)
        assertTrue(ShadowLog.getLogs().any { "[EventSender] show_banner" in it.msg })
        // banner_imp comes after the show returns, so it is awaited rather than checked at once;
        // the trailing space keeps a longer event name beginning with banner_imp from matching.
        pumpUntil(5000) { ShadowLog.getLogs().any { "[EventSender] banner_imp " in it.msg } }
    }

    @Test
    fun hideBannerTakesTheBannerOffTheActivity() {
        loadBanner()
        pump { showBannerJob() }
        pumpUntil(5000) { bannerViews().isNotEmpty() }
        pump { hideBannerJob() }
        pumpUntil(5000) { bannerViews().isEmpty() }
        assertFalse(ServiceLocator.bannerLayout.isVisible.value)
    }

    @Test
    fun showIsRefusedToPremiumUsersWhenTheConfigDisablesBannersAndBeforeAdsStart() {
        val banner = ServiceLocator.bannerAdManager
        banner.show()
        assertFalse("ads not started", ServiceLocator.bannerLayout.isVisible.value)

        loadBanner()
        // Each refusal is set, checked and undone before the next, so each assert tests only its
        // own reason.
        RemoteConfigStore.config.ads_settings.banner_disabled = 1
        banner.show()
        assertFalse("remote config", ServiceLocator.bannerLayout.isVisible.value)
        RemoteConfigStore.config.ads_settings.banner_disabled = 0

        ServiceLocator.premiumState.setEnabled(true)
        banner.show()
        assertFalse("premium", ServiceLocator.bannerLayout.isVisible.value)
        ServiceLocator.premiumState.setEnabled(false)

        // This replaces the config loadBanner set; the game's disableBanner is checked through
        // showBannerJob rather than show.
        ServiceLocator.localConfig.config = SayKitConfig(disableBanner = true)
        pump { showBannerJob() }
        assertFalse("game config", ServiceLocator.bannerLayout.isVisible.value)
    }

    @Test
    fun theBannerShowsOnItsOwnUnlessTheGameShowsIt() {
        // No loadBanner here, so nothing sets disableAutoBanner and starting the ads alone must
        // bring up a banner view.
        pump { ServiceLocator.adManager.start() }
        pumpUntil(5000) { bannerViews().isNotEmpty() }
        assertTrue(ServiceLocator.bannerLayout.isVisible.value)
    }

    @Test
    fun eachRefreshOfAShownWebBannerPutsItsNewBannerOnTheActivity() {
        // A refresh timeout of 10; each of the two rounds below waits up to 30000 ms for a new
        // banner view to replace the old.
        RemoteConfigStore.config.ads_settings.banner_refresh_timeout = 10
        loadBanner()
        pump { showBannerJob() }
        pumpUntil(5000) { bannerViews().isNotEmpty() }
        var shown = bannerViews().single()
        repeat(2) {
            // !== compares identity and singleOrNull needs exactly one view, so a round ends only
            // when one different view has replaced the old.
            pumpUntil(30000) { bannerViews().singleOrNull().let { it != null && it !== shown } }
            shown = bannerViews().single()
        }
    }

    @Test
    fun aBiddingUnitWalksItsFloorsAndItsNoFillLeavesTheBaseBannerOnShow() {
        RemoteConfigStore.config.ads_settings.apply {
            // bid-unit comes first with two floors, tried from 1.0 down to 0.5; base-unit follows
            // it.
            banner_ad_unit_ids = listOf("bid-unit", "base-unit")
            banner_floor = listOf(1.0f, 0.5f)
        }
        loadBanner()
        val adViewLogs = { ShadowLog.getLogsForTag("MaxAdView").map { it.msg } }
        pumpUntil(5000) { "onAdLoadFailed bid-unit floor=0.5" in adViewLogs() }
        val floors = adViewLogs().filter { it.startsWith("bid-unit extra jC7Fp") }
        // One load per floor, in list order, each logged with its floor as an extra.
        assertEquals(listOf("bid-unit extra jC7Fp=1.0", "bid-unit extra jC7Fp=0.5"), floors)
        pumpUntil(5000) { ServiceLocator.bannerNoFillTracker.noFillTime != null }
        // Each view that found no fill is let go.
        assertEquals(2, adViewLogs().count { it == "destroy bid-unit" })

        val displayed = scope.async { ServiceLocator.bannerAdManager.displayedFlow.first() }
        pump { showBannerJob() }
        pumpUntil(5000) { displayed.isCompleted }
        @Suppress("OPT_IN_USAGE")
        assertEquals("base-unit", displayed.getCompleted().ad_unit_id)
    }

    @Test
    fun nativeAdUnitsShowANativeBannerThatRefreshesAtTheNativeTimeout() {
        RemoteConfigStore.config.ads_settings.apply {
            banner_ad_unit_ids = emptyList()
            native_ad_unit_ids = listOf("native-unit")
            native_refresh_timeout = 10
            // A web refresh at this timeout would not come within the test.
            banner_refresh_timeout = 600
        }
        loadBanner()
        val paid = scope.async { ServiceLocator.bannerAdManager.revenuePaidFlow.first() }
        // The facade's call, which the bridge's showBanner launches; SayKitBridge itself is left
        // to SayKitBridgeTest, as its first use registers the game's callbacks once per process.
        pump { SayKit.showBanner() }
        pumpUntil(5000) { adViews().any { it is MaxNativeAdView } && paid.isCompleted }
        val first = adViews().single() as MaxNativeAdView
        @Suppress("OPT_IN_USAGE")
        assertEquals("native-unit", paid.getCompleted().adUnitId)

        // Waits up to 20000 ms for a different native view to take the single slot, which is the
        // refresh at the native timeout.
        pumpUntil(20000) { adViews().singleOrNull().let { it is MaxNativeAdView && it !== first } }
        val loaderLogs = ShadowLog.getLogsForTag("MaxNativeAdLoader").map { it.msg }
        // Exactly two loads, the first banner and its refresh, and the replaced native ad is
        // destroyed.
        assertEquals(2, loaderLogs.count { it == "loadAd native-unit" })
        assertTrue("destroy native-unit" in loaderLogs)
    }

    @Test
    fun anAmazonSlotIsAskedForABidAndTheBannerLoadsWithoutOne() {
        RemoteConfigStore.config.ads_settings.apply {
            amazon_banner_slot_id = "aps-banner"
            amazon_leader_slot_id = "aps-leader"
        }
        loadBanner()
        // Only the aps-banner slot is checked in the request log, at size 320x50, though the
        // leader slot is set as well.
        assertTrue(ShadowLog.getLogsForTag("DTBAdRequest").any { "loadAd slot=aps-banner size=320x50" in it.msg })
        // No bid sits in ApsStandIn.bids, so the load carries an amazon_ad_error extra instead of
        // a response.
        assertTrue(ShadowLog.getLogsForTag("MaxAdView").any { it.msg.startsWith("banner-unit localExtra amazon_ad_error=") })
        pumpUntil(5000) { ShadowLog.getLogs().any { "[EventSender] aps_banner_error " in it.msg } }
    }

    @Test
    fun anAmazonBidGoesWithTheBannerLoad() {
        RemoteConfigStore.config.ads_settings.amazon_banner_slot_id = "aps-banner"
        val bid = DTBAdResponse("https://aps.example/impression")
        ApsStandIn.bids["aps-banner"] = bid
        loadBanner()
        // The bid object, by its text, is passed as the amazon_ad_response extra.
        assertTrue(ShadowLog.getLogsForTag("MaxAdView").any { it.msg == "banner-unit localExtra amazon_ad_response=$bid" })
        pumpUntil(5000) { ShadowLog.getLogs().any { "[EventSender] aps_banner_loaded " in it.msg && "https://aps.example/impression" in it.msg } }
    }
}
