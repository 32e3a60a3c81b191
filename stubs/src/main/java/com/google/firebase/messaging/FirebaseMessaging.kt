/*
 * Stands in for Firebase Cloud Messaging: a token needs Google's servers, which cannot be reached
 * here, so each token request is logged and fails as it would without a network.
 */
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import java.io.IOException

class FirebaseMessaging private constructor() {
    fun getToken(): Task<String> {
        Log.i("FirebaseMessaging", "getToken")
        return Task.forException(IOException("SERVICE_NOT_AVAILABLE"))
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
