/*
 * Flow view over a MutableStateFlow whose values reach the downstream collector through a
 * StateFlowCollector wrapper. The constructor only accepts a MutableStateFlow, though it is stored
 * and collected as a plain Flow.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class MutableFlowWrapper2 implements Flow {
   public final Flow upstream;

   public MutableFlowWrapper2(MutableStateFlow upstream) {
      this.upstream = upstream;
   }

   @Override
   public final Object collect(FlowCollector collector, Continuation completion) {
      Object result = this.upstream.collect(new StateFlowCollector(collector), completion);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }
}
