package pellevan.saykit.core;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashReporter implements CrashService {
    public final FirebaseCrashlytics crashlytics;

    public CrashReporter(DependencyContainer container) {
        // FirebaseApp must be initialized before FirebaseCrashlytics.getInstance() is called, so
        // these two steps keep this order.
        FirebaseApp.initializeApp((Context) container.context.getValue());
        this.crashlytics = FirebaseCrashlytics.getInstance();
    }
}
