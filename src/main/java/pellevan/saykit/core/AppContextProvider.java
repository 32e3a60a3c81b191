/*
 * Supplies the app context, clock and crash tracker by forwarding every call to the dependency
 * graph given at construction; it keeps no state of its own.
 */
package pellevan.saykit.core;

import android.content.Context;

public final class AppContextProvider implements AppContextSource, AppContextDeps {
   public final AppContextDeps deps;

   public AppContextProvider(DependencyGraph graph) {
      this.deps = graph;
   }

   @Override
   public final Clock getClock() {
      return this.deps.getClock();
   }

   @Override
   public final CrashTracker getTracker() {
      return this.deps.getTracker();
   }

   @Override
   public final Context getContext() {
      return this.deps.getContext();
   }
}
