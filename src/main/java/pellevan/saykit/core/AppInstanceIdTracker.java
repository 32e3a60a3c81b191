package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Every dependency getter forwards to the container passed in, so this tracker also serves as its
 * own dependency source.
 */
public final class AppInstanceIdTracker implements AppInstanceIdTrackerApi, AppInstanceIdTrackerDependencies {
    public final AppInstanceIdTrackerDependencies delegate;

    public AppInstanceIdTracker(DependencyContainer component) {
        delegate = component;
    }

    @Override
    public Logger getLogger() {
        return delegate.getLogger();
    }

    @Override
    public EventTracker getTracker() {
        return delegate.getTracker();
    }

    @Override
    public CrashReporter getCrashReporter() {
        return delegate.getCrashReporter();
    }

    @Override
    public AppInstanceIdProvider getAppInstanceIdProvider() {
        return delegate.getAppInstanceIdProvider();
    }

    /**
     * Sends one "firebase_client_id" event per call. On failure the same event still goes out with
     * a null id, after the error is logged, tracked and recorded.
     */
    public void trackAppInstanceId() {
        AppInstanceIdTrackerDependencies component = this;

        // the last argument of EventTracker.track is the default-argument mask
        ((FirebaseAppInstanceIdProvider) delegate.getAppInstanceIdProvider()).fetchAppInstanceId((Function1<String, Unit>) appInstanceId -> {
            String message = String.join("", "[AppInstanceIdTracker] appInstanceId=", String.valueOf(appInstanceId));
            // A null id is logged as a warning instead of info, but it is still tracked below.
            if (appInstanceId == null) {
                ((DefaultLogger) component.getLogger()).warn(message);
            } else {
                ((DefaultLogger) component.getLogger()).info(message);
            }

            EventTracker.track(component.getTracker(), "firebase_client_id", null, null, null, 0, 0, 0, appInstanceId, null, 3582);
            return Unit.INSTANCE;
        }, (Function1<Throwable, Unit>) error -> {
            ((DefaultLogger) component.getLogger()).error("[AppInstanceIdTracker]", error);
            EventTracker.track(component.getTracker(), "sk_exception", null, null, null, 0, 0, 0, "[AppInstanceIdTracker]", error.getMessage(), 2558);
            ((FirebaseCrashReporter) component.getCrashReporter()).crashlytics.recordException(error);
            // Sends the id event with a null id so that both the success and the failure path emit
            // it.
            EventTracker.track(component.getTracker(), "firebase_client_id", null, null, null, 0, 0, 0, null, null, 3582);
            return Unit.INSTANCE;
        });
    }

}
