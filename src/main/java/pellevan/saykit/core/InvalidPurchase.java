/*
 * Singleton state registered under the name "serverValidation". Every InvalidPurchase instance
 * equals every other, and hashCode returns one fixed value, so equality and hashing stay
 * consistent even if extra instances are constructed.
 */
package pellevan.saykit.core;

public final class InvalidPurchase extends NamedState {
    public static final InvalidPurchase INSTANCE = new InvalidPurchase();

    public InvalidPurchase() {
        super("serverValidation");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InvalidPurchase)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -949189114;
    }

    @Override
    public final String toString() {
        return "InvalidPurchase";
    }
}
