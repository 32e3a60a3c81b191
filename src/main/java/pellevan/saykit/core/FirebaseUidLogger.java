/*
 * Forwards logger lookups to the service locator and adds one helper that writes a tagged
 * Firebase UID debug line.
 */
package pellevan.saykit.core;

import pellevan.saykit.internal.SdkLoggerImpl;
import pellevan.saykit.internal.ServiceLocator;

public final class FirebaseUidLogger {
    public final ServiceLocator dependencies;

    public FirebaseUidLogger(ServiceLocator dependencies) {
        this.dependencies = dependencies;
    }

    public final SdkLoggerImpl getLogger() {
        return this.dependencies.getLogger();
    }

    /**
     * Example output: "[FirebaseUID][init] firebaseUID=abc".
     */
    public final void logFirebaseUid(String tag, String firebaseUid) {
        this.dependencies.getLogger().debug("[FirebaseUID][" + tag + "] firebaseUID=" + firebaseUid);
    }
}
