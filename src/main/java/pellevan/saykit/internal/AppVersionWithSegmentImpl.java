/*
 * Forwards app info from the service locator. It also builds a version name that can carry an
 * extra runtime segment.
 */
package pellevan.saykit.internal;

import pellevan.shared.common.AppInfo;

public final class AppVersionWithSegmentImpl {
    public final ServiceLocator delegate;

    public AppVersionWithSegmentImpl(ServiceLocator dependencies) {
        this.delegate = dependencies;
    }

    // Appends the runtime segment to the version name when one is set.
    public final String get() {
        // The segment comes from the current runtime and decides which of the two forms is
        // returned.
        int segment = RemoteConfigStore.INSTANCE.getConfig().getRuntime().getSegment();
        // Zero means no segment: a version "1.2" stays "1.2", while segment 3 gives "1.2.3".
        if (segment == 0) {
            return this.delegate.getAppInfo().getVersion().getName();
        }
        return this.delegate.getAppInfo().getVersion().getName() + "." + segment;
    }

    public final AppInfo getAppInfo() {
        return this.delegate.getAppInfo();
    }
}
