/*
 * Forwards getComponentConfig to the wrapped AppComponent on every call, so the result is whatever
 * the delegate returns at that moment.
 */
package pellevan.saykit.core;

public final class ComponentConfigForwarder implements ComponentConfigProvider, ComponentConfigDependencies {

    public final ComponentConfigDependencies delegate;

    @Override
    public ComponentConfig getComponentConfig() {
        return delegate.getComponentConfig();
    }

    public ComponentConfigForwarder(final AppComponent delegate) {
        this.delegate = delegate;
    }
}
