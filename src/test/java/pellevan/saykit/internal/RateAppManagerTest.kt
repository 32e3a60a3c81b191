/*
 * Checks that a review request runs the review flow over the attached activity, and that the shown
 * flag is stored so that a new process sees it. The last two lines under the ReviewManager log tag
 * give the calls in order: requestReviewFlow with the package name, then launchReviewFlow with the
 * activity's class.
 */
package pellevan.saykit.internal

import android.app.Application
import androidx.activity.ComponentActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RateAppManagerTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun reviewRunsOverTheCurrentActivityAndShownOutlivesTheSession() = runBlocking {
        ServiceLocator.initialize(application)
        val rateApp = ServiceLocator.rateAppManager
        assertFalse(rateApp.shown.value)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ServiceLocator.activityTracker.attach(activity)
        rateApp.shown.value = true
        withTimeout(5000) { rateApp.requestReview() }
        assertEquals(
            listOf("requestReviewFlow ${application.packageName}", "launchReviewFlow ${ComponentActivity::class.java.name}"),
            ShadowLog.getLogsForTag("ReviewManager").map { it.msg }.takeLast(2)
        )
        // Storage may be written after requestReview returns, so the test polls every 10 ms for up
        // to 5 s. Reinitializing over restartedApplication before that could read the old value.
        withTimeout(5000) { while (!ServiceLocator.storage.rateAppShown) delay(10) }
        ServiceLocator.initialize(restartedApplication())
        assertTrue(ServiceLocator.rateAppManager.shown.value)
    }
}
