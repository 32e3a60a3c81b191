/*
 * Hands the game each deep link the app is opened with: the link of a notification the SDK
 * showed, the data of the intent that opened it, or a deferred link from the attribution. The
 * game's callback gets it on the main thread.
 */
package pellevan.saykit.internal

import android.net.Uri
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitDeepLinkReceivedCallback
import pellevan.saykit.core.DispatchMode

class DeepLinkHandlerImpl(val dependencies: ServiceLocator) {
    var deepLinkReceivedCallback: SayKitDeepLinkReceivedCallback? = null

    fun handle(uri: Uri, mode: DispatchMode, pendingInit: Boolean) {
        dependencies.logger.log("[DeepLinkHandler][handle] mode=$mode")
        handle(uri.toString(), pendingInit)
    }

    fun handle(url: String, pendingInit: Boolean) {
        val message = "[DeepLinkHandler][handle] url=$url pendingInit=$pendingInit"
        dependencies.logger.log(message)
        dependencies.coroutineScopeLogic.launch(dependencies.coroutineContexts.main) {
            val callback = deepLinkReceivedCallback ?: return@launch
            try {
                callback.onDeepLinkReceived(url)
            } catch (e: Throwable) {
                dependencies.logger.exception(message, e)
                dependencies.eventSender.logEvent("sk_exception", extra1 = message, extra2 = e.message)
                dependencies.crashlytics.crashlytics.recordException(e)
            }
        }
    }
}
