/*
 * Immutable boolean holder with shared ENABLED and DISABLED instances. Equality is by identity, so
 * new Flag(true) is not equal to ENABLED.
 */
package pellevan.saykit.core;

public final class Flag {
    public static final Flag DISABLED = new Flag(false);
    public static final Flag ENABLED = new Flag(true);
    public final boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }
}
