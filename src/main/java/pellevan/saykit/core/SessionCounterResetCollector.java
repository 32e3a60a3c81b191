/*
 * Flow collector that resets the AdEventCounter's per-session counts each time a value is emitted:
 * interstitial, rewarded and banner shows, plus interstitial and rewarded clicks, all go to zero
 * after a debug log line. The emitted value is ignored, so any emission at all triggers a full
 * reset.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class SessionCounterResetCollector implements FlowCollector {
    public final AdEventCounter counters;

    @Override
    public final Object emit(final Object value, final Continuation continuation) {
        final AdEventCounter counters = this.counters;
        ((SayKitLogger) counters.dependencies.getLogger()).debug("[AdEventCounter][resetSessionCounters]");
        counters.sessionInterstitialCount = 0;
        counters.sessionRewardedCount = 0;
        counters.sessionBannerCount = 0;
        counters.sessionInterstitialClickCount = 0;
        counters.sessionRewardedClickCount = 0;
        return Unit.INSTANCE;
    }

    public SessionCounterResetCollector(final AdEventCounter counters) {
        super();
        this.counters = counters;
    }
}
