/*
 * Wraps the Play Billing client. start connects it unless the local config disables billing; a
 * client that is not connected answers every query with GoogleServiceDisconnected. Each query
 * suspends until the client's listener answers. A purchase waits for the client's purchase
 * listener; purchases that arrive outside a purchase flow and are not yet acknowledged are
 * reported to the game through onNonConfirmedPurchaseReceived, as are those found on connecting.
 */
package pellevan.saykit.internal

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pellevan.saykit.core.BillingErrors
import pellevan.saykit.core.BillingProductDetails
import pellevan.saykit.core.BillingPurchase
import pellevan.saykit.core.BillingPurchasedProducts
import pellevan.saykit.core.BillingResponse
import pellevan.saykit.core.GooglePendingState
import pellevan.saykit.core.GoogleServiceDisconnected
import pellevan.saykit.core.IapAcceptedLogLambda
import pellevan.saykit.core.InAppProduct
import pellevan.saykit.core.NonConfirmedPurchasesCheck
import pellevan.saykit.core.Price
import pellevan.saykit.core.ProductType
import pellevan.saykit.core.PurchaseKind
import pellevan.saykit.core.RestorePurchasesLambda
import pellevan.saykit.core.RestoreResult

/**
 * Registered as the client's purchase listener in start, so every purchase update for this client
 * arrives at onPurchasesUpdated.
 */
class BillingManagerImpl(val dependencies: ServiceLocator) : PurchasesUpdatedListener {
    var onNonConfirmedPurchaseReceived: (() -> Unit)? = null

    var isDisposed = false

    /**
     * Stays null when billing is disabled or start has not run; readyClient then gives null, and
     * each query answers GoogleServiceDisconnected.
     */
    private var client: BillingClient? = null

    /** Completed by the purchase listener while a purchase flow runs. */
    private var purchaseFlow: CompletableDeferred<Pair<BillingResult, List<Purchase>?>>? = null

    fun start() {
        if (dependencies.localConfig.config.disableBilling) {
            dependencies.logger.log("[BillingManager][start] billing is disabled")
            return
        }
        val client = BillingClient.newBuilder(dependencies.application)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // Stored before connecting. Until setup finishes, isReady is false, so queries made in the
        // meantime report a disconnected service.
        this.client = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                dependencies.logger.log("[BillingManager][onBillingSetupFinished] code=${billingResult.getResponseCode()}")
                // Only an OK setup starts the check for unacknowledged purchases. Any other code
                // is just logged, and the client is left not ready.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    dependencies.coroutineScope.launch { checkNonConfirmed() }
                }
            }
        })
    }

    /**
     * A null purchase list counts as empty. An update that arrives while a purchase flow waits
     * goes to that flow, and the check for unacknowledged purchases is skipped for it.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        dependencies.logger.log("[BillingManager][onPurchasesUpdated] code=${billingResult.getResponseCode()}, purchases=${purchases?.size}")
        val flow = purchaseFlow
        // isCompleted sends a second update for the same flow down the else branch. Without that
        // guard, complete would return false and the update would be dropped.
        if (flow != null && !flow.isCompleted) {
            flow.complete(billingResult to purchases)
        } else if (purchases.orEmpty().any { it.isNonConfirmed() }) {
            dependencies.coroutineScope.launch { NonConfirmedPurchasesCheck(this@BillingManagerImpl)() }
        }
    }

    /**
     * nonConfirmed makes up to two store queries per kind. The check runs only if at least one
     * paid, unacknowledged purchase comes back.
     */
    private suspend fun checkNonConfirmed() {
        if (nonConfirmed().isNotEmpty()) {
            NonConfirmedPurchasesCheck(this)()
        }
    }

    /**
     * A PENDING purchase does not count here, even when it is unacknowledged.
     */
    private fun Purchase.isNonConfirmed() =
        getPurchaseState() == Purchase.PurchaseState.PURCHASED && !isAcknowledged()

    /**
     * Null when start never built a client or when the client is not connected.
     */
    private fun readyClient() = client?.takeIf { it.isReady() }

    /**
     * Every kind other than Subscription maps to INAPP.
     */
    private fun PurchaseKind.storeType() =
        if (this == PurchaseKind.Subscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

    /**
     * Every ProductType other than Subscription, consumables included, is queried and bought as an
     * in-app product.
     */
    private fun ProductType.kind() =
        if (this == ProductType.Subscription) PurchaseKind.Subscription else PurchaseKind.InApp

    /** The store's purchases of the kind, or the error the store gave. */
    private suspend fun queryPurchases(kind: PurchaseKind): BillingResponse {
        val client = readyClient() ?: return BillingResponse(GoogleServiceDisconnected.INSTANCE)
        val params = QueryPurchasesParams.newBuilder().setProductType(kind.storeType()).build()
        // Suspends until the store's callback resumes it with either the purchase list or an
        // error.
        return suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(params) { result, purchases ->
                continuation.resume(
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // A successful query with no purchases gives an empty list, not an error.
                        BillingResponse(purchases)
                    } else {
                        BillingResponse(BillingErrors.billingError(result, "Query purchases failed"))
                    }
                )
            }
        }
    }

    /**
     * A null value becomes an empty list, so callers can filter the result without a null check.
     */
    @Suppress("UNCHECKED_CAST")
    private fun BillingResponse.purchases() = (getValue() as List<Purchase>?).orEmpty()

    private suspend fun queryProductDetails(ids: List<String>, kind: PurchaseKind): BillingResponse {
        val client = readyClient() ?: return BillingResponse(GoogleServiceDisconnected.INSTANCE)
        // An empty id list is answered with an empty list and no store call. This covers
        // nonConfirmed when a kind has no unacknowledged purchases.
        if (ids.isEmpty()) return BillingResponse(emptyList<ProductDetails>())
        // Every id is requested with the same store type, so one call covers only one kind.
        val products = ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(kind.storeType()).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        return suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params) { result, details ->
                continuation.resume(
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        BillingResponse(details)
                    } else {
                        BillingResponse(BillingErrors.billingError(result, "Query product details failed"))
                    }
                )
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun BillingResponse.productDetails() = (getValue() as List<ProductDetails>?).orEmpty()

    /** The product's price: the one-time offer, or the first phase of the subscription offer. */
    private fun ProductDetails.price(offer: String? = null): Price? {
        // A one-time offer wins over subscription offers, so offer matters only for subscriptions.
        // Micros are divided by a million: 2_990_000 micros gives 2.99.
        getOneTimePurchaseOfferDetails()?.let {
            return Price(it.getPriceAmountMicros() / 1_000_000f, it.getPriceCurrencyCode(), it.getFormattedPrice())
        }
        val phase = subscriptionOffer(offer)?.getPricingPhases()?.getPricingPhaseList()?.firstOrNull() ?: return null
        return Price(phase.getPriceAmountMicros() / 1_000_000f, phase.getPriceCurrencyCode(), phase.getFormattedPrice())
    }

    /**
     * Picks the offer whose id matches. A null or unmatched offer falls back to the first offer,
     * and a product with no subscription offers gives null.
     */
    private fun ProductDetails.subscriptionOffer(offer: String?) = getSubscriptionOfferDetails()?.let { offers ->
        offers.firstOrNull { it.getOfferId() == offer } ?: offers.firstOrNull()
    }

    /** The purchased product ids of the kind, in-app or subscription. */
    internal suspend fun purchasedProducts(kind: PurchaseKind): BillingResponse {
        val response = queryPurchases(kind)
        val error = response.getBillingError()
        if (error != null) return response
        // Only purchases in the PURCHASED state count. A purchase that lists several products adds
        // all of their ids.
        val ids = response.purchases()
            .filter { it.getPurchaseState() == Purchase.PurchaseState.PURCHASED }
            .flatMap { it.getProducts() }
        // In-app ids go in the first list and subscription ids in the second. The other list is
        // left empty.
        return BillingResponse(
            if (kind == PurchaseKind.Subscription) BillingPurchasedProducts(emptyList(), ids) else BillingPurchasedProducts(ids, emptyList())
        )
    }

    /** The store's products of the ids, as a list of InAppProduct, or the error the store gave. */
    internal suspend fun fetchProducts(ids: List<String>, type: ProductType): BillingResponse {
        val response = queryProductDetails(ids, type.kind())
        if (response.getBillingError() != null) return response
        // A product without a price, whether one-time or a first subscription phase, is dropped.
        // The list can therefore be shorter than ids.
        return BillingResponse(response.productDetails().mapNotNull { details ->
            val price = details.price() ?: return@mapNotNull null
            InAppProduct(details.getProductId(), type, details.getName(), details.getDescription(), price)
        })
    }

    /** The purchases that are paid but not yet accepted, of both kinds. */
    internal suspend fun nonConfirmed(): List<BillingProductDetails> {
        // The kinds are handled one after another in the order of PurchaseKind.entries, and their
        // results are joined into one list.
        return PurchaseKind.entries.flatMap { kind ->
            val purchases = queryPurchases(kind).purchases().filter { it.isNonConfirmed() }
            val details = queryProductDetails(purchases.flatMap { it.getProducts() }, kind).productDetails()
            purchases.map { purchase ->
                val productId = purchase.getProducts().first()
                // A product the details query did not return leaves localizedPrice and currency as
                // empty strings.
                val price = details.firstOrNull { it.getProductId() == productId }?.price()
                BillingProductDetails(
                    productId = productId,
                    productType = if (kind == PurchaseKind.Subscription) ProductType.Subscription else null,
                    localizedPrice = price?.localized.orEmpty(),
                    currency = price?.currency.orEmpty(),
                    transactionId = purchase.getOrderId(),
                    purchaseOriginalJson = purchase.getOriginalJson(),
                    purchaseSignature = purchase.getSignature(),
                )
            }
        }
    }

    /**
     * Buys the product through the store's purchase flow over the current activity. The value is
     * the bought product's BillingProductDetails; a pending purchase gives GooglePendingState.
     */
    internal suspend fun purchase(productId: String, type: ProductType, offer: String?): BillingResponse {
        // The connection is checked first, so a disconnected client never reaches the details
        // query or the activity wait.
        val client = readyClient() ?: return BillingResponse(GoogleServiceDisconnected.INSTANCE)
        val detailsResponse = queryProductDetails(listOf(productId), type.kind())
        detailsResponse.getBillingError()?.let { return detailsResponse }
        // The store answered OK but sent no details for the id. This is reported as
        // ITEM_UNAVAILABLE with the product id in the message.
        val details = detailsResponse.productDetails().firstOrNull()
            ?: return BillingResponse(BillingErrors.billingError(BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, ""), "Product not found: $productId"))

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // An offer token is set only when the product has subscription offers. A one-time product
        // goes without one.
        details.subscriptionOffer(offer)?.let { productParams.setOfferToken(it.getOfferToken()) }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()

        // Suspends until some activity is current, because the purchase flow is launched over it.
        val activity = dependencies.activityTracker.currentActivity.filterNotNull().first()
        val flow = CompletableDeferred<Pair<BillingResult, List<Purchase>?>>()
        // Set before launching, so that onPurchasesUpdated routes the result here and not to the
        // unacknowledged check. A later purchase call replaces it.
        purchaseFlow = flow
        // launchBillingFlow runs on the main context. Its result tells only whether the flow
        // started, not whether a purchase was made.
        val launched = withContext(dependencies.coroutineContexts.main) { client.launchBillingFlow(activity, params) }
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Cleared after a failed launch, so later updates reach the unacknowledged check
            // again.
            purchaseFlow = null
            return BillingResponse(BillingErrors.billingError(launched, "Launch billing flow failed"))
        }
        // Suspends until onPurchasesUpdated completes the deferred with the store's result.
        val (result, purchases) = flow.await()
        purchaseFlow = null

        // Only a purchase that contains the requested id counts. An OK result without one is still
        // reported as a failed purchase.
        val purchase = purchases?.firstOrNull { it.getProducts().contains(productId) }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchase == null) {
            return BillingResponse(BillingErrors.billingError(result, "Purchase failed"))
        }
        // The pending state is returned before any price lookup, so no product details are built
        // for it.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            return BillingResponse(GooglePendingState.INSTANCE)
        }
        // The price uses the requested offer, the same offer whose token was set on the flow.
        val price = details.price(offer)
        return BillingResponse(
            BillingProductDetails(
                productId = productId,
                productType = type,
                localizedPrice = price?.localized.orEmpty(),
                currency = price?.currency.orEmpty(),
                transactionId = purchase.getOrderId(),
                purchaseOriginalJson = purchase.getOriginalJson(),
                purchaseSignature = purchase.getSignature(),
            )
        )
    }

    /**
     * Completes a purchase that the game has granted: a consumable is consumed, so it can be bought
     * again; any other product is acknowledged. Then sk_iap_accepted is sent.
     */
    suspend fun acceptProduct(productId: String, productType: ProductType, localizedPrice: String, currencyCode: String) {
        dependencies.logger.log("[BillingManager][acceptProduct] productId=$productId, type=$productType, price=$localizedPrice $currencyCode")
        // Returns with nothing done when the client is not ready or no PURCHASED purchase of the
        // product is found.
        val client = readyClient() ?: return
        // The lookup uses the type's kind, so a consumable is searched among in-app purchases.
        val purchase = queryPurchases(productType.kind()).purchases().firstOrNull {
            it.getProducts().contains(productId) && it.getPurchaseState() == Purchase.PurchaseState.PURCHASED
        } ?: return
        // Consume and acknowledge both resume with the store's result, and that result decides
        // whether the accepted event is sent.
        val result = suspendCancellableCoroutine<BillingResult> { continuation ->
            if (productType == ProductType.Consumable) {
                val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build()
                client.consumeAsync(params) { result, _ -> continuation.resume(result) }
            } else {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build()
                client.acknowledgePurchase(params) { continuation.resume(it) }
            }
        }
        // A failed consume or acknowledge is only logged, and no accepted event is sent.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            dependencies.logger.error("[BillingManager][acceptProduct] ${BillingErrors.billingError(result, "Accept failed").name}")
            return
        }
        IapAcceptedLogLambda(this, productId)()
    }

    /** Asks the store again for what the player owns, and sends sk_iap_restore for it. */
    suspend fun restore() {
        // Purchases of both kinds are merged, keeping only PURCHASED ones and the first product id
        // of each.
        val purchases = PurchaseKind.entries.flatMap { queryPurchases(it).purchases() }
            .filter { it.getPurchaseState() == Purchase.PurchaseState.PURCHASED }
            .map { BillingPurchase(it.getProducts().first(), it.getOrderId(), it.getOriginalJson(), it.getSignature()) }
        // The first list of RestoreResult is passed as empty; every restored purchase goes in the
        // second.
        RestorePurchasesLambda(RestoreResult(emptyList(), purchases), this)()
    }
}
