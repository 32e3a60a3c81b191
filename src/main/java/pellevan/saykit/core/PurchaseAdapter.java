/*
 * Forwards config and purchase handler lookups to the service locator it is built with.
 */
package pellevan.saykit.core;

public final class PurchaseAdapter implements PurchaseAdapterContract, PurchaseAdapterDependencies {
    /**
     * The constructor assigns a ServiceLocator to this field, so that class must implement
     * PurchaseAdapterDependencies.
     */
    public final PurchaseAdapterDependencies delegate;

    public PurchaseAdapter(ServiceLocator serviceLocator) {
        this.delegate = serviceLocator;
    }

    @Override
    public final AppConfig getConfig() {
        return this.delegate.getConfig();
    }

    @Override
    public final PurchaseHandler getPurchaseHandler() {
        return this.delegate.getPurchaseHandler();
    }
}
