/*
 * Stands in for Play Billing's product details and their price offers.
 */
package com.android.billingclient.api

class ProductDetails(
    private val productId: String,
    private val productType: String,
    private val name: String,
    private val description: String,
    private val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null,
    private val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null,
) {
    fun getProductId() = productId
    fun getProductType() = productType
    fun getName() = name
    fun getDescription() = description
    fun getOneTimePurchaseOfferDetails() = oneTimePurchaseOfferDetails
    fun getSubscriptionOfferDetails() = subscriptionOfferDetails

    class OneTimePurchaseOfferDetails(
        private val formattedPrice: String,
        private val priceAmountMicros: Long,
        private val priceCurrencyCode: String,
    ) {
        fun getFormattedPrice() = formattedPrice
        fun getPriceAmountMicros() = priceAmountMicros
        fun getPriceCurrencyCode() = priceCurrencyCode
    }

    class SubscriptionOfferDetails(
        private val offerId: String?,
        private val offerToken: String,
        private val pricingPhases: PricingPhases,
    ) {
        fun getOfferId() = offerId
        fun getOfferToken() = offerToken
        fun getPricingPhases() = pricingPhases
    }

    class PricingPhases(private val pricingPhaseList: List<PricingPhase>) {
        fun getPricingPhaseList() = pricingPhaseList
    }

    class PricingPhase(
        private val formattedPrice: String,
        private val priceAmountMicros: Long,
        private val priceCurrencyCode: String,
    ) {
        fun getFormattedPrice() = formattedPrice
        fun getPriceAmountMicros() = priceAmountMicros
        fun getPriceCurrencyCode() = priceCurrencyCode
    }
}
