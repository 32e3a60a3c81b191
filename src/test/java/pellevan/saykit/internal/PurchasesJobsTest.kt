/*
 * Tests the premium, subscription-center, offer-tracking and catalogue jobs, called directly or
 * through the Unity bridge. Each checks one kind of effect: the premium flag, the analytics event
 * that was sent (read back by name with awaitEvent), or the Intent started on the attached
 * activity. Every test starts analytics first, and the After hook stops it. Jobs that need the
 * main thread go through runOnLogic; the rest run under plain runBlocking.
 */
package pellevan.saykit.internal

import android.os.Looper
import androidx.activity.ComponentActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.bridge.unity.SayKitBridge
import pellevan.saykit.disablePremiumJob
import pellevan.saykit.enablePremiumJob
import pellevan.saykit.openSubscriptionCenterJob
import pellevan.saykit.sayCatalogueShowJob

/**
 * The purchase jobs as the facade drives them.
 */
@RunWith(RobolectricTestRunner::class)
class PurchasesJobsTest {
    @After
    fun stop() = stopAnalytics()

    /** Runs the job on the logic scope, letting the main thread work until it ends. */
    private fun runOnLogic(job: suspend () -> Unit) {
        val launched = ServiceLocator.coroutineScopeLogic.launch { job() }
        val deadline = System.currentTimeMillis() + 5000
        while (!launched.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(launched.isCompleted)
    }

    @Test
    fun enableAndDisablePremium() {
        startAnalytics()
        // The cast reaches the premiums flow so its current value can be read between jobs.
        val premiums = (ServiceLocator.premiumManager as PremiumManagerImpl).premiums
        assertFalse(premiums.value)

        // The Boolean chooses the placement that is recorded: true puts "Offerwall" on
        // premium_enabled, while false leaves placement absent on premium_disabled, as the asserts
        // below expect.
        runBlocking { enablePremiumJob(true) }
        assertTrue(premiums.value)
        assertEquals("Offerwall", awaitEvent("premium_enabled").text("placement"))

        runBlocking { disablePremiumJob(false) }
        assertFalse(premiums.value)
        assertNull(awaitEvent("premium_disabled").text("placement"))
    }

    @Test
    fun subscriptionCenterOpensForTheProductOfThisApp() {
        startAnalytics()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ServiceLocator.activityTracker.attach(activity)

        // With a product id the URL carries sku=gold and this app's package. With an empty id it
        // is the bare subscriptions page.
        runOnLogic { openSubscriptionCenterJob("gold") }
        assertEquals(
            "https://play.google.com/store/account/subscriptions?sku=gold&package=${activity.packageName}",
            shadowOf(activity).nextStartedActivity.dataString,
        )
        runOnLogic { openSubscriptionCenterJob("") }
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun offersAreTracked() {
        startAnalytics()
        // Padding and blanks are cleaned: " shop " arrives as "shop", and a lone space arrives as
        // no value, so extra2 reads null.
        SayKitBridge.trackInAppOffer(" shop ", " ")
        SayKitBridge.trackSayCatalogueOffer("menu")
        val event = awaitEvent("inapp_offer")
        assertEquals(listOf("shop", null), listOf(event.text("extra1"), event.text("extra2")))
        assertEquals("menu", awaitEvent("saycatalogue_offer").text("extra1"))
    }

    @Test
    fun catalogueAnswersNotShown() {
        startAnalytics()
        var shown: Boolean? = null
        // The callback must run with false; shown staying null would mean it never ran at all.
        runOnLogic { sayCatalogueShowJob("menu", null) { shown = it } }
        assertEquals(false, shown)
    }
}
