/*
 * One language's translations by key, with the version the server gave them. Stored as JSON in
 * localization_<language>.json; the asset saykit_localization_<language>.json has the same shape.
 */
package pellevan.saykit.internal

data class LocalizationData(
    val version: String?,
    val language: String,
    val translations: Map<String, String>,
) {
    fun entries() = translations
}
