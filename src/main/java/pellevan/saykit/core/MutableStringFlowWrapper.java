/*
 * Exposes a MutableStateFlow as a plain Flow. Every collection goes through a new
 * MutableStringFlowCollector that wraps the caller's collector.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class MutableStringFlowWrapper implements Flow {
    public final Flow delegate;

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        Object collect = this.delegate.collect(new MutableStringFlowCollector(collector), continuation);
        // If the delegate suspends, its marker is passed up unchanged so the caller's continuation
        // resumes later. Otherwise Unit signals that collection finished.
        if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return collect;
        }
        return Unit.INSTANCE;
    }

    public MutableStringFlowWrapper(MutableStateFlow mutableStateFlow) {
        this.delegate = mutableStateFlow;
    }
}
