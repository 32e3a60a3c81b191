/*
 * The language the SDK works in: the one the game chose with override, kept in storage across
 * launches, or else the system's. config() gives the localization manager the languages to load.
 */
package pellevan.saykit.internal

import java.util.Locale
import kotlinx.coroutines.launch
import pellevan.saykit.core.LocaleInfo
import pellevan.saykit.core.LocaleMapper

class LanguageManagerImpl(val dependencies: ServiceLocator) {
    class LanguageConfig(val sdkLanguage: String, val primaryLanguage: String, val fallbackLanguage: String)

    val currentLanguage: LocaleInfo
        get() = dependencies.storage.overriddenLanguage?.let { LocaleMapper.fromLocale(Locale.forLanguageTag(it)) }
            ?: dependencies.systemLanguageProvider.current()

    /**
     * Keeps tag as the language from now on, and has the localizations loaded again for it; false,
     * with nothing kept, when tag names no language.
     */
    fun override(tag: String): Boolean {
        val locale = Locale.forLanguageTag(tag)
        if (locale.language.isEmpty()) {
            return false
        }
        dependencies.storage.overriddenLanguage = locale.toLanguageTag()
        dependencies.coroutineScopeLogic.launch {
            runCatching { dependencies.localizationManager.refreshLocalizations() }
                .onFailure { dependencies.logger.exception("[LanguageManager][override] tag=$tag", it) }
        }
        return true
    }

    /**
     * The localization manager looks a key up in the current language, then in the system's, then
     * in the default one.
     */
    fun config(): LanguageConfig {
        val current = currentLanguage.code
        return LanguageConfig(
            sdkLanguage = current,
            primaryLanguage = dependencies.systemLanguageProvider.current().code,
            fallbackLanguage = current,
        )
    }

    fun defaultLocale(): Locale = Locale.ENGLISH
}
