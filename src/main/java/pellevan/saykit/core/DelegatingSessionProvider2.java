/*
 * Exposes settings and storage by forwarding each call to the SayKitComponent given at
 * construction. Nothing is cached, so every call returns whatever the delegate currently supplies.
 */
package pellevan.saykit.core;

public final class DelegatingSessionProvider2 implements StorageProvider, ComponentProvider {
    public final ComponentProvider delegate;

    public DelegatingSessionProvider2(SayKitComponent delegate) {
        this.delegate = delegate;
    }

    @Override
    public final SettingsSource getSettings() {
        return this.delegate.getSettings();
    }

    @Override
    public final StorageSource getStorage() {
        return this.delegate.getStorage();
    }
}
