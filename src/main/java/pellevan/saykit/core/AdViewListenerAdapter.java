/*
 * Turns AppLovin MAX banner callbacks into events on a coroutine channel. The loaded,
 * display-failed, load-failed and clicked callbacks each build an event object and offer it to the
 * ProducerScope with trySend_JP2dKIU. The expanded, collapsed, displayed and hidden callbacks do
 * nothing. On a load, the ad info is saved in the controller's AdInfoStore before the event is
 * sent, so a consumer reacting to the loaded event already finds that ad in the store.
 */
package pellevan.saykit.core;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import kotlinx.coroutines.channels.ProducerScope;

public final class AdViewListenerAdapter implements MaxAdViewAdListener {
    public final ProducerScope producerScope;
    public final BannerAdController adView;

    @Override
    public final void onAdExpanded(final MaxAd ad) {
    }

    @Override
    public final void onAdCollapsed(final MaxAd ad) {
    }

    @Override
    public final void onAdLoaded(final MaxAd ad) {
        final AdInfo adInfo = new AdInfo(ad);
        ((AdInfoStoreImpl) adView.dependencies.getAdInfoStore()).save(adInfo);
        final AdLoadedEvent event = new AdLoadedEvent(adInfo);
        // The result of trySend_JP2dKIU is ignored, so an event the channel does not accept is
        // neither retried nor reported.
        this.producerScope.trySend_JP2dKIU(event);
    }

    @Override
    public final void onAdDisplayed(final MaxAd ad) {
    }

    @Override
    public final void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        final AdInfo adInfo = new AdInfo(ad);
        final AdError errorInfo = new AdError(error);
        final AdDisplayFailedEvent event = new AdDisplayFailedEvent(errorInfo, adInfo);
        this.producerScope.trySend_JP2dKIU(event);
    }

    @Override
    public final void onAdHidden(final MaxAd ad) {
    }

    @Override
    public final void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // A failed load has no MaxAd, so the event carries only the error, and adUnitId is not
        // used.
        final AdError errorInfo = new AdError(error);
        final AdLoadFailedEvent event = new AdLoadFailedEvent(errorInfo);
        this.producerScope.trySend_JP2dKIU(event);
    }

    @Override
    public final void onAdClicked(final MaxAd ad) {
        final AdInfo adInfo = new AdInfo(ad);
        final AdClickedEvent event = new AdClickedEvent(adInfo);
        this.producerScope.trySend_JP2dKIU(event);
    }

    public AdViewListenerAdapter(final BannerAdController adView, final ProducerScope producerScope) {
        super();
        this.adView = adView;
        this.producerScope = producerScope;
    }
}
