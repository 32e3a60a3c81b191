/*
 * Loads and shows an interstitial ad through the AppLovin MAX SDK for a post-bidding flow.
 * createAd must run first: it waits for the SDK and a current activity, waits for the ad to load,
 * and only then stores it. loadAd sets a floor and suspends until the first AdResult arrives on a
 * shared flow. The reload callbacks update the stored AdInfo and send reload events to a channel.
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

import pellevan.shared.util.getAsString

class InterstitialPostBiddingLoader(
    appComponent: AppComponent
) : BaseAdLoader(appComponent), PostBiddingLoader2 {

    private val tag = "AdInterstitialPostBiddingLoader"

    /**
     * Has no replay, so anything emitted while no one collects is dropped.
     */
    private val events = MutableSharedFlow<AdResult>()

    /**
     * Set only after awaitAdLoaded returns, so a non-null value means createAd finished; until
     * then isAdReady is false and showAd does nothing.
     */
    var interstitialAd: MaxInterstitialAd? = null

    override suspend fun createAd(adUnitId: String) {
        val appLovinSdk: AppLovinSdk = appComponent.appLovinSdkProvider.sdk.awaitNonNull()
        val activity: Activity = appComponent.activityTracker.currentActivity.awaitNonNull()
        val interstitialAd = MaxInterstitialAd(
            adUnitId,
            appLovinSdk,
            activity,
        )
        interstitialAd.setExtraParameter("disable_auto_retries", "true")
        awaitAdLoaded(interstitialAd)
        this.interstitialAd = interstitialAd
    }

    override suspend fun loadAd(floor: Float): AdInfo? {
        loggerProvider().info("[$tag][loadAd] floor=$floor")
        // If createAd has not run, the floor is skipped but loadAd still waits for a result.
        interstitialAd?.setExtraParameter("jC7Fp", floor.getAsString())
        // onSubscription runs startFlow after subscribing. A MutableSharedFlow with no replay drops
        // events emitted while nobody is collecting, so this order keeps the first result from
        // being lost. first() then stops collecting.
        val result = events.onSubscription { startFlow() }.first()
        // Every result other than AdSuccess maps to null.
        return when (result) {
            is AdSuccess -> result.adInfo
            else -> null
        }
    }

    override fun isAdReady(): Boolean {
        return interstitialAd?.isReady ?: false
    }

    override fun getAdType(): AdType {
        return AdType.Interstitial
    }

    override fun getTag(): String {
        return tag
    }

    override suspend fun showAd(placement: String) {
        val activity: Activity = appComponent.activityTracker.currentActivity.awaitNonNull()
        interstitialAd?.showAd(null, placement, activity)
    }

    fun ProducerScope<AdResult>.onAdReloadFailed(error: AdError, oldAdInfo: AdInfo?) {
        loggerProvider().warning("[$tag][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        // Clears the stored info, so getAdInfo yields null after a failed reload.
        setAdInfo(null)
        // trySend does not suspend, and its outcome is ignored.
        trySend(ReloadFailedEvent(error, oldAdInfo))
    }

    fun SendChannel<AdResult>.onAdReloaded(expiredAd: MaxAd?, newAd: MaxAd?) {
        loggerProvider().info("[$tag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val adPrice = AdPriceFactory.create(newAd)
        val oldAdInfo = getAdInfo()
        // Existing info goes through AdInfo.update with the new price and currentDuration; without
        // it, a new AdInfo is built from the price alone.
        val newAdInfo = if (oldAdInfo != null) {
            AdInfo.update(oldAdInfo, adPrice, currentDuration)
        } else {
            createAdInfo(adPrice)
        }
        setAdInfo(newAdInfo)
        // The event carries both the previous info, possibly null, and the new one.
        trySend(ReloadedEvent(oldAdInfo, newAdInfo))
    }
}
