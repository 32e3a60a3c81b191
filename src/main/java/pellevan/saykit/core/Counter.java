/*
 * Countable implementation with one public mutable int, count, which starts at zero.
 */
package pellevan.saykit.core;

public final class Counter implements Countable {
    public int count;
}
