/*
 * Stands in for Play Billing: each call becomes a log line under the tag "BillingClient", and
 * every listener is answered before the call returns. Without the Play Store the client connects,
 * knows no products and owns no purchases, and every purchase flow ends unpaid, as if the player
 * cancelled. Only tests write BillingStandIn: they may offer products and hand in a checkout of
 * their own that pays, and then the client owns what it returns until it is consumed.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log
import org.json.JSONObject

object BillingStandIn {
    /** The products the store offers. */
    val products = mutableListOf<ProductDetails>()

    /** The purchase a purchase flow ends with: none, as if the player cancelled. */
    var checkout: (Context, ProductDetails) -> Purchase? = { _, _ -> null }

    internal val owned = mutableListOf<Purchase>()

    fun reset() {
        products.clear()
        checkout = { _, _ -> null }
        owned.clear()
    }
}

class BillingResult(private val responseCode: Int, private val debugMessage: String) {
    fun getResponseCode() = responseCode
    fun getDebugMessage() = debugMessage
}

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected() {}
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {
    private var ready = false

    fun isReady() = ready

    fun startConnection(listener: BillingClientStateListener) {
        Log.i(TAG, "startConnection ${context.packageName}")
        ready = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun endConnection() {
        Log.i(TAG, "endConnection")
        ready = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        Log.i(TAG, "queryProductDetails ${params.products.map { it.productId }}")
        val found = BillingStandIn.products.filter { details ->
            params.products.any { it.productId == details.getProductId() && it.productType == details.getProductType() }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), found)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        Log.i(TAG, "queryPurchases ${params.productType}")
        val purchases = BillingStandIn.owned.filter { typeOf(it.getProducts().first()) == params.productType }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList.first().productDetails
        Log.i(TAG, "launchBillingFlow ${details.getProductId()}")
        if (BillingStandIn.owned.any { it.getProducts().contains(details.getProductId()) }) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED)
        }
        val purchase = BillingStandIn.checkout(context, details)
        if (purchase == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            return result(BillingResponseCode.OK)
        }
        BillingStandIn.owned += purchase
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
        return result(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        Log.i(TAG, "acknowledgePurchase ${params.purchaseToken}")
        val index = BillingStandIn.owned.indexOfFirst { it.getPurchaseToken() == params.purchaseToken }
        if (index < 0) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED))
            return
        }
        val purchase = BillingStandIn.owned[index]
        BillingStandIn.owned[index] =
            Purchase(JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), purchase.getSignature())
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        Log.i(TAG, "consume ${params.purchaseToken}")
        val removed = BillingStandIn.owned.removeAll { it.getPurchaseToken() == params.purchaseToken }
        val code = if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(result(code), params.purchaseToken)
    }

    /**
     * A product missing from BillingStandIn.products is taken as inapp here, so
     * queryPurchasesAsync lists its purchase under that type. Play Billing uses each product's
     * real type.
     */
    private fun typeOf(productId: String) =
        BillingStandIn.products.firstOrNull { it.getProductId() == productId }?.getProductType() ?: ProductType.INAPP

    private fun result(code: Int) = BillingResult(code, if (code == BillingResponseCode.OK) "" else "Play Store stand-in")

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        // The params are ignored and the call is not recorded, so build works without it. Play
        // Billing's build throws if pending purchases were not enabled.
        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        // With no listener set this throws NullPointerException, where Play Billing throws
        // IllegalArgumentException.
        fun build() = BillingClient(context, listener!!)
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    companion object {
        private const val TAG = "BillingClient"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
