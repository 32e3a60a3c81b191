/*
 * Forwards platform and app info from the application services passed in. It also builds a version
 * name that can carry an extra runtime segment.
 */
package pellevan.saykit.core;

import pellevan.shared.common.AppInfo;

public final class VersionProvider implements AppInfoProvider, PlatformProvider {
    public final PlatformProvider delegate;

    public VersionProvider(AppServices applicationDeps) {
        this.delegate = applicationDeps;
    }

    // Appends the runtime segment to the version name when one is set.
    public final String getVersionName() {
        ((PlatformImpl) this.delegate.getPlatform()).getClass();
        // The segment comes from the current runtime and decides which of the two forms is
        // returned.
        int segment = Runtimes.instance.getRuntime().getSegment();
        // Zero means no segment: a version "1.2" stays "1.2", while segment 3 gives "1.2.3".
        if (segment == 0) {
            return this.delegate.getAppInfo().getVersion().getName();
        }
        return this.delegate.getAppInfo().getVersion().getName() + "." + segment;
    }

    @Override
    public final Platform getPlatform() {
        return this.delegate.getPlatform();
    }

    @Override
    public final AppInfo getAppInfo() {
        return this.delegate.getAppInfo();
    }
}
