/*
 * Stands in for the Adjust SDK's start settings: it keeps what it is given, which the Adjust
 * stand-in records when the SDK starts.
 */
package com.adjust.sdk

import android.content.Context

/**
 * This stub keeps any app token and environment as given, while the Adjust SDK checks both and
 * does not start with an invalid one.
 */
class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    var fbAppId: String? = null
        private set
    var externalDeviceId: String? = null
        private set
    var costDataInAttribution = false
        private set
    var logLevel: LogLevel? = null
        private set
    var onAttributionChangedListener: OnAttributionChangedListener? = null
        private set
    var onDeferredDeeplinkResponseListener: OnDeferredDeeplinkResponseListener? = null
        private set

    fun setFbAppId(value: String?) {
        fbAppId = value
    }

    fun setExternalDeviceId(value: String?) {
        externalDeviceId = value
    }

    fun enableCostDataInAttribution() {
        costDataInAttribution = true
    }

    fun setLogLevel(value: LogLevel) {
        logLevel = value
    }

    fun setOnAttributionChangedListener(listener: OnAttributionChangedListener?) {
        onAttributionChangedListener = listener
    }

    fun setOnDeferredDeeplinkResponseListener(listener: OnDeferredDeeplinkResponseListener?) {
        onDeferredDeeplinkResponseListener = listener
    }

    override fun toString() =
        "appToken=$appToken environment=$environment fbAppId=$fbAppId externalDeviceId=$externalDeviceId " +
            "costData=$costDataInAttribution logLevel=$logLevel"
}

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS }
