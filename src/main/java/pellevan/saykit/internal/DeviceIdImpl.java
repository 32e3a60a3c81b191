/*
 * Fixes the device id once, at construction, and keeps it in value. A value already saved in
 * session wins and is pushed back into DeviceIdManager so both agree. Without one, the manager's
 * own value is logged and saved to session storage. The remaining getters forward to the service
 * locator.
 */
package pellevan.saykit.internal;

import pellevan.shared.manager.DeviceIdManager;

public final class DeviceIdImpl {
    public final ServiceLocator dependencies;
    public final String value;

    public final StorageImpl getSession() {
        final StorageImpl returnValue = this.dependencies.getStorage();
        return returnValue;
    }

    public final SdkLoggerImpl getLogger() {
        final SdkLoggerImpl returnValue = this.dependencies.getLogger();
        return returnValue;
    }

    public final DeviceIdManager getDeviceIdManager() {
        final DeviceIdManager returnValue = this.dependencies.getDeviceIdManager();
        return returnValue;
    }

    // Reuses the stored device id if there is one, otherwise stores the manager's value
    public final String loadDeviceId() {
        String currentDeviceId;
        currentDeviceId = this.getSession().getDeviceId();
        if (currentDeviceId == null) {
            final String id = this.getDeviceIdManager().getValue();
            this.getLogger().debug("[DeviceId] deviceId=" + id);
            this.getSession().setDeviceId(id);
            return id;
        }
        this.getLogger().debug("[DeviceId] currentDeviceId=" + currentDeviceId);
        // Makes the manager report the saved id, so later reads from the manager agree with the
        // session.
        this.getDeviceIdManager().setValue(currentDeviceId);
        return currentDeviceId;
    }

    public DeviceIdImpl(final ServiceLocator dependencies) {
        super();
        this.dependencies = dependencies;
        // This runs inside the constructor, so the dependencies must already supply session,
        // logger and manager before the provider is built.
        this.value = this.loadDeviceId();
    }
}
