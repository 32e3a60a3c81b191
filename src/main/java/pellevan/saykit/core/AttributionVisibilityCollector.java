/*
 * Turns a stream of visibility booleans into Adjust lifecycle calls. Each emitted value is logged;
 * true triggers Adjust.onResume and false triggers Adjust.onPause. One shared instance serves as
 * the collector.
 */
package pellevan.saykit.core;

import com.adjust.sdk.Adjust;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class AttributionVisibilityCollector implements FlowCollector {
    public static final AttributionVisibilityCollector INSTANCE = new AttributionVisibilityCollector();

    @Override
    public Object emit(Object obj, Continuation continuation) {
        // Each emitted value must be a non-null Boolean. Anything else fails at the cast or at
        // unboxing.
        return onVisibilityChanged(((Boolean) obj).booleanValue());
    }

    public static Unit onVisibilityChanged(boolean visible) {
        AttributionManager attributionManager = AttributionManager.INSTANCE;
        // The lazily created logger is cast to DefaultLogger in the next step, so any other Logger
        // implementation would throw ClassCastException.
        Logger logger = (Logger) ServiceRegistry.lazyLogger.getValue();
        String message = String.join("", "[AttributionManager] visible=", String.valueOf(visible));
        ((DefaultLogger) logger).info(message);
        if (visible) {
            // makes sure the attribution SDK is initialised before forwarding the lifecycle event
            ServiceRegistry.lazyAttributionSdk.getValue();
            Adjust.onResume();
        } else {
            ServiceRegistry.lazyAttributionSdk.getValue();
            Adjust.onPause();
        }
        return Unit.INSTANCE;
    }
}
