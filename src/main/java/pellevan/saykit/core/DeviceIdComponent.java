/*
 * Interface giving access to logging, device information and the device id manager.
 */
package pellevan.saykit.core;

import pellevan.shared.manager.DeviceIdManager;

public interface DeviceIdComponent {
    Logger getLogger();

    DeviceInfoProvider getDeviceInfoProvider();

    DeviceIdManager getDeviceIdManager();
}
