/*
 * Sets trackedToServices to 1 on a stored purchase inside one Room transaction, so the lookup and
 * the update apply together.
 */
package pellevan.saykit.core

import androidx.room.withTransaction

internal suspend fun BillingStorage.markPurchaseTracked(purchaseId: String) {
    logMethod(component.logger, "BillingStorage", "setPurchaseTrackedToServices", "purchaseId=$purchaseId")
    val database = component.billingDatabase
    database.withTransaction {
        val purchase = purchases.purchase(purchaseId = purchaseId)
        // A missing id throws, which rolls the transaction back and reaches the caller.
        if (purchase == null) {
            val message = "setPurchaseTrackedToServices: purchase does not exist. purchaseId=$purchaseId"
            val error = IllegalStateException(message)
            throw error
        }

        purchases.update(
            purchase.purchase.copy(trackedToServices = 1)
        )
    }
}
