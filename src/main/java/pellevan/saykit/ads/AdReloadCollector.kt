/*
 * Steps through a chain of fallback ad candidates after a failed load. Every emitted result,
 * whatever its value, moves on to the candidate that follows the current ad in the shared AdState
 * list. When no candidate remains or the ad is loaded, it shows the overlay and resets AdState's
 * candidates and jobs.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.FlowCollector

internal class AdReloadCollector(
    private val adUnitId: String,
    private val candidates: List<AdInfo>?,
    private val currentAd: AdInfo,
    private val placement: Placement,
    private val adState: AdState,
    private val request: AdRequest,
    private val manual: Boolean,
) : FlowCollector<AdResult> {
    override suspend fun emit(value: AdResult) {
        reloadNext()
    }

    suspend fun reloadNext() {
        // indexOfFirst returns -1 when the unit id is absent, which picks index 0; after the last
        // candidate, getOrNull gives null.
        fun List<AdInfo>.nextCandidate(): AdInfo? = getOrNull(indexOfFirst { it.ad.adUnitId == currentAd.ad.adUnitId } + 1)
        // Only a current ad that failed to load advances the chain.
        if (currentAd.loadError == null) return
        val nextCandidate = adState.candidates?.nextCandidate()
        if (!currentAd.isLoaded && nextCandidate != null) {
            // Try load from next candidate
            adState.loadNext(
                ad = nextCandidate,
                placement = placement,
                adUnitId = adUnitId,
                manual = manual,
                candidates = candidates,
                request = request,
            )
        } else {
            adState.appComponent.fullScreenOverlayContext.showOverlayOnActivity()
            adState.candidates = null
            adState.reloadJob?.cancel()
            adState.timerJob?.cancel()
            adState.reloadJob = null
            adState.timerJob = null
        }
    }
}
