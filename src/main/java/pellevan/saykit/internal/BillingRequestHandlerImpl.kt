/*
 * Takes the facade's purchase calls with their JSON, runs each on the logic scope through the
 * billing manager, and answers the game with JSON on the main thread. An error answers
 * {"error": name}; a request that throws is logged and reported, and its callback answers
 * {"error": "invalidParam"}.
 */
package pellevan.saykit.internal

import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.core.AcceptProductJob
import pellevan.saykit.core.InvalidParam
import pellevan.saykit.core.NamedState
import pellevan.saykit.core.ProductInfoMerger
import pellevan.saykit.core.ProductInfoTransfer
import pellevan.saykit.core.ProductKind
import pellevan.saykit.core.ProductType
import pellevan.saykit.core.PurchaseKind
import pellevan.saykit.util.SayKitThrowable

class BillingRequestHandlerImpl(val dependencies: ServiceLocator) {
    private val billingManager get() = dependencies.billingManager

    fun <T> launchRequest(callback: ((T) -> Unit)? = null, request: suspend () -> T) {
        dependencies.coroutineScope.launch {
            val result = try {
                request()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                val message = "[BillingRequestHandler][launchRequest]"
                dependencies.logger.exception(message, e)
                dependencies.eventSender.logEvent("sk_exception", extra1 = message, extra2 = e.message)
                dependencies.crashlytics.crashlytics.recordException(SayKitThrowable(message, e))
                // The callbacks that the facade hands in take a String.
                @Suppress("UNCHECKED_CAST")
                error(InvalidParam.INSTANCE) as T
            }
            if (callback != null) {
                withContext(dependencies.coroutineContexts.main) { callback(result) }
            }
        }
    }

    private fun error(state: NamedState) = JsonObject().apply { addProperty("error", state.name) }.toString()

    private fun ProductKind.type() = when (this) {
        ProductKind.CONSUMABLE -> ProductType.Consumable
        ProductKind.NON_CONSUMABLE -> ProductType.NonConsumable
        ProductKind.SUBSCRIPTION -> ProductType.Subscription
    }

    suspend fun purchaseProduct(options: String?, offer: String?, placement: String?, productInfo: String?): String {
        dependencies.logger.log("[BillingRequestHandler][purchaseProduct] product=$productInfo, options=$options, offer=$offer, placement=$placement")
        val info = dependencies.gson.fromJson(productInfo, ProductInfoTransfer::class.java)
        val response = billingManager.purchase(info.productId!!, info.productKind!!.type(), offer)
        return response.getBillingError()?.let { error(it) } ?: dependencies.gson.toJson(response.getValue())
    }

    suspend fun acceptProduct(json: String?) {
        AcceptProductJob(this, json)()
    }

    suspend fun getNonConfirmedProducts(): String {
        return dependencies.gson.toJson(billingManager.nonConfirmed())
    }

    suspend fun getPurchasedProducts(): String {
        val merged = ProductInfoMerger.mergeProductInfo(
            billingManager.purchasedProducts(PurchaseKind.InApp),
            billingManager.purchasedProducts(PurchaseKind.Subscription),
        )
        return merged.error?.let { error(it) } ?: dependencies.gson.toJson(merged.products)
    }

    suspend fun fetchProducts(json: String?): String {
        val infos = dependencies.gson.fromJson(json, Array<ProductInfoTransfer>::class.java).orEmpty()
        val responses = infos.groupBy { it.productKind!!.type() }.map { (type, group) ->
            billingManager.fetchProducts(group.map { it.productId!! }, type)
        }
        // Billing not yet connected, or a failed query, answers its error as getPurchasedProducts does.
        responses.firstNotNullOfOrNull { it.getBillingError() }?.let { return error(it) }
        return dependencies.gson.toJson(responses.flatMap { it.getValue() as List<*> })
    }

    /** The purchase check server's answer, or an empty text when it did not verify the purchase. */
    suspend fun checkInAppProduct(json: String?): String {
        var result = ""
        dependencies.purchaseChecker.check(json) { result = it }
        return result
    }

    suspend fun restoreProducts(): String {
        billingManager.restore()
        return getPurchasedProducts()
    }
}
