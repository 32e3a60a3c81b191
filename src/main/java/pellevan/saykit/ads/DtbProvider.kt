/*
 * Asks Amazon APS for a bid on one ad size and hands back its outcome: the bid's response, or the
 * error when there is no bid. The banner loaders pass either on to MAX as a local extra.
 */
package pellevan.saykit.ads

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal sealed class BidResult

internal class BidSuccess(val response: DTBAdResponse) : BidResult() {
    fun response() = response
}

internal class BidError(val error: AdError) : BidResult() {
    fun adError() = error
}

internal object DtbProvider {
    suspend fun load(adSize: DTBAdSize, adNetworkInfo: DTBAdNetworkInfo): BidResult =
        suspendCancellableCoroutine { continuation ->
            val request = DTBAdRequest(adNetworkInfo)
            request.setSizes(adSize)
            request.loadAd(object : DTBAdCallback {
                override fun onSuccess(response: DTBAdResponse) = continuation.resume(BidSuccess(response))

                override fun onFailure(error: AdError) = continuation.resume(BidError(error))
            })
        }
}
