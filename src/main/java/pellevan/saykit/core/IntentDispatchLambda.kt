/*
 * Routes an incoming Intent to deep-link handling when invoked. Intents flagged as notifications
 * may start tracking and pass their deeplink extra string, while other intents pass their data URI
 * with direct dispatch. Both paths report whether SDK initialization has not yet finished.
 */
package pellevan.saykit.core

import android.content.Intent
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitInitState
import pellevan.saykit.internal.ServiceLocator

class IntentDispatchLambda(
    val intent: Intent,
    val launchTracking: Boolean,
) {
    suspend operator fun invoke() = intent.dispatch(launchTracking)

    private fun Intent.dispatch(launchTracking: Boolean) {
        // True for every initializer state except Done.
        val pendingInit = ServiceLocator.initializer.state != SayKitInitState.Done

        if (getBooleanExtra("saykit.notification", false)) {
            val center = ServiceLocator.notificationCenter
            if (launchTracking) {
                // Tracking runs in the logic scope, so dispatch does not wait for it.
                center.dependencies.coroutineScopeLogic.launch { NotificationStartTracker(center).run() }
            }

            val url = getStringExtra("saykit.notification_deeplink")
            // A notification without a deeplink extra leads to no routing.
            if (url != null) {
                val router = ServiceLocator.deepLinkHandler
                router.handle(url, pendingInit)
            }
        } else {
            val deepData = data
            if (deepData != null) {
                val router = ServiceLocator.deepLinkHandler
                router.handle(deepData, DispatchMode.Direct, pendingInit)
            }
        }
    }
}
