/*
 * Stands in for Amazon APS (Amazon Publisher Services), whose bids the Amazon ad manager asks for:
 * the ad sizes with their slot, the mediation network the bid goes to, a bid request with its
 * callback, the bid response and the error. With no APS server to reach, a request gets no bid
 * (onFailure with NO_FILL) on the main thread, unless a test has set a bid for its slot in
 * ApsStandIn.bids; then onSuccess hands over that response. Each request is logged.
 */
package com.amazon.device.ads

import android.os.Handler
import android.os.Looper
import android.util.Log

open class DTBAdSize(val width: Int, val height: Int, val slotUUID: String) {
    class DTBVideo(width: Int, height: Int, slotUUID: String) : DTBAdSize(width, height, slotUUID)

    class DTBInterstitialAdSize(slotUUID: String) : DTBAdSize(0, 0, slotUUID)
}

enum class DTBAdNetwork { MAX }

class DTBAdNetworkInfo(val network: DTBAdNetwork)

class DTBAdResponse(val impressionUrl: String)

class AdError(val code: ErrorCode, val message: String) {
    enum class ErrorCode { NO_FILL }
}

interface DTBAdCallback {
    fun onSuccess(response: DTBAdResponse)

    fun onFailure(error: AdError)
}

class DTBAdRequest(private val networkInfo: DTBAdNetworkInfo) {
    private lateinit var size: DTBAdSize

    fun setSizes(size: DTBAdSize) {
        this.size = size
    }

    fun loadAd(callback: DTBAdCallback) {
        Log.i("DTBAdRequest", "loadAd slot=${size.slotUUID} size=${size.width}x${size.height} network=${networkInfo.network}")
        val bid = ApsStandIn.bids[size.slotUUID]
        Handler(Looper.getMainLooper()).post {
            if (bid != null) callback.onSuccess(bid) else callback.onFailure(AdError(AdError.ErrorCode.NO_FILL, "No bid"))
        }
    }
}

/** The bid that each slot gets; only tests set one. */
object ApsStandIn {
    val bids = mutableMapOf<String, DTBAdResponse>()
}
