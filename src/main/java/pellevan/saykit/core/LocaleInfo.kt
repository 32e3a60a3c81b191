/*
 * A language as the SDK hands it around: code is the ISO language alone ("pt"), tag the full
 * BCP 47 tag ("pt-BR"). LocaleMapper reads both from a java.util.Locale.
 */
package pellevan.saykit.core

import java.util.Locale

class LocaleInfo(val code: String, val tag: String)

object LocaleMapper {
    @JvmStatic
    fun fromLocale(locale: Locale) = LocaleInfo(locale.language, locale.toLanguageTag())
}
