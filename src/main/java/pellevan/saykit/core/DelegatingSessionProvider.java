/*
 * Supplies the session store and event tracker by forwarding both lookups to the dependency
 * container given at construction. It keeps no state of its own.
 */
package pellevan.saykit.core;

public final class DelegatingSessionProvider implements DelegatingSessionProviderApi, DelegatingSessionProviderDependencies {
    public final DelegatingSessionProviderDependencies delegate;

    public DelegatingSessionProvider(DependencyContainer cp) {
        delegate = cp;
    }

    @Override
    public SessionStore getSessionStore() {
        return delegate.getSessionStore();
    }

    @Override
    public EventTracker getTracker() {
        return delegate.getTracker();
    }
}
