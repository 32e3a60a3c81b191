/*
 * Records a completed Play Billing purchase. process takes the product id and price from the
 * PurchaseInfo and the raw JSON and signature from the Purchase. It then has the source record
 * these, along with both extras, on its io dispatcher.
 */
package pellevan.saykit.core

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.withContext

abstract class PurchaseHandler {
    companion object {
        suspend fun process(
            source: PurchaseSource,
            info: PurchaseInfo,
            purchase: Purchase,
            extra1: String?,
            extra2: String?
        ) {
            val id = info.id
            val amount = info.price.amount
            val currency = info.price.currency
            val originalJson = purchase.originalJson
            val signature = purchase.signature
            // The cast throws unless the source is a PurchaseSourceImpl, whose dependencies supply
            // the dispatcher.
            val sourceImpl = source as PurchaseSourceImpl
            withContext(sourceImpl.dependencies.dispatchers.io) {
                sourceImpl.recordPurchase(currency, originalJson, amount, id, signature, extra1, extra2)
            }
        }
    }
}
