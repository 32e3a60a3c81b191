/*
 * Turns AppLovin MAX banner callbacks into events on the banner loader's events flow. The loaded,
 * load-failed, clicked and revenue-paid callbacks each build an event object and emit it from a
 * coroutine of the given scope. The expanded, collapsed, displayed, display-failed and hidden
 * callbacks do nothing.
 */
package pellevan.saykit.core;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.flow.MutableSharedFlow;

import pellevan.saykit.ads.AdLoadError;
import pellevan.saykit.ads.BannerClickEvent;
import pellevan.saykit.ads.BannerLoadFailedEvent;
import pellevan.saykit.ads.BannerLoadedEvent;
import pellevan.saykit.ads.BannerRevenueEvent;

public final class AdViewListenerAdapter implements MaxAdViewAdListener, MaxAdRevenueListener {
    public final CoroutineScope scope;
    public final MutableSharedFlow<Object> events;

    @Override
    public final void onAdExpanded(final MaxAd ad) {
    }

    @Override
    public final void onAdCollapsed(final MaxAd ad) {
    }

    @Override
    public final void onAdLoaded(final MaxAd ad) {
        send(new BannerLoadedEvent(ad));
    }

    @Override
    public final void onAdDisplayed(final MaxAd ad) {
    }

    @Override
    public final void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
    }

    @Override
    public final void onAdHidden(final MaxAd ad) {
    }

    @Override
    public final void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // A failed load has no MaxAd, so the event carries only the error, and adUnitId is not
        // used.
        send(new BannerLoadFailedEvent(new AdLoadError(error)));
    }

    @Override
    public final void onAdClicked(final MaxAd ad) {
        send(new BannerClickEvent(ad));
    }

    @Override
    public final void onAdRevenuePaid(final MaxAd ad) {
        send(new BannerRevenueEvent(ad));
    }

    private void send(final Object event) {
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (coroutineScope, continuation) -> events.emit(event, continuation));
    }

    public AdViewListenerAdapter(final CoroutineScope scope, final MutableSharedFlow<Object> events) {
        super();
        this.scope = scope;
        this.events = events;
    }
}
