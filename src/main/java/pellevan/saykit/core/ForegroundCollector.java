/*
 * Flow collector that logs each foreground change and sends the sk_app_minimized analytics event.
 * Its numeric argument is 1 when the app went to the background and 0 when it returned to the
 * foreground. Going to the background also keeps the time in the session history.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import pellevan.saykit.internal.ServiceLocator;

public final class ForegroundCollector implements FlowCollector {
    public final ServiceLocator dependencies;

    @Override
    public final Object emit(final Object value, final Continuation continuation) {
        // The cast unboxes the value, so a null emission would throw NullPointerException.
        return this.onForegroundChanged((Boolean) value);
    }

    public final Unit onForegroundChanged(final boolean isForeground) {
        this.dependencies.getLogger().debug("[LifecycleTracker][foreground] isForeground=" + isForeground);
        this.dependencies.getEventSender().send("sk_app_minimized", false, null, null, null, !isForeground ? 1 : 0, 0, 0, 0, null, null, null);
        // The last time the app was seen, for the exit report of the next launch.
        if (!isForeground) {
            this.dependencies.getSessionHistory().saveLastTime(this.dependencies.getCurrentDateTime().getValue());
        }
        return Unit.INSTANCE;
    }

    public ForegroundCollector(final ServiceLocator dependencies) {
        super();
        this.dependencies = dependencies;
    }
}
