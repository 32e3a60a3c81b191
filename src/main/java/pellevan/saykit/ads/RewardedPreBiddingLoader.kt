/*
 * Prepares, loads and shows one MAX rewarded ad and turns its listener callbacks into AdLoadResult
 * events. prepareAd must run first: it waits for the AppLovin SDK and a current activity, creates
 * the ad and attaches the listeners on the main context. Until then the ad is null, so isReady is
 * false and showAd does nothing. loadAd waits on adEvents for the first result. The reload
 * callbacks update the stored AdInfo and push events into the channel they are called on.
 */
package pellevan.saykit.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

internal class RewardedPreBiddingLoader(component: AppComponent) :
    BaseAdLoader(component), AdLoader {

    override val tag = "AdRewardedPreBiddingLoader"

    override val adType = AdType.Rewarded

    private var rewardedAd: MaxRewardedAd? = null

    /**
     * No replay buffer, so a result emitted before a collector subscribes is lost. That is why
     * loadAd starts the load inside onSubscription.
     */
    private val adEvents = MutableSharedFlow<AdLoadResult>()

    override suspend fun loadAd(): AdInfo? {
        logger.info("[$tag][loadAd]")
        // Starts a load and waits for the first result reported by the ad listener
        val result = adEvents.onSubscription { rewardedAd?.loadAd() }.first()
        // Any result other than LoadedEvent, such as a failure, becomes null.
        return (result as? LoadedEvent)?.adInfo()
    }

    override suspend fun prepareAd(adUnitId: String) {
        val applovinSdk: AppLovinSdk = component.sdkProvider.sdk.awaitValue()
        val activity: Activity = component.dispatcherProvider.currentActivity.awaitValue()

        rewardedAd = MaxRewardedAd.getInstance(adUnitId, applovinSdk, activity).apply {
            setExtraParameter("disable_auto_retries", "true")
            // The listener and the revenue listener are attached on the main context, after the
            // extra parameter has been set.
            withMainContext {
                setListener(scopedAdListener())
                setRevenueListener(scopedAdRevenueListener())
            }
        }
    }

    override suspend fun showAd(placement: String) {
        val activity: Activity = component.dispatcherProvider.currentActivity.awaitValue()
        rewardedAd?.showAd(null, placement, activity)
    }

    override fun isReady(): Boolean = rewardedAd?.isReady == true

    fun ProducerScope<AdLoadResult>.onAdReloadFailed(
        error: AdError,
        oldAdInfo: AdInfo?
    ) {
        logger.warning("[$tag][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")

        // The stored info is cleared so the expired ad's data is no longer reported as current.
        setAdInfo(null)

        // trySend does not suspend. If the channel cannot take the event, the event is dropped and
        // the failure result is ignored.
        trySend(ReloadFailedEvent(error, oldAdInfo))
    }

    fun SendChannel<AdLoadResult>.onAdReloaded(expiredAd: MaxAd?, newAd: MaxAd?) {
        logger.info("[$tag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")

        val adPrice = newAd.adPrice()

        val oldAdInfo = currentAdInfo()
        val newDuration = currentDuration.value
        // If info already exists, it is kept and updated with the new ad's price and the current
        // duration. Otherwise new info is built from the price alone.
        val newAdInfo = when {
            oldAdInfo != null -> {
                AdInfo.update(
                    oldAdInfo = oldAdInfo,
                    adPrice = adPrice,
                    newDuration = newDuration
                )
            }

            else -> createAdInfo(adPrice)
        }

        setAdInfo(newAdInfo)

        // The event carries both the previous info, which may be null, and the updated info.
        trySend(ReloadedEvent(oldAdInfo, newAdInfo))
    }
}
