/*
 * Initializes Firebase, obtains the FirebaseAnalytics instance and delivers its app instance id to
 * callbacks asynchronously.
 */
package pellevan.saykit.internal;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pellevan.shared.util.StringKt;

public final class FirebaseAnalyticsProviderImpl {
    public final ServiceLocator dependencies;

    public final FirebaseAnalytics analytics;

    public FirebaseAnalyticsProviderImpl(ServiceLocator dependencies) {
        this.dependencies = dependencies;
        // initializeApp runs before getInstance, so the analytics instance is created against an
        // initialized default app.
        FirebaseApp.initializeApp(dependencies.getApplication());
        this.analytics = FirebaseAnalytics.getInstance(dependencies.getApplication());
    }

    public final void fetchAppInstanceId(Function1 onSuccess, Function1 onFailure) {

        Task<String> appInstanceIdTask = analytics.getAppInstanceId();

        // A padded id reaches onSuccess trimmed, and a blank one arrives as null. Both listeners
        // are added without an executor, so under the Tasks API they run on the main thread.
        Function1<String, Unit> invokeWithTrimmedCallback = id -> {
            onSuccess.invoke(StringKt.getTrimOrNullIfBlank(id));
            return Unit.INSTANCE;
        };

        appInstanceIdTask.addOnFailureListener(e -> onFailure.invoke(e));
        appInstanceIdTask.addOnSuccessListener(it -> invokeWithTrimmedCallback.invoke(it));
    }
}
