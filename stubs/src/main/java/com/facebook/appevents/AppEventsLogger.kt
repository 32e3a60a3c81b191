/*
 * Stands in for the Facebook SDK's AppEventsLogger: each event becomes a log line under the tag
 * "AppEventsLogger"; nothing is uploaded.
 */
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle?) {
        Log.i(TAG, "logEvent $eventName $valueToSum $parameters")
    }

    fun logEvent(eventName: String, parameters: Bundle?) {
        Log.i(TAG, "logEvent $eventName $parameters")
    }

    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency) {
        Log.i(TAG, "logPurchase $purchaseAmount $currency")
    }

    companion object {
        private const val TAG = "AppEventsLogger"

        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()
    }
}
