/*
 * Flow collector that logs each foreground change and sends the sk_app_minimized analytics event.
 * Its numeric argument is 1 when the app went to the background and 0 when it returned to the
 * foreground.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ForegroundCollector implements FlowCollector {
    public final DelegatingScopeProvider delegate;

    @Override
    public final Object emit(final Object value, final Continuation $completion) {
        // The cast unboxes the value, so a null emission would throw NullPointerException.
        return this.onForegroundChanged((Boolean) value);
    }

    public final Unit onForegroundChanged(final boolean isForeground) {
        ((SayKitLogger) this.delegate.delegate.getLogger()).debug("[LifecycleTracker][foreground] isForeground=" + isForeground);
        EventSender.logEvent$default(this.delegate.delegate.getAnalytics(), "sk_app_minimized", null, null, null, !isForeground ? 1 : 0, 0, 0, null, null, 4062);
        return Unit.INSTANCE;
    }

    public ForegroundCollector(final DelegatingScopeProvider delegate) {
        super();
        this.delegate = delegate;
    }
}
