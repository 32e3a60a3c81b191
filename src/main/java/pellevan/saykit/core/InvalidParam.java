/*
 * Singleton state named invalidParam. Any two InvalidParam instances are equal and share one fixed
 * hash code, which keeps equals and hashCode consistent.
 */
package pellevan.saykit.core;

public final class InvalidParam extends NamedState {
    public static final InvalidParam INSTANCE;

    @Override
    public String toString() {
        return "InvalidParam";
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InvalidParam)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 899857832;
    }

    public InvalidParam() {
        super("invalidParam");
    }

    static {
        INSTANCE = new InvalidParam();
    }
}
