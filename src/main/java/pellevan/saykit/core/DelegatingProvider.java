/*
 * Implements the provider API by forwarding every getter to an AppComponent, which must also
 * implement ProviderDependencies for the constructor to compile. It stores only the delegate and
 * adds no caching or checks, so each call returns whatever the delegate returns at that moment,
 * nulls included.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.platform.CurrentDuration;

public final class DelegatingProvider implements ProviderApi, ProviderDependencies {
    public final ProviderDependencies delegate;

    @Override
    public Purchases getPurchases() {
        return delegate.getPurchases();
    }

    @Override
    public Settings getSettings() {
        return delegate.getSettings();
    }

    @Override
    public AppInfo getAppInfo() {
        return delegate.getAppInfo();
    }

    @Override
    public CurrentDateTime getCurrentDateTime() {
        return delegate.getCurrentDateTime();
    }

    @Override
    public CurrentDuration getCurrentDuration() {
        return delegate.getCurrentDuration();
    }

    @Override
    public Initializer getInitializer() {
        return delegate.getInitializer();
    }

    @Override
    public Identity getIdentity() {
        return delegate.getIdentity();
    }

    @Override
    public Advertising getAdvertising() {
        return delegate.getAdvertising();
    }

    @Override
    public SdkInfo getSdkInfo() {
        return delegate.getSdkInfo();
    }

    @Override
    public Display getDisplay() {
        return delegate.getDisplay();
    }

    @Override
    public Timer getTimer() {
        return delegate.getTimer();
    }

    /**
     * Accepts an AppComponent but keeps it typed as ProviderDependencies.
     */
    public DelegatingProvider(AppComponent delegate) {
        this.delegate = delegate;
    }
}
