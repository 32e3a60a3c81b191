/*
 * Singleton purchase failure for a pending purchase; it passes purchaseIsPending to its parent.
 * Its toString returns GooglePending instead.
 */
package pellevan.saykit.core;

public final class GooglePendingState extends PurchaseFailure {
    public static final GooglePendingState INSTANCE = new GooglePendingState();

    public GooglePendingState() {
        super("purchaseIsPending");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GooglePendingState)) {
            return false;
        }
        // Any two instances are equal, and hashCode returns one constant, so they also hash alike.
        return true;
    }

    @Override
    public int hashCode() {
        return -1277315444;
    }

    @Override
    public String toString() {
        return "GooglePending";
    }
}
