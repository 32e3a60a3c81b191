/*
 * Stands in for the Play install referrer library. The Play Store's referrer service is not on
 * this device, so a connection answers SERVICE_UNAVAILABLE, unless the host has set the referrer
 * that the store would hold (playStoreReferrer): then it answers OK with that referrer. Each call
 * is recorded as a log line under the tag "InstallReferrer".
 */
package com.android.installreferrer.api

import android.content.Context
import android.util.Log

class InstallReferrerClient private constructor(private val context: Context) {
    private var connected = false

    fun startConnection(listener: InstallReferrerStateListener) {
        val code = if (playStoreReferrer != null) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE
        Log.i("InstallReferrer", "startConnection ${context.packageName}: $code")
        connected = code == InstallReferrerResponse.OK
        listener.onInstallReferrerSetupFinished(code)
    }

    fun endConnection() {
        Log.i("InstallReferrer", "endConnection")
        connected = false
    }

    val installReferrer: ReferrerDetails
        get() {
            check(connected) { "Service not connected" }
            return ReferrerDetails(playStoreReferrer.orEmpty(), installedAt / 1000, installedAt / 1000)
        }

    class Builder(private val context: Context) {
        fun build() = InstallReferrerClient(context)
    }

    object InstallReferrerResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
        const val DEVELOPER_ERROR = 3
        const val PERMISSION_ERROR = 4
    }

    companion object {
        /** The referrer the Play Store holds for this install; null: no Play Store here. */
        @Volatile
        @JvmStatic
        var playStoreReferrer: String? = null

        private val installedAt = System.currentTimeMillis()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)

    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(
    val installReferrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
)
