/*
 * Sets up the catalogue whose page the remote config names (runtime.catalogue_url) and keeps that
 * page's address for SayCatalogue.show. The catalogue's cache is replaced when the address is not
 * the one that the last start set up.
 */
package pellevan.saykit.core

import okhttp3.HttpUrl
import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.platform.CatalogueManager

class CatalogueLoader(val dependencies: ServiceLocator) {
    /** The catalogue page that this start set up; null while there is none. */
    var url: HttpUrl? = null
        private set

    fun load(url: HttpUrl) {
        dependencies.logger.log("[CatalogueLoader][load] url=$url")
        val replaceCache = CatalogueManager.cachedUrl(dependencies.context) != url.toString()
        CatalogueInitAction(this, url, replaceCache).run()
        this.url = url
    }
}

/** The catalogue's service: the app's context, which the catalogue keeps its cache in. */
class CatalogueServiceImpl(val dependencies: ServiceLocator)
