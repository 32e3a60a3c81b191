/*
 * Fixes the device id once, at construction, and keeps it in value. A value already saved in
 * session wins and is pushed back into DeviceIdManager so both agree. Without one, the manager's
 * own value is logged and saved to session storage. The remaining getters forward to the wrapped
 * container.
 */
package pellevan.saykit.internal;

import pellevan.saykit.core.Logger;
import pellevan.shared.manager.DeviceIdManager;

public final class DeviceIdImpl {
    public final ServiceLocator delegate;
    public final String value;

    public final StorageImpl getSession() {
        return this.delegate.getStorage();
    }

    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    public final DeviceIdManager getDeviceIdManager() {
        return this.delegate.getDeviceIdManager();
    }

    // Reuses the stored device id if there is one, otherwise stores the manager's value
    public final String loadDeviceId() {
        String currentDeviceId = this.getSession().getDeviceId();
        if (currentDeviceId == null) {
            final String id = this.delegate.getDeviceIdManager().getValue();
            this.getLogger().debug("[DeviceId] deviceId=" + id);
            this.getSession().setDeviceId(id);
            return id;
        }
        this.getLogger().debug("[DeviceId] currentDeviceId=" + currentDeviceId);
        // Makes the manager report the saved id, so later reads from the manager agree with the
        // session.
        this.delegate.getDeviceIdManager().setValue(currentDeviceId);
        return currentDeviceId;
    }

    public DeviceIdImpl(final ServiceLocator delegate) {
        super();
        this.delegate = delegate;
        // This runs inside the constructor, so the delegate must already supply session, logger
        // and manager before the provider is built.
        this.value = this.loadDeviceId();
    }
}
