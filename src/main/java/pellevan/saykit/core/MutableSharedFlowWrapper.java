/*
 * Exposes a MutableSharedFlow only as a read-only Flow, so collectors can subscribe but cannot
 * emit. Each collector is wrapped in a MutableCollector before it subscribes.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableSharedFlow;

public final class MutableSharedFlowWrapper implements Flow {
    public final Flow flow;

    public MutableSharedFlowWrapper(MutableSharedFlow mutableSharedFlow) {
        this.flow = mutableSharedFlow;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Object collect = this.flow.collect(new MutableCollector(flowCollector), continuation);
        // The suspension marker is passed back unchanged so the caller's coroutine suspends; any
        // other result is reported as Unit.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
