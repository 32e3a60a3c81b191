/*
 * Captures the device name and OS name once from SystemInfo at construction. For example,
 * manufacturer "Acme" and model "X1" give "Acme X1"; trimming removes the leftover space when a
 * part is blank.
 */
package pellevan.saykit.internal;

import kotlin.text.StringsKt;

import pellevan.shared.platform.SystemInfo;

public final class DeviceInfoImpl {
    public final ServiceLocator dependencies;
    public final String model;
    public final String os;

    public DeviceInfoImpl(ServiceLocator dependencies) {
        this.dependencies = dependencies;
        SystemInfo.Device device = dependencies.getSystemInfo().getDevice();
        this.model = StringsKt.trim(device.getManufacturer() + " " + device.getModel()).toString();
        this.os = device.getOs();
    }
}
