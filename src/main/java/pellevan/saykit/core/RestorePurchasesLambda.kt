/*
 * Builds one analytics event from a RestoreResult, drawing ids from both its processedIds and the
 * product ids of its restored purchases.
 */
package pellevan.saykit.core

import com.google.gson.JsonArray

/**
 * Logs a `sk_iap_restore` event with the restored product ids, if there are any.
 */
internal class RestorePurchasesLambda(
    private val result: RestoreResult,
    private val reporter: ErrorReporter,
) {
    suspend operator fun invoke() {
        val ids = result.processedIds + result.restoredPurchases.map { it.productId }
        if (ids.isEmpty()) return
        reporter.dependencies.eventSender.logEvent(
            "sk_iap_restore",
            reward = ids.size.toString(),
            productsIds = JsonArray().also { arr ->
                ids.forEach { arr.add(it) }
            }.toString(),
        )
    }
}
