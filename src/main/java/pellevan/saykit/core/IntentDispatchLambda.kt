package pellevan.saykit.core

import android.content.Intent
import kotlinx.coroutines.launch
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitInitState

class IntentDispatchLambda(
    val intent: Intent,
    val launchTracking: Boolean,
) {
    suspend operator fun invoke() = intent.dispatch(launchTracking)

    private fun Intent.dispatch(launchTracking: Boolean) {
        // pendingInit is true until SayKit reaches Done, and the router receives it with each
        // link.
        val pendingInit = SayKit.initState != SayKitInitState.Done

        // Notification intents carry their link in an extra. Any other intent uses its data URI in
        // Direct mode.
        if (getBooleanExtra("saykit.notification", false)) {
            val center = SayKit.notificationCenter as NotificationCenter
            if (launchTracking) {
                // Tracking runs in the component scope, so dispatch does not wait for it.
                center.component.scope.launch { NotificationTrackingLambda(center)() }
            }

            val url = getStringExtra("saykit.notification_deeplink")
            if (url != null) {
                val router = SayKit.deepLinkHandler as DeepLinkRouter
                router.handle(url, pendingInit)
            }
        } else {
            val deepData = data
            if (deepData != null) {
                val router = SayKit.deepLinkHandler as DeepLinkRouter
                router.handle(deepData, DispatchMode.Direct, pendingInit)
            }
        }
    }
}
