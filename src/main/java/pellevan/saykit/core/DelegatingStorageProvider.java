/*
 * Supplies the request logger, event bus and network client by forwarding each call to the
 * SayKitComponent, which is held as a ServiceLocator. No result is cached, so each call reflects
 * the delegate at that moment.
 */
package pellevan.saykit.core;

public final class DelegatingStorageProvider implements NetworkComponent, ServiceLocator {
    public final ServiceLocator delegate;

    public DelegatingStorageProvider(SayKitComponent delegate) {
        this.delegate = delegate;
    }

    @Override
    public final RequestLogger getRequestLogger() {
        return this.delegate.getRequestLogger();
    }

    @Override
    public final EventSender getEventBus() {
        return this.delegate.getEventBus();
    }

    @Override
    public final NetworkClient getNetworkClient() {
        return this.delegate.getNetworkClient();
    }
}
