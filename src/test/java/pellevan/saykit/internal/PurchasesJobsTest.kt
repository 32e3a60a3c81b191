package pellevan.saykit.internal

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.disablePremiumJob
import pellevan.saykit.enablePremiumJob

/**
 * The purchases area's jobs as the facade drives them.
 */
@RunWith(RobolectricTestRunner::class)
class PurchasesJobsTest {
    @After
    fun stop() = stopAnalytics()

    @Test
    fun enableAndDisablePremium() {
        startAnalytics()
        val premiums = (ServiceLocator.premiumManager as PremiumManagerImpl).premiums
        assertFalse(premiums.value)

        runBlocking { enablePremiumJob(true) }
        assertTrue(premiums.value)
        assertEquals("Offerwall", awaitEvent("premium_enabled").text("placement"))

        runBlocking { disablePremiumJob(false) }
        assertFalse(premiums.value)
        assertNull(awaitEvent("premium_disabled").text("placement"))
    }
}
