/*
 * Opens the offerwall through showOfferwallJob on the logic scope, and reads Robolectric's queue
 * of started activities to see whether OfferwallActivity was launched and with which extras.
 * ofw_type and offerwall_ping_time are set in the shared remote config per test and reset to 0
 * afterwards. The reward test puts rewards for this device on the test server, then waits for the
 * manager's callback and for the analytic events. untilDone launches a job and pumps the main
 * looper until that job completes.
 */
package pellevan.saykit.internal

import androidx.activity.ComponentActivity
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.feature.offerwall.OfferwallActivity
import pellevan.saykit.showOfferwallJob

/**
 * The offerwall as the facade opens it, and its rewards as the server reports them.
 */
@RunWith(RobolectricTestRunner::class)
class OfferwallTest {
    private val manager get() = ServiceLocator.offerwallManager

    @Before
    fun start() = startAnalytics()

    @After
    fun stop() {
        // RemoteConfigStore.config is shared between tests, so both runtime values are set back to
        // 0 here.
        RemoteConfigStore.config.runtime.ofw_type = 0
        RemoteConfigStore.config.runtime.offerwall_ping_time = 0
        stopAnalytics()
    }

    private fun untilDone(timeoutMs: Long = 5000, job: suspend () -> Unit) {
        val launched = ServiceLocator.coroutineScopeLogic.launch { job() }
        pumpUntil(timeoutMs) { launched.isCompleted }
    }

    @Test
    fun showOfferwallOpensOneScreenAtATimeWhenTheConfigHasOne() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ServiceLocator.activityTracker.attach(activity)

        // With ofw_type at 0 the job starts no activity.
        untilDone { showOfferwallJob(" shop ") }
        assertNull(shadowOf(activity).nextStartedActivity)

        RemoteConfigStore.config.runtime.ofw_type = 1
        untilDone { showOfferwallJob(" shop ") }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(OfferwallActivity::class.java.name, intent.component!!.className)
        // The placement arrives trimmed, and no_ads is false when it is not passed.
        assertEquals("shop", intent.getStringExtra("placement"))
        assertEquals(false, intent.getBooleanExtra("no_ads", true))
        // While the first offerwall screen is still open, a second call starts nothing.
        untilDone { showOfferwallJob("shop", true) }
        assertNull(shadowOf(activity).nextStartedActivity)

        val offerwall = Robolectric.buildActivity(OfferwallActivity::class.java, intent).setup()
        offerwall.get().finish()
        offerwall.destroy()
        // The game's activity is the current one again, as when it comes back to the front.
        ServiceLocator.activityTracker.attach(activity)
        untilDone { showOfferwallJob("menu", true) }
        assertEquals(true, shadowOf(activity).nextStartedActivity.getBooleanExtra("no_ads", false))
    }

    @Test
    fun rewardsTheServerHoldsReachTheGameOnce() {
        RemoteConfigStore.config.runtime.ofw_type = 1
        RemoteConfigStore.config.runtime.offerwall_ping_time = 1
        val rewards = """[{"taskId":"t1","reward":50}]"""
        // The server keys its rewards by this device's id.
        server.offerwallRewards[ServiceLocator.deviceId.value] = rewards
        val received = mutableListOf<String>()
        manager.rewardReceivedCallback = pellevan.saykit.SayKitOfferwallRewardReceivedCallback { received += it }

        ServiceLocator.coroutineScopeLogic.launch { manager.initOfferwall() }
        // The poll is given up to 10 s to deliver the rewards to the callback.
        pumpUntil(10_000) { received.isNotEmpty() }
        assertEquals(listOf(rewards), received)
        assertEquals(rewards, awaitEvent("sk_offerwall_live_result").text("extra1"))

        // The next poll finds none, and polling stops.
        await { sentBatches().flatten().any { it.text("extra1") == "No tasks" } }
        // The callback has still received the rewards only once.
        assertEquals(listOf(rewards), received)
    }
}
