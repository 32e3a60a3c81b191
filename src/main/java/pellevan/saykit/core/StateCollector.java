/*
 * Flow collector that copies each emitted StateValue into its owning StateHolder as the current
 * value, then notifies the holder's listeners.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class StateCollector implements FlowCollector {
    public final StateHolder owner;

    public StateCollector(StateHolder stateHolder) {
        this.owner = stateHolder;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // The cast throws ClassCastException if the upstream flow emits anything other than a
        // StateValue.
        StateValue stateValue = (StateValue) obj;
        StateHolder stateHolder = this.owner;
        // Stored before publishing, so listeners notified next can read the new value.
        stateHolder.currentValue = stateValue;
        StateHolder.publish(stateHolder.listeners);
        return Unit.INSTANCE;
    }
}
