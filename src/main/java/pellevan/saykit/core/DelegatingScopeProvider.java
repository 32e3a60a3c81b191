/*
 * Provides logger, event bus, config, coroutine scope and worker pool by forwarding each call to
 * the SayKitComponent, which is held as a ServiceComponent. Nothing is stored except the delegate,
 * so each getter returns the delegate's current instance. Callers share the delegate's scope and
 * workers instead of getting their own.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public final class DelegatingScopeProvider implements ScopeDependencies, ServiceComponent {
    public final ServiceComponent delegate;

    public DelegatingScopeProvider(SayKitComponent delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final EventSender getEventBus() {
        return this.delegate.getEventBus();
    }

    @Override
    public final SdkConfig getConfig() {
        return this.delegate.getConfig();
    }

    @Override
    public final CoroutineScope getScope() {
        return this.delegate.getScope();
    }

    @Override
    public final WorkerPool getWorkers() {
        return this.delegate.getWorkers();
    }
}
