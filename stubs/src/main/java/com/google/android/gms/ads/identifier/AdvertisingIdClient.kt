/*
 * Stands in for Play services' AdvertisingIdClient: each request becomes a log line under the tag
 * "AdvertisingIdClient" and is answered as Play services answers for a user who opted out of ad
 * personalization: the zeroed id.
 */
package com.google.android.gms.ads.identifier

import android.content.Context
import android.util.Log

object AdvertisingIdClient {
    class Info(val id: String?)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        Log.i("AdvertisingIdClient", "getAdvertisingIdInfo ${context.packageName}")
        return Info("00000000-0000-0000-0000-000000000000")
    }
}
