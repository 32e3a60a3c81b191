/*
 * Tests the startup job and related startup services under Robolectric, with analytics running.
 * setUp resets the remote config store, starts analytics and records each init state the
 * initializer reports after that. Starting analytics builds the graph and runs the initializer's
 * start. runInit launches initJob on the logic scope and pumps until it completes. The tests then
 * read uploaded events with awaitEvent, check the exit report built from the previous session's
 * preferences, and drive the app update dialog.
 */
package pellevan.saykit

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pellevan.saykit.internal.InitializerImpl
import pellevan.saykit.internal.RemoteConfig
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.pumpUntil
import pellevan.saykit.internal.await
import pellevan.saykit.internal.awaitEvent
import pellevan.saykit.internal.long
import pellevan.saykit.internal.sentBatches
import pellevan.saykit.internal.server
import pellevan.saykit.internal.startAnalytics
import pellevan.saykit.internal.stopAnalytics
import pellevan.saykit.internal.text

@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    /**
     * Filled by initStateChangedCallback, which is set only after the start has run.
     */
    private val states = mutableListOf<SayKitInitState>()
    private lateinit var initializer: InitializerImpl

    @Before
    fun setUp() {
        RemoteConfigStore.config = RemoteConfig()
        RemoteConfigStore.initialized = false
        // The graph starts the initializer and runs its start.
        startAnalytics()
        initializer = ServiceLocator.initializer
        initializer.initStateChangedCallback = SayKitInitStateChangedCallback { states += it }
    }

    @After
    fun tearDown() {
        stopAnalytics()
    }

    private fun runInit(config: SayKitConfig = SayKitConfig()) {
        val job = ServiceLocator.coroutineScopeLogic.launch {
            // "env=1" is the value the app_start event reports in extra2.
            initJob(config, "env=1", ServiceLocator.currentDuration.value)
        }
        pumpUntil { job.isCompleted }
    }

    @Test
    fun initRunsEveryStepToDone() {
        runInit(SayKitConfig(overrideAnalyticSegment = 3))
        assertEquals(SayKitInitState.Done, initializer.state)
        assertEquals(
            // The start has run already; the config's run repeats the state it left behind.
            listOf(
                SayKitInitState.RemoteConfig, SayKitInitState.Consent, SayKitInitState.Idfa,
                SayKitInitState.Gdpr, SayKitInitState.Done,
            ),
            states,
        )
        assertEquals("example-1", RemoteConfigStore.config.runtime.hash)
        // This first run counts one session.
        assertEquals(1, ServiceLocator.storage.sessionCount)
        assertEquals("env=1", awaitEvent("app_start").text("extra2"))
        // The overrideAnalyticSegment of 3 is reported as int1 of override_segment.
        assertEquals(3, awaitEvent("override_segment").long("int1"))
        assertEquals(1, awaitEvent("saykit_loaded").long("int2"))
        // A first launch has no earlier session to report, and no store installed the app.
        assertEquals(0, awaitEvent("play_store").long("int1"))
        assertTrue(server.received.none { "sk_app_exit" in it.body })
    }

    @Test
    fun theNextLaunchReportsHowThePreviousSessionEnded() {
        val application = ServiceLocator.application
        // Stores the previous session's id, state and last-seen time. commit writes them at once,
        // before runInit reads them.
        ServiceLocator.preferences.edit()
            .putString("SAYKIT_LAST_SESSION", "session-1")
            .putString("SAYKIT_LAST_APP_SESSION", "started")
            .putString("SAYKIT_LAST_TIME", "last-seen")
            .commit()
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Records an ANR exit for the package. Its reason code comes back as a string in extra1.
        shadowOf(activityManager).addApplicationExitInfo(application.packageName, 1, ApplicationExitInfo.REASON_ANR, 0)
        // Sets the Play Store as the installer, so the play_store event reports its package in
        // extra1.
        shadowOf(application.packageManager).setInstallSourceInfo(application.packageName, STORE, STORE)
        runInit()
        val exit = awaitEvent("sk_app_exit")
        assertEquals(
            listOf("session-1", "started", "last-seen", ApplicationExitInfo.REASON_ANR.toString()),
            listOf("placement", "reward", "products_ids", "extra1").map { exit.text(it) },
        )
        assertEquals(STORE, awaitEvent("play_store").text("extra1"))
        // This session is the one the next launch reports, up to when the app last went to the
        // background.
        assertEquals(ServiceLocator.sessionId.get(), ServiceLocator.preferences.getString("SAYKIT_LAST_SESSION", null))
        // Backgrounding an activity sends sk_app_minimized with int1 1 and replaces the stored
        // SAYKIT_LAST_TIME.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().pause().stop()
        await { sentBatches().flatten().any { it.text("event") == "sk_app_minimized" && it.long("int1") == 1L } }
        await { ServiceLocator.preferences.getString("SAYKIT_LAST_TIME", null) != "last-seen" }
    }

    @Test
    fun theAppUpdatePopupOpensTheStorePageOrIsClosed() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Attached so the popup has an activity to show over and to start the store page from.
        ServiceLocator.activityTracker.attach(activity)
        val manager = ServiceLocator.appUpdateManager

        val accepted = ServiceLocator.coroutineScopeLogic.launch { manager.show() }
        pumpUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Pressing the update button ends show(), opens the app's market details page and sends an
        // accept event.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sk_app_update_button)!!.performClick()
        pumpUntil { accepted.isCompleted }
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("market://details?id=" + activity.packageName, page.dataString)
        awaitEvent("sk_app_update_popup_accept")

        val closed = ServiceLocator.coroutineScopeLogic.launch { manager.show() }
        pumpUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Cancelling the dialog also ends show(), this time with a cancel event.
        ShadowDialog.getLatestDialog().cancel()
        pumpUntil { closed.isCompleted }
        awaitEvent("sk_app_update_popup_cancel")
    }

    private companion object {
        /**
         * The Play Store package, used as both the initiating and the installing package.
         */
        const val STORE = "com.android.vending"
    }
}
