/*
 * Parses a JSON product description with Gson and hands it to the billing manager. A parse error
 * or a missing required field is logged, and the job then ends. A missing currency code ends the
 * job without a log. The product kind maps one-to-one to a ProductType.
 */
package pellevan.saykit.core

import pellevan.saykit.internal.BillingManagerImpl

internal class AcceptProductJob(
    private val context: BillingContext,
    private val textProductInfo: String?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Null input text yields null, so the job returns without logging.
        val productInfo = try {
            val gson = context.dependencies.gson
            textProductInfo
                ?.let { gson.fromJson(it, ProductInfoTransfer::class.java) }
                ?.also {
                    // Required fields; a missing one is logged as a parse failure
                    it.productId!!
                    it.productKind!!
                    it.localizedPrice!!
                }
        } catch (t: Throwable) {
            context.dependencies.logger.exception("[BillingRequestHandler][acceptProduct]", t)
            null
        } ?: return

        val productId = productInfo.productId ?: return
        val productKind = productInfo.productKind ?: return
        val productType = when (productKind) {
            ProductKind.CONSUMABLE -> ProductType.Consumable
            ProductKind.NON_CONSUMABLE -> ProductType.NonConsumable
            ProductKind.SUBSCRIPTION -> ProductType.Subscription
        }
        val localizedPrice = productInfo.localizedPrice ?: return
        // The currency code is not checked inside the try, so a missing one returns without a log
        // entry.
        val currencyCode = productInfo.currencyCode ?: return

        val billingManager = context.dependencies.billingManager
        (billingManager as BillingManagerImpl).acceptProduct(
            productId = productId,
            productType = productType,
            localizedPrice = localizedPrice,
            currencyCode = currencyCode,
        )
    }
}
