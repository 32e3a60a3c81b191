/*
 * Forwards logger and network lookups to the SayKitComponent and adds one helper that writes a
 * tagged Firebase UID debug line.
 */
package pellevan.saykit.core;

public final class FirebaseUidLogger implements FirebaseUidComponent, ConfigProvider {
    public final ConfigProvider delegate;

    public FirebaseUidLogger(SayKitComponent delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    /**
     * Casts the delegate's logger to DefaultLogger, so any other Logger implementation makes this
     * throw ClassCastException. Example output: "[FirebaseUID][init] firebaseUID=abc".
     */
    public final void logFirebaseUid(String tag, String firebaseUid) {
        ((DefaultLogger) this.delegate.getLogger()).debug("[FirebaseUID][" + tag + "] firebaseUID=" + firebaseUid);
    }

    @Override
    public final NetworkInfo getNetwork() {
        return this.delegate.getNetwork();
    }
}
