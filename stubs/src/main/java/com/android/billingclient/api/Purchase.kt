/*
 * Stands in for Play Billing's purchase: read from the purchase JSON as Play gives it.
 */
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(private val originalJson: String, private val signature: String) {
    private val json = JSONObject(originalJson)

    fun getOriginalJson() = originalJson
    fun getSignature() = signature
    fun getProducts(): List<String> = listOf(json.getString("productId"))
    fun getPurchaseToken(): String = json.getString("purchaseToken")
    fun getOrderId(): String? = json.optString("orderId").ifEmpty { null }
    fun isAcknowledged() = json.optBoolean("acknowledged")

    /** The JSON's state 0 is a purchase, 4 one that is pending. */
    fun getPurchaseState() = when (json.optInt("purchaseState")) {
        0 -> PurchaseState.PURCHASED
        4 -> PurchaseState.PENDING
        else -> PurchaseState.UNSPECIFIED_STATE
    }

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
