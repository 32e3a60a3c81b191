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
        // The cast throws if the service is not CatalogueServiceImpl, whose context the manager
        // needs.
        val catalogueService = owner.dependencies.catalogueService as CatalogueServiceImpl
        CatalogueManager.init(catalogueService.dependencies.context, url.asString, replaceCache)
    }
}
