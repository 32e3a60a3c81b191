/*
 * Stands in for AppLovin's privacy settings: the user's consent that the SDK passes on becomes a
 * log line.
 */
package com.applovin.sdk

import android.content.Context
import android.util.Log

object AppLovinPrivacySettings {
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        Log.i("AppLovinSdk", "setHasUserConsent $hasUserConsent")
    }
}
