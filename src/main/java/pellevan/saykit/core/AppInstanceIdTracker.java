/*
 * Fetches the Firebase app instance id and reports it as a firebase_client_id event. It logs the
 * outcome and, on failure, also records the error with the crash reporter. All the work happens in
 * the two callbacks passed to fetchAppInstanceId. Those callbacks reach the logger, tracker and
 * crash reporter through the service-locator getters.
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pellevan.saykit.internal.CrashlyticsProviderImpl;
import pellevan.saykit.internal.EventSenderImpl;
import pellevan.saykit.internal.FirebaseAnalyticsProviderImpl;
import pellevan.saykit.internal.SdkLoggerImpl;
import pellevan.saykit.internal.ServiceLocator;

/**
 * Every dependency getter forwards to the service locator passed in.
 */
public final class AppInstanceIdTracker {
    public final ServiceLocator dependencies;

    public AppInstanceIdTracker(ServiceLocator dependencies) {
        this.dependencies = dependencies;
    }

    public SdkLoggerImpl getLogger() {
        return dependencies.getLogger();
    }

    public EventSenderImpl getTracker() {
        return dependencies.getEventSender();
    }

    public CrashlyticsProviderImpl getCrashReporter() {
        return dependencies.getCrashlytics();
    }

    public FirebaseAnalyticsProviderImpl getAppInstanceIdProvider() {
        return dependencies.getFirebaseAnalytics();
    }

    /**
     * Each callback ends by sending firebase_client_id, so the event goes out on either path. On
     * the failure path its id argument is null.
     */
    public void trackAppInstanceId() {
        dependencies.getFirebaseAnalytics().fetchAppInstanceId((Function1<String, Unit>) appInstanceId -> {
            String message = String.join("", "[AppInstanceIdTracker] appInstanceId=", String.valueOf(appInstanceId));
            // A null id is still reported, but it is logged as a warning and the message reads
            // appInstanceId=null.
            if (appInstanceId == null) {
                getLogger().warn(message);
            } else {
                getLogger().log(message);
            }

            getTracker().send("firebase_client_id", false, null, null, null, 0, 0, 0, 0, appInstanceId, null, null);
            return Unit.INSTANCE;
        }, (Function1<Throwable, Unit>) error -> {
            getLogger().exception("[AppInstanceIdTracker]", error);
            // The sk_exception event carries the component tag and the error message. The message
            // may be null if the Throwable has none.
            getTracker().send("sk_exception", false, null, null, null, 0, 0, 0, 0, "[AppInstanceIdTracker]", error.getMessage(), null);
            // Reaches into the crash reporter's crashlytics field directly to record the
            // throwable.
            getCrashReporter().crashlytics.recordException(error);
            getTracker().send("firebase_client_id", false, null, null, null, 0, 0, 0, 0, null, null, null);
            return Unit.INSTANCE;
        });
    }

}
