/*
 * Stands in for the Facebook SDK's entry point: initializing records the call as a log line under
 * the tag "FacebookSdk" and marks the SDK initialized; the debug switches are recorded the same
 * way. Nothing reaches Facebook.
 */
package com.facebook

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

object FacebookSdk {
    @Volatile
    private var initialized = false

    @Volatile
    private var applicationId: String? = null

    @JvmStatic
    fun sdkInitialize(context: Context) {
        Log.i("FacebookSdk", "sdkInitialize ${context.packageName}")
        applicationId = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.facebook.sdk.ApplicationId")
        initialized = true
    }

    /** The app id of the manifest's com.facebook.sdk.ApplicationId, once initialized. */
    @JvmStatic
    fun getApplicationId(): String? = applicationId

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun fullyInitialize() {
        Log.i("FacebookSdk", "fullyInitialize")
    }

    @JvmStatic
    fun addLoggingBehavior(behavior: LoggingBehavior) {
        Log.i("FacebookSdk", "addLoggingBehavior $behavior")
    }

    @JvmStatic
    fun removeLoggingBehavior(behavior: LoggingBehavior) {
        Log.i("FacebookSdk", "removeLoggingBehavior $behavior")
    }

    @JvmStatic
    fun setIsDebugEnabled(enabled: Boolean) {
        Log.i("FacebookSdk", "setIsDebugEnabled $enabled")
    }
}
