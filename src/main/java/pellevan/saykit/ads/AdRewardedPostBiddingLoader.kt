/*
 * Loads and shows an AppLovin MAX rewarded ad for post-bidding, where each load is sent with a
 * price floor. createAd must run first: it builds the ad, turns off its internal retries and
 * starts a first load, and until then loadAd and showAd leave the ad untouched. loadAd waits for
 * the first result emitted into events. emitReloadFailed and onAdReloaded update the current ad
 * info and send reload results into a channel the caller supplies.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxRewardedAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import pellevan.shared.util.asString

class AdRewardedPostBiddingLoader(component: AppComponent) : BaseAdLoader(component),
    PostBiddingLoader {
    override val adType = AdType.Rewarded
    override val tag = "AdRewardedPostBiddingLoader"

    /**
     * Has no replay or buffer, so a result emitted while no collector is subscribed is dropped.
     */
    private val events = MutableSharedFlow<AdLoadResult>()
    private var rewardedAd: MaxRewardedAd? = null

    /**
     * False both before createAd has run and while the ad has not finished loading.
     */
    override fun isReady() = rewardedAd?.isReady == true

    override suspend fun loadAd(floor: Float): AdInfo? {
        logger.info("[$tag][loadAd] floor=${floor}")
        // Set before the load below so that this request carries the floor.
        rewardedAd?.setExtraParameter("jC7Fp", floor.asString)

        // onSubscription calls loadAd only after the subscription to events exists, so a result
        // emitted right away is not missed. Only the first result is taken, and anything other
        // than AdLoaded gives null.
        val result = events.onSubscription { rewardedAd?.loadAd() }.first()
        return (result as? AdLoaded)?.adInfo
    }

    override suspend fun showAd(adUnitId: String) {
        val activity = component.activityHolder.activity.awaitValue()
        rewardedAd?.showAd(
            null,
            adUnitId,
            activity
        )
    }

    override suspend fun createAd(adUnitId: String) {
        rewardedAd = MaxRewardedAd.getInstance(
            adUnitId,
            component.sdkHolder.appLovinSdk.awaitValue(),
            component.activityHolder.activity.awaitValue()
        ).apply {
            setExtraParameter("disable_auto_retries", "true") // Disable internal retries
            withMainContext {
                loadAd()
            }
        }
    }

    /**
     * Clears the current ad info and sends AdReloadFailed with the previous info; trySend never
     * suspends, and its result is ignored.
     */
    fun emitReloadFailed(
        scope: ProducerScope<AdLoadResult>,
        error: AdError,
        adInfo: AdInfo?
    ) {
        logger.warn("[$tag][onAdReloadFailed] error=$error, oldAdInfo=$adInfo")
        updateAdInfo(null)
        scope.trySend(AdReloadFailed(error, adInfo))
    }

    fun onAdReloaded(channel: SendChannel<AdLoadResult>, expiredAd: MaxAd, newAd: MaxAd) {
        logger.info("[$tag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val adData = newAd.toAdData()
        val oldAdInfo = currentAdInfo
        val duration = currentDuration.value
        // If info already exists, the new ad data and the current duration are merged into it;
        // otherwise fresh info is built. Both the old and the new info are then sent.
        val newAdInfo = if (oldAdInfo != null) {
            AdInfo.update(oldAdInfo, adData, duration)
        } else {
            createAdInfo(adData)
        }
        updateAdInfo(newAdInfo)
        channel.trySend(AdReloaded(oldAdInfo, newAdInfo))
    }
}
