/*
 * Stands in for the Facebook SDK's entry point: initializing records the call as a log line under
 * the tag "FacebookSdk" and marks the SDK initialized; the debug switches are recorded the same
 * way. Nothing reaches Facebook.
 */
package com.facebook

import android.content.Context
import android.util.Log

object FacebookSdk {
    @Volatile
    private var initialized = false

    @JvmStatic
    fun sdkInitialize(context: Context) {
        Log.i("FacebookSdk", "sdkInitialize ${context.packageName}")
        initialized = true
    }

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
