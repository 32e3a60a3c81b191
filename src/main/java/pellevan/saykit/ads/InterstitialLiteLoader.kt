/*
 * Drives a single AppLovin MAX interstitial. createAd waits for the mediation object and the
 * activity, then builds and stores the ad; loadAd and showAd both go through that stored ad, so
 * createAd must run first. loadAd suspends until the first result arrives on the shared events
 * flow. The reload callbacks update currentAdInfo and forward a ReloadFailedEvent or ReloadedEvent
 * to the caller's channel.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

internal class InterstitialLiteLoader(appComponent: AppComponent) : AdLoaderBase(appComponent), AdLoader {
    private val tag: String = "AdInterstitialLiteLoader"

    override val adType: AdType = AdType.Interstitial

    override fun getTag(): String = tag

    private var interstitialAd: MaxInterstitialAd? = null

    override suspend fun createAd(adUnitId: String) {
        val amazonApplovinMediation = appComponent.appComponentHolder.amazonApplovinMediation.awaitValue()
        val activity = appComponent.appActivityProvider.activity.awaitValue()

        MaxInterstitialAd(adUnitId, amazonApplovinMediation, activity).apply {
            // Asks MAX not to retry failed loads on its own, so the retries are left to this code.
            setExtraParameter("disable_auto_retries", "true")
            setupAd()
            interstitialAd = this
        }
    }

    override suspend fun showAd(adUnitId: String) {
        val activity = appComponent.appActivityProvider.activity.awaitValue()

        interstitialAd?.showAd(null, adUnitId, activity)
    }

    /**
     * This is false until createAd has stored an ad.
     */
    val isReady: Boolean get() = interstitialAd?.isReady == true

    /**
     * It has no replay, so a result emitted while loadAd is not collecting is lost.
     */
    private val events = MutableSharedFlow<AdResult>()

    override suspend fun loadAd(): AdInfo? {
        logger.info("[$tag][loadAd]")

        // The load starts in onSubscription, after subscribing, so a fast result is not missed; any
        // result other than AdSuccess yields null.
        return events
            .onSubscription { interstitialAd?.loadAd() }
            .first()
            .let { it as? AdSuccess }?.adInfo
    }

    fun onAdReloadFailed(scope: ProducerScope<AdResult>, error: AdError2, oldAdInfo: AdInfo?) {
        logger.error("[$tag][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        // Clearing this makes the next onAdReloaded build fresh info through createAdInfo instead
        // of copying stale data.
        currentAdInfo = null
        // trySend does not suspend; the event is dropped if the channel is closed or full.
        scope.trySend(
            ReloadFailedEvent(
                error = error,
                oldAdInfo = oldAdInfo,
            )
        )
    }

    fun onAdReloaded(channel: SendChannel<AdResult>, expiredAd: MaxAd?, newAd: MaxAd) {
        logger.info("[$tag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val price = newAd.creativeIdPricePair
        val oldAdInfo = currentAdInfo
        val duration = currentDuration.value
        // Keep the previous ad info and only refresh price and load duration
        val newAdInfo = if (oldAdInfo != null) {
            oldAdInfo.copy(price = price, loadDuration = duration)
        } else {
            // This branch runs when there is no earlier info, such as after onAdReloadFailed has
            // cleared it.
            createAdInfo(price)
        }
        // The new info becomes the base that the next reload copies from.
        currentAdInfo = newAdInfo
        channel.trySend(
            ReloadedEvent(
                oldAdInfo = oldAdInfo,
                newAdInfo = newAdInfo,
            )
        )
    }
}
