/*
 * Class with no fields or methods; its instances carry no state.
 */
package pellevan.saykit.core;

public final class EmptyHolder {
}
