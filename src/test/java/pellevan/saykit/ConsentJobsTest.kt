/*
 * Tests revokeGdprConsentJob by both routes: the SDK's own dialog, and the google_consent route.
 * Each test builds the graph, attaches a fresh activity and reads the outcome from consentStorage
 * and from the log lines of the mediation and UMP classes. resetConfig puts back the three remote
 * config fields the tests change, since RemoteConfigStore outlives a test.
 */
package pellevan.saykit

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.internal.pumpUntil

@RunWith(RobolectricTestRunner::class)
class ConsentJobsTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @After
    fun resetConfig() {
        RemoteConfigStore.config.gdpr.google_consent = 0
        RemoteConfigStore.config.runtime.consent_request_timeout = 0
        RemoteConfigStore.config.runtime.gdpr_privacy_url = ""
    }

    private fun attachActivity(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ServiceLocator.activityTracker.attach(activity)
        return activity
    }

    /**
     * The logged setHasUserConsent values in call order; a message that isn't exactly true, case
     * aside, becomes false.
     */
    private fun mediationConsents() =
        ShadowLog.getLogsForTag("AppLovinSdk").map { it.msg.removePrefix("setHasUserConsent ").toBoolean() }

    @Test
    fun revokeAsksAgainInTheSdkDialogAndStoresTheNewConsent() {
        ServiceLocator.initialize(application)
        RemoteConfigStore.config.runtime.gdpr_privacy_url = "https://studio.example/privacy-policy"
        val activity = attachActivity()
        val storage = ServiceLocator.consentStorage
        // Consent is given beforehand at time 100, so the revoke's change shows while the dialog
        // is open.
        storage.setConsentGiven(true)
        storage.setConsentTime(100)

        // Launched rather than awaited, so this thread can pump the looper and click the dialog
        // while the job waits for the player.
        val job = ServiceLocator.coroutineScopeLogic.launch { revokeGdprConsentJob() }
        pumpUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(storage.accepted)
        assertEquals("gdpr_popup_title", dialog.findViewById<TextView>(R.id.sk_consent_unity_title)!!.text)
        val check = dialog.findViewById<View>(R.id.sk_consent_unity_icon_accept)!!
        // Accept only selects the check icon; the job does not finish until OK is pressed below.
        dialog.findViewById<View>(R.id.sk_consent_unity_button_accept)!!.performClick()
        assertTrue(check.isSelected)
        // The footer opens the privacy link of the remote config.
        dialog.findViewById<View>(R.id.sk_consent_unity_privacy)!!.performClick()
        pumpUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://studio.example/privacy-policy", shadowOf(activity).nextStartedActivity.data.toString())
        dialog.findViewById<View>(R.id.sk_consent_unity_button_ok)!!.performClick()
        pumpUntil { job.isCompleted }

        assertFalse(dialog.isShowing)
        assertTrue(storage.accepted)
        // The consent time is replaced by a new one, not kept at 100.
        assertTrue(storage.acceptedAt > 1584621000)
        // Revoked first, then the check as the dialog shows it, then the player's choice.
        assertEquals(listOf(false, false, true), mediationConsents())
    }

    @Test
    fun revokeThroughGoogleConsentKeepsItRevokedWhenTheFormCannotBeHad() = runBlocking {
        ServiceLocator.initialize(application)
        attachActivity()
        RemoteConfigStore.config.gdpr.google_consent = 1
        // The revoke must still return within withTimeout's 5000 ms even though the consent form
        // cannot be had.
        RemoteConfigStore.config.runtime.consent_request_timeout = 10
        ServiceLocator.consentStorage.save()

        withTimeout(5000) { ServiceLocator.coroutineScopeLogic.launch { revokeGdprConsentJob() }.join() }

        assertFalse(ServiceLocator.consentStorage.accepted)
        // Not accepted, and the time stays the one save stored before the revoke.
        assertEquals(1584621000, ServiceLocator.consentStorage.acceptedAt)
        // Only the first word of each UMP message is compared: a reset, then one info update
        // request, and nothing else.
        assertEquals(listOf("reset", "requestConsentInfoUpdate"), ShadowLog.getLogsForTag("UMP").map { it.msg.substringBefore(' ') })
    }
}
