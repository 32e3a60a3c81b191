/*
 * Initializes Firebase for the ServiceLocator's application, then keeps the FirebaseCrashlytics
 * instance; the order matters, because getInstance needs the default FirebaseApp to exist first.
 */
package pellevan.saykit.internal;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashlyticsProviderImpl {
    public final ServiceLocator dependencies;
    public final FirebaseCrashlytics crashlytics;

    public CrashlyticsProviderImpl(ServiceLocator dependencies) {
        this.dependencies = dependencies;
        FirebaseApp.initializeApp(dependencies.getApplication());
        this.crashlytics = FirebaseCrashlytics.getInstance();
    }
}
