package pellevan.saykit.ads

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import pellevan.saykit.util.SayKitThrowable

internal class ChromeTabsOpener(private val delegate: AppComponent) :
    PreferencesStore,
    AppDependencies by delegate {

    suspend fun openUrl(url: String) {
        val message = "[ChromeTabs][open] url=$url"

        logger().info(message)

        val activity = dispatcherProvider.activity()
        val uri = Uri.parse(url)
        // A launch failure is not rethrown. It is logged and reported, and then the URL goes to
        // the fallback handler.
        try {
            CustomTabsIntent.Builder().build().launchUrl(activity, uri)
        } catch (e: Throwable) {
            logger().info(message, e)
            analytics().send("sk_exception", text = message, details = e.message)
            crashReporter().record(SayKitThrowable(message, e))
            urlHandler().fallback(url)
        }
    }
}
