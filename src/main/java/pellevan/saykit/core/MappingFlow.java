/*
 * Flow that collects its upstream through a MappingFlowCollector wrapping the downstream
 * collector. collect returns the coroutine suspension marker while suspended and Unit once
 * upstream collection completes.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class MappingFlow implements Flow {
   public final Flow upstream;

   public MappingFlow(Flow upstream) {
      this.upstream = upstream;
   }

   @Override
   public final Object collect(FlowCollector collector, Continuation completion) {
      Object result = this.upstream.collect(new MappingFlowCollector(collector), completion);
      return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
   }
}
