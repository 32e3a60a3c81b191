/*
 * Stands in for Firebase's FirebaseApp: initializing records the call as a log line and gives the
 * one default app, with no project behind it.
 */
package com.google.firebase

import android.content.Context
import android.util.Log

class FirebaseApp private constructor() {
    companion object {
        private val default = FirebaseApp()

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp {
            Log.i("FirebaseApp", "initializeApp ${context.packageName}")
            return default
        }
    }
}
