/*
 * A named state for a purchase that did not complete.
 */
package pellevan.saykit.core;

public abstract class PurchaseFailure extends NamedState {
    public PurchaseFailure(String name) {
        super(name);
    }
}
