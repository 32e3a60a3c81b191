/*
 * Singleton state named googleServiceDisconnected that is passed to NamedState. Every
 * GoogleServiceDisconnected instance equals every other and all share one fixed hash code, so a
 * comparison with INSTANCE holds even for a separately created instance.
 */
package pellevan.saykit.core;

public final class GoogleServiceDisconnected extends NamedState {
    public static final GoogleServiceDisconnected INSTANCE;

    @Override
    public String toString() {
        return "GoogleServiceDisconnected";
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GoogleServiceDisconnected)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 343131909;
    }

    public GoogleServiceDisconnected() {
        super("googleServiceDisconnected");
    }

    static {
        INSTANCE = new GoogleServiceDisconnected();
    }
}
