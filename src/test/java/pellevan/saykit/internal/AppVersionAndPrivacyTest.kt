/*
 * Checks two values the graph derives at initialize: the app version with the config's segment
 * appended, and the privacy policy's language taken from the device locale.
 */
package pellevan.saykit.internal

import android.app.Application
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppVersionAndPrivacyTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun fullVersionCarriesTheConfigSegment() {
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).versionName = "2.4"
        ServiceLocator.initialize(application)
        val saved = RemoteConfigStore.config
        // The config is shared by all tests, so the saved one is put back even when an assertion
        // fails.
        try {
            RemoteConfigStore.config = RemoteConfig()
            assertEquals("2.4", ServiceLocator.appVersionWithSegment.get())
            RemoteConfigStore.config = RemoteConfig().apply { runtime.segment = 3 }
            // Segment 3 is appended after a dot, giving 2.4.3 from 2.4.
            assertEquals("2.4.3", ServiceLocator.appVersionWithSegment.get())
        } finally {
            RemoteConfigStore.config = saved
        }
    }

    @Test
    fun privacyPolicyFollowsTheCurrentLanguage() {
        // The zh-rCN qualifier sets the locale before initialize, and the language code read back
        // is zh.
        RuntimeEnvironment.setQualifiers("zh-rCN")
        ServiceLocator.initialize(application)
        assertEquals(Locale.CHINA.language, ServiceLocator.privacyPolicy.dependencies.languageManager.currentLanguage.code)
    }
}
