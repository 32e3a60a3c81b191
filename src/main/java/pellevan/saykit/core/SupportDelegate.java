/*
 * Serves the support feature by forwarding every service accessor to the application services
 * passed in. It also holds a mutable SayKitSupportCallback, which the constructor never sets, so
 * it stays null until assigned.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

import pellevan.saykit.SayKitSupportCallback;

public final class SupportDelegate implements SupportProvider, SupportServices {
    public SayKitSupportCallback callback;
    public final SupportServices delegate;

    public SupportDelegate(AppServices applicationDeps) {
        // The AppServices object is stored as the SupportServices delegate, so all five getters
        // return that object's services.
        this.delegate = applicationDeps;
    }

    @Override
    public final SupportRouter getRouter() {
        return this.delegate.getRouter();
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final CoroutineScope getScope() {
        return this.delegate.getScope();
    }

    @Override
    public final Settings getSettings() {
        return this.delegate.getSettings();
    }

    @Override
    public final SupportState getState() {
        return this.delegate.getState();
    }

    @Override
    public final SupportAnalytics getAnalytics() {
        return this.delegate.getAnalytics();
    }
}
