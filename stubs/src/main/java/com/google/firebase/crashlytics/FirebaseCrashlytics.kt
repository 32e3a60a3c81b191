/*
 * Stands in for Firebase Crashlytics: each message, custom key and recorded exception becomes a
 * log line under the tag "FirebaseCrashlytics"; nothing is uploaded.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i(TAG, "log $message")
    }

    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "setCustomKey $key=$value")
    }

    fun recordException(throwable: Throwable) {
        Log.i(TAG, "recordException $throwable")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
