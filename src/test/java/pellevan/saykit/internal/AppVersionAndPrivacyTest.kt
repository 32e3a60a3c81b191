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
    fun privacyPolicyFollowsTheCurrentLanguage() {
        RuntimeEnvironment.setQualifiers("zh-rCN")
        ServiceLocator.initialize(application)
        assertEquals(Locale.CHINA.language, ServiceLocator.privacyPolicy.dependencies.languageManager.currentLanguage.code)
    }
}
