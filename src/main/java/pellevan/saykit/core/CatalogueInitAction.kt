/*
 * Initialises the catalogue manager from a URL, passing replaceCache through unchanged. It takes
 * the Android context from the loader's catalogue service dependencies.
 */
package pellevan.saykit.core

import okhttp3.HttpUrl
import pellevan.shared.platform.CatalogueManager
import pellevan.shared.util.asString

class CatalogueInitAction(
    private val owner: CatalogueLoader,
    private val url: HttpUrl,
    private val replaceCache: Boolean,
) {
    fun run() {
        val catalogueService = owner.dependencies.catalogueService
        CatalogueManager.init(catalogueService.dependencies.context, url.asString, replaceCache)
    }
}
