/*
 * Finds the package name of the app that installed this app, choosing the API by Android version.
 * It forwards its logger, event sender and context getters to the service locator it was built
 * with. If the lookup fails, it logs the error, sends an event, records the exception
 * and returns null.
 */
package pellevan.saykit.core;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import pellevan.saykit.internal.EventSenderImpl;
import pellevan.saykit.internal.SdkLoggerImpl;
import pellevan.saykit.internal.ServiceLocator;
import pellevan.shared.util.StringKt;

public final class InstallerInfoProvider {
    public final ServiceLocator dependencies;

    public InstallerInfoProvider(ServiceLocator dependencies) {
        this.dependencies = dependencies;
    }

    public final SdkLoggerImpl getLogger() {
        return this.dependencies.getLogger();
    }

    public final EventSenderImpl getEventLogger() {
        return this.dependencies.getEventSender();
    }

    public final String getInstallerPackageName() {
        // getInstallSourceInfo exists from API 30 onward; older releases fall back to
        // getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PackageManager packageManager = this.getContext().getPackageManager();
            String packageName = this.getContext().getPackageName();
            InstallSourceInfo installSourceInfo = null;
            try {
                installSourceInfo = packageManager.getInstallSourceInfo(packageName);
            } catch (Throwable e) {
                dependencies.getLogger().exception("[InstallerInfo][getInstallSourceInfoSafety]", e);
                // Mask 2558 keeps where and message as passed and defaults the rest, which are
                // already null and 0 here anyway.
                EventSender.logEvent(dependencies.getEventSender(), "sk_exception", null, null, null, 0, 0, 0, "[InstallerInfo][getInstallSourceInfoSafety]", e.getMessage(), 2558);
                dependencies.getCrashlytics().crashlytics.recordException(e);
            }
            if (installSourceInfo == null) {
                return null;
            }
            // Both branches trim the result and map a blank or missing name to null.
            return StringKt.trimOrNullIfBlank(installSourceInfo.getInstallingPackageName());
        }
        return StringKt.trimOrNullIfBlank(this.getContext().getPackageManager().getInstallerPackageName(this.getContext().getPackageName()));
    }

    public final Context getContext() {
        return this.dependencies.getApplication();
    }
}
