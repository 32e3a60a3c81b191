/*
 * Stands in for the Adjust SDK's entry point. Each call is recorded as a log line under the tag
 * "Adjust"; nothing reaches Adjust. Without its servers Adjust knows of no click for this install,
 * so once initSdk has run the attribution is an organic one (unless the host has set another
 * through attribution), and the listener of the config hears of it. No Adjust id is ever given out,
 * as none comes before Adjust's servers answer.
 */
package com.adjust.sdk

import android.util.Log

object Adjust {
    /** The attribution Adjust holds: null before initSdk. */
    @Volatile
    @JvmStatic
    var attribution: AdjustAttribution? = null

    @JvmStatic
    fun initSdk(config: AdjustConfig) {
        Log.i("Adjust", "initSdk $config")
        val attribution = attribution ?: AdjustAttribution().apply {
            network = "Organic"
            trackerName = "Organic"
        }.also { attribution = it }
        config.onAttributionChangedListener?.onAttributionChanged(attribution)
    }

    @JvmStatic
    fun getAttribution(listener: OnAttributionReadListener) {
        listener.onAttributionRead(attribution)
    }

    @JvmStatic
    fun getAdid(listener: OnAdidReadListener) {
        Log.i("Adjust", "getAdid: none")
        listener.onAdidRead(null)
    }

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        Log.i("Adjust", "trackEvent $event")
    }
}

fun interface OnAttributionReadListener {
    fun onAttributionRead(attribution: AdjustAttribution?)
}

fun interface OnAttributionChangedListener {
    fun onAttributionChanged(attribution: AdjustAttribution)
}

fun interface OnAdidReadListener {
    fun onAdidRead(adid: String?)
}

fun interface OnDeferredDeeplinkResponseListener {
    fun launchReceivedDeeplink(deeplink: android.net.Uri): Boolean
}
