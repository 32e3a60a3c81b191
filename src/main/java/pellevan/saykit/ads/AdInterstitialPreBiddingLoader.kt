/*
 * Loads and shows a prebidding AppLovin MAX interstitial, turning SDK listener callbacks into
 * AdResult events on a shared flow. createAd must run first: it waits for the SDK and an activity,
 * builds the ad with automatic retries turned off and attaches the listener. loadAd then starts a
 * load and returns the ad info only if the first event it sees is a LoadedEvent.
 */
package pellevan.saykit.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

internal class AdInterstitialPreBiddingLoader(component: AppComponent) : InterstitialAdFetcher(component),
    InterstitialAdSource {

    override val tag: String = "AdInterstitialPreBiddingLoader"
    override val adType: AdType = AdType.Interstitial

    private val adEvents = MutableSharedFlow<AdResult>()
    private var ad: MaxInterstitialAd? = null

    override suspend fun loadAd(): AdInfo? {
        logger.debug("[$tag][loadAd]")
        // With no ad created the load call is skipped and first() waits for an event from
        // elsewhere; any result other than LoadedEvent gives null.
        val result = adEvents.onSubscription { ad?.loadAd() }.first()
        return (result as? LoadedEvent)?.adInfo
    }

    override fun isReady(): Boolean = ad?.isReady == true

    override suspend fun showAd(adId: String) {
        val activity: Activity = awaitFirst(activityProvider.activityFlow)
        ad?.showAd(null, adId, activity)
    }

    override suspend fun createAd(adId: String) {
        val sdk: AppLovinSdk = awaitFirst(remoteState.sdkFlow)
        val activity: Activity = awaitFirst(activityProvider.activityFlow)
        val loadedAd = MaxInterstitialAd(adId, sdk, activity).apply {
            setExtraParameter("disable_auto_retries", "true")
        }
        runInScope { loadedAd.setListener(buildAdEvents(this@AdInterstitialPreBiddingLoader)) }
        ad = loadedAd
    }

    /**
     * Clears the stored ad info and reports the failure along with the info that was dropped.
     */
    private fun ProducerScope<AdResult>.onAdReloadFailed(error: AdError2, oldInfo: AdInfo?) {
        logger.warn("[$tag][onAdReloadFailed] error=$error, oldAdInfo=$oldInfo")
        updateAdInfo(null)
        trySend(ReloadFailedEvent(error, oldInfo))
    }

    private fun SendChannel<AdResult>.onAdReloaded(expiredAd: MaxAd, newAd: MaxAd) {
        logger.debug("[$tag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val newPrice = AdPriceFactory.create(newAd)
        val oldInfo = adInfo()
        // Existing info is updated with the new price and currentDuration; with no prior info,
        // fresh info is built from the price.
        val newInfo = oldInfo?.withPrice(newPrice, currentDuration.value) ?: adInfoFrom(newPrice)
        updateAdInfo(newInfo)
        // trySend does not suspend, so the event is dropped if the channel cannot take it at once.
        trySend(ReloadedEvent(oldInfo, newInfo))
    }
}
