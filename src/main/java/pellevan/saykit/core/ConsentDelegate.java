/*
 * Hands out the consent provider by forwarding the lookup to the dependency container it wraps.
 */
package pellevan.saykit.core;

public final class ConsentDelegate implements ConsentDelegateApi, ConsentDelegateDependencies {
    public final ConsentDelegateDependencies delegate;

    public ConsentDelegate(DependencyContainer component) {
        // Stores the container under its ConsentDelegateDependencies type, the only view of it
        // this class uses.
        delegate = component;
    }

    @Override
    public ConsentProvider getConsentProvider() {
        return delegate.getConsentProvider();
    }
}
