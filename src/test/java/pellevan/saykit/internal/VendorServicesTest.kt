/*
 * Checks that the vendor SDKs are handed the values given: Crashlytics messages, custom keys and
 * exceptions, Firebase Analytics events and user properties, and a Facebook app event. Each result
 * is read back as the last line logged under that SDK's tag, so the expected strings are those
 * lines exactly.
 */
package pellevan.saykit.internal

import android.app.Application
import android.os.Bundle
import com.facebook.FacebookSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VendorServicesTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    /**
     * Throws NoSuchElementException if nothing was logged under tag, which fails the test.
     */
    private fun lastLog(tag: String) = ShadowLog.getLogsForTag(tag).last().msg

    @Test
    fun crashlyticsGetsMessagesKeysAndExceptions() {
        ServiceLocator.initialize(application)
        val crashlytics = ServiceLocator.crashlytics.crashlytics
        crashlytics.log("level 3")
        assertEquals("log level 3", lastLog("FirebaseCrashlytics"))
        crashlytics.setCustomKey("stage", "boss")
        assertEquals("setCustomKey stage=boss", lastLog("FirebaseCrashlytics"))
        crashlytics.recordException(IllegalStateException("broken"))
        assertEquals("recordException java.lang.IllegalStateException: broken", lastLog("FirebaseCrashlytics"))
    }

    @Test
    fun firebaseAnalyticsGetsEventsAndUserProperties() {
        ServiceLocator.initialize(application)
        val analytics = ServiceLocator.firebaseAnalytics.analytics
        analytics.logEvent("level_up", Bundle().apply { putFloat("value", 2f) })
        // The Bundle prints its float 2f as {value=2.0}.
        assertEquals("logEvent level_up Bundle[{value=2.0}]", lastLog("FirebaseAnalytics"))
        analytics.setUserProperty("tier", "gold")
        assertEquals("setUserProperty tier=gold", lastLog("FirebaseAnalytics"))
    }

    @Test
    fun facebookEventInitializesTheSdkAndCarriesTheVersion() {
        ServiceLocator.initialize(application)
        // Facebook is not started beforehand; the test expects this one call to initialize the SDK
        // and set the manager's initialized flag.
        FacebookEvents.logEvent("purchase", 1.5f, Bundle())
        assertTrue(FacebookSdk.isInitialized())
        assertEquals(true, ServiceLocator.facebookManager.initialized.value)
        // The Bundle passed in was empty, yet the logged one holds version=a2, so a version
        // parameter is added on the way.
        assertEquals("logEvent purchase 1.5 Bundle[{version=a2}]", lastLog("AppEventsLogger"))
    }
}
