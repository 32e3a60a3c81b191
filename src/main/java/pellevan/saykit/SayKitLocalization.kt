/*
 * What a lookup found for key: a translation in the current or the system language, the default
 * language's text, or nothing.
 */
package pellevan.saykit

sealed class SayKitLocalization {
    abstract val key: String

    data class Translated(override val key: String, val translation: String) : SayKitLocalization()

    data class Default(override val key: String, val translation: String) : SayKitLocalization()

    data class NotFound(override val key: String) : SayKitLocalization()
}
