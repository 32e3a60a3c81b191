/*
 * Serves the support feature. openSupport builds the support request for a request id, opens the
 * support page for it and tells the callback, on the main thread, whether the page opened. The
 * callback of the latest request is kept.
 */
package pellevan.saykit.internal

import android.util.Base64
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitSupportCallback

class SupportManagerImpl(val dependencies: ServiceLocator) {
    var callback: SayKitSupportCallback? = null

    /**
     * The page gets the request as its token: the request JSON in URL-safe Base64, without
     * padding or line breaks.
     */
    suspend fun openSupport(callback: SayKitSupportCallback?, requestId: String, extra: String?) {
        this.callback = callback
        val json = dependencies.supportPageJsonFactory.create(requestId, extra)
        val token = Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val url = dependencies.supportPageUrlFactory.createSupportPageUrl(token)
        val opened = dependencies.chromeTabsOpener.openUrl(url)
        dependencies.eventSender.logEvent("support_page", extra1 = url)
        withContext(dependencies.coroutineContexts.main) {
            this@SupportManagerImpl.callback?.onSupportResult(opened)
        }
    }
}
