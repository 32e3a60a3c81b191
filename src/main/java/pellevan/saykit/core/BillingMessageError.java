/*
 * A billing error named by its message.
 */
package pellevan.saykit.core;

public final class BillingMessageError extends NamedState {
    public BillingMessageError(String message) {
        super(message);
    }
}
