/*
 * Stands in for the Facebook SDK's entry point: initializing records the call as a log line under
 * the tag "FacebookSdk" and marks the SDK initialized; nothing reaches Facebook.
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
}
