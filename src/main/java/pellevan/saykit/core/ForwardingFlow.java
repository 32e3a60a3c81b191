/*
 * Flow over a StateFlow that hands each downstream collector to the source wrapped in a
 * ForwardingCollector, so values pass through that wrapper before reaching the caller.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.StateFlow;

public final class ForwardingFlow implements Flow {

    public final Flow source;

    @Override
    public Object collect(FlowCollector flowCollector,
                          Continuation continuation) {
        final Object collect;
        // Returns the suspension marker when collecting the source suspends, otherwise Unit.
        return ((collect = source.collect(new ForwardingCollector(flowCollector), continuation)) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) ? collect : Unit.INSTANCE;
    }

    public ForwardingFlow(StateFlow source) {
        this.source = source;
    }
}
