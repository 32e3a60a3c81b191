/*
 * Reports one purchase to several destinations in a fixed sequence: an Adjust revenue event, a
 * Firebase "inapp_purchase" event, an optional Facebook purchase log, the SDK's own
 * "iap_sdk_event", and finally a live-updates purchase task. Each step has its own condition, so
 * skipping one does not skip the others.
 */
package pellevan.saykit.core

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

private class TrackPurchase(private val repo: BillingTracker, private val price: Float, private val currency: String, private val transactionId: String, private val adjustIapToken: String?) {

    suspend fun run() {
        val attemptId = null
        repo.component.getLogger().d("BillingTracker", "trackPurchase", "price=$price, currency=$currency, transactionId=$transactionId, adjustIapToken=$adjustIapToken, attemptId=$attemptId")

        val usesAdjust = AttributionSettings.provider == "adjust"
        // Adjust is used only when a token was given and the attribution provider is exactly
        // "adjust"; the transaction id becomes the order id.
        if(adjustIapToken != null && usesAdjust) {
            // forces the tracker's lazy initialization
            ServiceLocator.adjustTracker.value
            val event = AdjustEvent(adjustIapToken)
            event.setOrderId(transactionId)
            event.setRevenue(price.toDouble(), currency)
            Adjust.trackEvent(event)
        }

        val bundle = Bundle()
        bundle.putString("currency", currency)
        // A zero price leaves out the "value" key, so the event carries only the currency.
        if (price != 0.0f) {
            bundle.putFloat("value", price)
        }
        (ServiceLocator.firebaseAnalytics.value as FirebaseAnalyticsTracker).analytics.logEvent("inapp_purchase", bundle)

        // Facebook logging needs disable_fb_purchase_manager to be anything but 1 and
        // fb_purchase_iap_revenue to be exactly 1.
        if (currentRemoteConfig().runtime.disable_fb_purchase_manager != 1
            && currentRemoteConfig().runtime.fb_purchase_iap_revenue == 1) {
            FacebookPurchaseTracker.logPurchase(price, currency)
        }

        val json = JsonObject()
        json.addProperty("currency", currency)
        json.addProperty("price", price)
        json.addProperty("transactionId", transactionId)
        json.addProperty("offstorePayment", false)
        repo.component.getEventTracker().track("iap_sdk_event", details = json.toString())

        val liveUpdates = repo.component.getLiveUpdatesManager() as LiveUpdatesManager
        if (liveUpdates.isEnabled()) {
            liveUpdates.component.getLogger().i("[LiveUpdates][Manager][inAppPurchase]")
            val update = LiveUpdatesEvent(liveUpdates.updateState, liveUpdates.updateVersion)
            // The task is launched on the manager's scope, so run returns without waiting for it.
            liveUpdates.component.getScope().launch {
                LiveUpdatesPurchaseTask(liveUpdates, update).run()
            }
        }
    }

}
