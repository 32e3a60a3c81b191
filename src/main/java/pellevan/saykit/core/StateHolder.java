/*
 * Holds a mutable pending id and initialized flag, and delegates getTracker to the
 * DependencyContainer supplied at construction.
 */
package pellevan.saykit.core;

public final class StateHolder implements StateStore, StateDependencies {
    public String pendingId;
    public boolean initialized;
    public final StateDependencies delegate;

    public StateHolder(DependencyContainer container) {
        this.delegate = container;
    }

    @Override
    public final EventReporter getTracker() {
        return this.delegate.getTracker();
    }
}
