/*
 * Captures the device name and OS name once from SystemInfo at construction. For example,
 * manufacturer "Acme" and model "X1" give "Acme X1"; trimming removes the leftover space when a
 * part is blank.
 */
package pellevan.saykit.core;

import kotlin.text.StringsKt;

import pellevan.shared.platform.SystemInfo;

public final class DeviceInfo implements DeviceInfoSource {
    public final String deviceName;
    public final String osName;

    public DeviceInfo(SayKitComponent component) {
        SystemInfo.Device device = ((SystemInfo) component.systemInfo.getValue()).getDevice();
        this.deviceName = StringsKt.trim(device.getManufacturer() + " " + device.getModel()).toString();
        this.osName = device.getOs();
    }
}
