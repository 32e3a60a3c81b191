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
    public final ServiceLocator delegate;

    public AppInstanceIdTracker(ServiceLocator component) {
        delegate = component;
    }

    public SdkLoggerImpl getLogger() {
        return delegate.getLogger();
    }

    public EventSenderImpl getTracker() {
        return delegate.getEventSender();
    }

    public CrashlyticsProviderImpl getCrashReporter() {
        return delegate.getCrashlytics();
    }

    public FirebaseAnalyticsProviderImpl getAppInstanceIdProvider() {
        return delegate.getFirebaseAnalytics();
    }

    /**
     * Sends one "firebase_client_id" event per call. On failure the same event still goes out with
     * a null id, after the error is logged, tracked and recorded.
     */
    public void trackAppInstanceId() {
        AppInstanceIdTracker component = this;

        delegate.getFirebaseAnalytics().fetchAppInstanceId((Function1<String, Unit>) appInstanceId -> {
            String message = String.join("", "[AppInstanceIdTracker] appInstanceId=", String.valueOf(appInstanceId));
            // A null id is logged as a warning instead of info, but it is still tracked below.
            if (appInstanceId == null) {
                component.getLogger().warn(message);
            } else {
                component.getLogger().log(message);
            }

            component.getTracker().send("firebase_client_id", false, null, null, null, 0, 0, 0, 0, appInstanceId, null, null);
            return Unit.INSTANCE;
        }, (Function1<Throwable, Unit>) error -> {
            component.getLogger().exception("[AppInstanceIdTracker]", error);
            component.getTracker().send("sk_exception", false, null, null, null, 0, 0, 0, 0, "[AppInstanceIdTracker]", error.getMessage(), null);
            component.getCrashReporter().crashlytics.recordException(error);
            // Sends the id event with a null id so that both the success and the failure path emit
            // it.
            component.getTracker().send("firebase_client_id", false, null, null, null, 0, 0, 0, 0, null, null, null);
            return Unit.INSTANCE;
        });
    }

}
