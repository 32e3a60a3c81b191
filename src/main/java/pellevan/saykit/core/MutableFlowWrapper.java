/*
 * Exposes a MutableStateFlow as a plain Flow. Every collection goes through a new
 * MutableFlowCollector that wraps the caller's collector.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class MutableFlowWrapper implements Flow {
    public final Flow delegate;

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        Object collect = this.delegate.collect(new MutableFlowCollector(collector), continuation);
        // If the delegate suspends, its COROUTINE_SUSPENDED marker is passed up so the caller
        // suspends too. Otherwise collection has finished and Unit is returned.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }

    public MutableFlowWrapper(MutableStateFlow mutableStateFlow) {
        this.delegate = mutableStateFlow;
    }
}
