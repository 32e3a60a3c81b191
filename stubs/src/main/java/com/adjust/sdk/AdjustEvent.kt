/*
 * Stands in for the Adjust SDK's event: it keeps its token, order id and revenue for the Adjust
 * stand-in's log line.
 */
package com.adjust.sdk

class AdjustEvent(val eventToken: String) {
    private var orderId: String? = null
    private var revenue: Double? = null
    private var currency: String? = null

    fun setOrderId(value: String?) {
        orderId = value
    }

    fun setRevenue(revenue: Double, currency: String?) {
        this.revenue = revenue
        this.currency = currency
    }

    override fun toString() = "token=$eventToken orderId=$orderId revenue=$revenue $currency"
}
