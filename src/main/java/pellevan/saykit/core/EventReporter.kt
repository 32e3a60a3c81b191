/*
 * Turns a finished ad view into an Impression and hands it to Analytics on the app scope unless
 * the impression manager is disabled.
 */
package pellevan.saykit.core

import kotlin.time.Duration
import kotlinx.coroutines.launch

internal class EventReporter: EventSink {
    override fun sendEvent(
        rewarded: Boolean,
        duration: Duration,
        value: Double,
    ) {
        val placement = if (rewarded) "r" else "i"
        // Truncated to whole seconds, so 2.9 s is reported as 2.
        val viewedTime = duration.inWholeSeconds.toInt()
        val impression = Impression(placement, viewedTime)
        val price = value.toFloat()
        if (currentConfig().runtime.disable_imp_manager == 0) {
            appScope.value.launch {
                Analytics.trackImpression(impression, price)
            }
        }
    }
}
