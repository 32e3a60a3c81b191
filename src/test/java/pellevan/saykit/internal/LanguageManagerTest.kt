/*
 * Runs under the pt-rBR qualifier, so the device locale is Brazilian Portuguese, and checks the
 * language manager against it: the system language's tag and code, an override that persists
 * through restartedApplication while the system provider still reports pt-BR, and overrides that
 * are refused because they name no language.
 */
package pellevan.saykit.internal

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class LanguageManagerTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Test
    fun systemLanguageIsTheConfiguredLocale() {
        ServiceLocator.initialize(application)
        val system = ServiceLocator.systemLanguageProvider.current()
        // The tag keeps the region, as in "pt-BR", while the code is only the language, "pt".
        assertEquals("pt-BR", system.tag)
        assertEquals("pt", system.code)
    }

    @Test
    fun overrideBecomesTheCurrentLanguageAcrossLaunches() {
        ServiceLocator.initialize(application)
        assertEquals("pt-BR", ServiceLocator.languageManager.currentLanguage.tag)
        assertTrue(ServiceLocator.languageManager.override("de-AT"))
        assertEquals("de-AT", ServiceLocator.languageManager.currentLanguage.tag)
        // Another process of the same app: a new application over the same files.
        ServiceLocator.initialize(restartedApplication())
        val current = ServiceLocator.languageManager.currentLanguage
        assertEquals("de-AT", current.tag)
        assertEquals("de", current.code)
        // The system language stays what the device says.
        assertEquals("pt-BR", ServiceLocator.systemLanguageProvider.current().tag)
    }

    @Test
    fun overrideRefusesWhatNamesNoLanguage() {
        ServiceLocator.initialize(application)
        // An empty string, a blank string and "42" are each refused with false, and the current
        // language stays pt-BR.
        assertFalse(ServiceLocator.languageManager.override(""))
        assertFalse(ServiceLocator.languageManager.override("  "))
        assertFalse(ServiceLocator.languageManager.override("42"))
        assertEquals("pt-BR", ServiceLocator.languageManager.currentLanguage.tag)
    }
}
