/*
 * Shares the Defaults state flow and forwards defaults and clock lookups to the graph.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class FlowStateHolder implements FlowStateSource, DataDeps {
   public final DataDeps deps;
   public final MutableStateFlow state;

   public FlowStateHolder(DependencyGraph graph) {
      this.deps = graph;
      // This is the same MutableStateFlow object as DefaultsImpl.state, so both see every write;
      // the cast fails for any other Defaults type.
      this.state = ((DefaultsImpl) graph.lazyDefaults.getValue()).state;
   }

   @Override
   public final Defaults getDefaults() {
      return this.deps.getDefaults();
   }

   @Override
   public final Clock getClock() {
      return this.deps.getClock();
   }
}
