/*
 * Interface giving access to the core logging, tracking, reporting, device and sync services plus
 * a coroutine scope.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface CoreComponent {
    Logger getLogger();

    EventTracker getTracker();

    CrashReporter getCrashReporter();

    CoroutineScope getScope();

    DeviceInfoProvider getDeviceInfoProvider();

    SyncService getSyncService();
}
