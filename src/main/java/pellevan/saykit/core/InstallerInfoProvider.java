/*
 * Finds the package name of the app that installed this app, choosing the API by Android version.
 * It forwards its logger, event sender, storage factory and context getters to the AppComponent it
 * was built with. If the lookup fails, it logs the error, sends an event, records the exception
 * and returns null.
 */
package pellevan.saykit.core;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import pellevan.shared.util.StringKt;

public final class InstallerInfoProvider implements InstallerInfo, InstallerInfoDelegate {
    public final InstallerInfoDelegate delegate;

    public InstallerInfoProvider(AppComponent appComponent) {
        this.delegate = appComponent;
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final EventSender getEventLogger() {
        return this.delegate.getEventLogger();
    }

    public final String getInstallerPackageName2() {
        // getInstallSourceInfo exists from API 30 onward; older releases fall back to
        // getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= 30) {
            PackageManager packageManager = this.delegate.getContext().getPackageManager();
            String packageName = this.delegate.getContext().getPackageName();
            InstallSourceInfo installSourceInfo = null;
            try {
                installSourceInfo = packageManager.getInstallSourceInfo(packageName);
            } catch (Throwable e) {
                ((SayKitLogger) delegate.getLogger()).exception("[InstallerInfo][getInstallSourceInfoSafety]", e);
                // Mask 2558 keeps where and message as passed and defaults the rest, which are
                // already null and 0 here anyway.
                EventSender.logEvent(delegate.getEventLogger(), "sk_exception", null, null, null, 0, 0, 0, "[InstallerInfo][getInstallSourceInfoSafety]", e.getMessage(), 2558);
                ((CrashReporter) delegate.getStorageFactory()).crashlytics.recordException(e);
            }
            if (installSourceInfo == null) {
                return null;
            }
            // Both branches trim the result and map a blank or missing name to null.
            return StringKt.trimOrNullIfBlank(installSourceInfo.getInstallingPackageName());
        }
        return StringKt.trimOrNullIfBlank(this.delegate.getContext().getPackageManager().getInstallerPackageName(this.delegate.getContext().getPackageName()));
    }

    @Override
    public final StorageFactory getStorageFactory() {
        return this.delegate.getStorageFactory();
    }

    @Override
    public final Context getContext() {
        return this.delegate.getContext();
    }
}
