/*
 * Flow collector that, for each emitted value, logs and then resets the no-fill timer of its
 * AdBannerNoFillTracker.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class AdBannerNoFillClearer implements FlowCollector {
    public final AdBannerNoFillTracker tracker;

    public AdBannerNoFillClearer(AdBannerNoFillTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        ((Boolean) obj).getClass();
        this.tracker.dependencies.getLogger().log("[AdBannerNoFillTracker][clearTime]");
        this.tracker.clearTime();
        return Unit.INSTANCE;
    }
}
