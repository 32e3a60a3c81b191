/*
 * Initializes the Facebook SDK on construction and wraps an AppEventsLogger that tags every event
 * with a fixed version string.
 */
package pellevan.saykit.core;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import pellevan.saykit.internal.ServiceLocator;

public final class FacebookEventLogger {
    public final AppEventsLogger logger;

    public FacebookEventLogger(ServiceLocator dependencies) {
        // The SDK is initialized before newLogger is called, so the logger is created against an
        // initialized SDK.
        dependencies.getFacebookManager().init();
        this.logger = AppEventsLogger.Companion.newLogger(dependencies.getApplication());
    }

    public final void logEvent(String name, double value, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Writes into the caller's own bundle and replaces any "version" entry it already had.
        bundle.putString("version", "a2");
        this.logger.logEvent(name, value, bundle);
    }

    public final void logEvent(String name, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("version", "a2");
        this.logger.logEvent(name, bundle);
    }
}
