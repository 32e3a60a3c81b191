/*
 * Forwards tracker and repository lookups to the wrapped dependency container. It also carries a
 * public mutable flag that starts false.
 */
package pellevan.saykit.core;

public final class ConsentHolder implements MarkerInterface, EventSource {
    public boolean flag;
    public final EventSource delegate;

    public ConsentHolder(DependencyContainer cp) {
        this.delegate = cp;
    }

    @Override
    public EventTracker getTracker() {
        return this.delegate.getTracker();
    }

    @Override
    public EventRepository getRepository() {
        return this.delegate.getRepository();
    }
}
