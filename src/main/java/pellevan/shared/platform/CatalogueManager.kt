package pellevan.shared.platform

import android.content.Context

/**
 * The catalogue's cache: the address of the catalogue page that was set up, kept in the app's
 * preferences from one start to the next. init replaces it when told to.
 */
object CatalogueManager {
    private fun cache(context: Context) = context.getSharedPreferences("saykit_catalogue", Context.MODE_PRIVATE)

    /** The address that the cache holds, null before the first catalogue. */
    fun cachedUrl(context: Context): String? = cache(context).getString("url", null)

    fun init(context: Context, url: String?, replaceCache: Boolean) {
        if (replaceCache) {
            cache(context).edit().clear().putString("url", url).apply()
        }
    }
}
