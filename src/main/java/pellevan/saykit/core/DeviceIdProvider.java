/*
 * Fixes the device id once, at construction, and keeps it in deviceId. A value already saved in
 * session wins and is pushed back into DeviceIdManager so both agree. Without one, the manager's
 * own value is logged and saved to session storage. The remaining getters forward to the wrapped
 * container.
 */
package pellevan.saykit.core;

import pellevan.shared.manager.DeviceIdManager;

public final class DeviceIdProvider implements DeviceIdSource, DeviceIdComponent {
    public final DeviceIdComponent delegate;
    public final String deviceId;

    @Override
    public final SessionStorage getSession() {
        final SessionStorage returnValue = this.delegate.getSession();
        return returnValue;
    }

    @Override
    public final Logger getLogger() {
        final Logger returnValue = this.delegate.getLogger();
        return returnValue;
    }

    @Override
    public final DeviceIdManager getDeviceIdManager() {
        final DeviceIdManager returnValue = this.delegate.getDeviceIdManager();
        return returnValue;
    }

    // Reuses the stored device id if there is one, otherwise stores the manager's value
    public final String loadDeviceId() {
        String currentDeviceId;
        // The saved id is read under SessionValues.LOCK, so the read sees a value saved from
        // another thread.
        synchronized (SessionValues.LOCK) {
            currentDeviceId = SessionValues.deviceId;
        }
        if (currentDeviceId == null) {
            final String id = this.delegate.getDeviceIdManager().getValue();
            ((SayKitLogger) this.delegate.getLogger()).debug("[DeviceId] deviceId=" + id);
            ((SessionStorageImpl) this.delegate.getSession()).saveDeviceId(id);
            return id;
        }
        ((SayKitLogger) this.delegate.getLogger()).debug("[DeviceId] currentDeviceId=" + currentDeviceId);
        // Makes the manager report the saved id, so later reads from the manager agree with the
        // session.
        this.delegate.getDeviceIdManager().setValue(currentDeviceId);
        return currentDeviceId;
    }

    public DeviceIdProvider(final ServiceContainer delegate) {
        super();
        this.delegate = delegate;
        // This runs inside the constructor, so the delegate must already supply session, logger
        // and manager before the provider is built.
        this.deviceId = this.loadDeviceId();
    }
}
