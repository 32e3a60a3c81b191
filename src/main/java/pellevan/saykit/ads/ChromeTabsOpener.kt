/*
 * Opens a URL in a Custom Tab over the current activity, on the main thread, and tells whether
 * the URL opened.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import pellevan.saykit.internal.ServiceLocator
import pellevan.saykit.util.SayKitThrowable

class ChromeTabsOpener(val dependencies: ServiceLocator) {

    suspend fun openUrl(url: String): Boolean {
        val message = "[ChromeTabs][open] url=$url"

        dependencies.logger.log(message)

        val activity = dependencies.activityTracker.currentActivity.filterNotNull().first()
        val uri = Uri.parse(url)
        // A launch failure is not rethrown. It is logged and reported, and then the URL goes to
        // the fallback handler.
        return withContext(dependencies.coroutineContexts.main) {
            try {
                CustomTabsIntent.Builder().build().launchUrl(activity, uri)
                true
            } catch (e: Throwable) {
                dependencies.logger.exception(message, e)
                dependencies.eventSender.logEvent("sk_exception", extra1 = message, extra2 = e.message)
                dependencies.crashlytics.crashlytics.recordException(SayKitThrowable(message, e))
                fallback(activity, uri)
            }
        }
    }

    /**
     * Any app that views the URL, typically a browser; false when none takes it.
     */
    private fun fallback(activity: Activity, uri: Uri): Boolean =
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isSuccess
}
