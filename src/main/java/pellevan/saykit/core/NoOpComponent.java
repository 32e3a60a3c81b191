/*
 * Empty MarkerInterface2 implementation with no state and no behavior.
 */
package pellevan.saykit.core;

public final class NoOpComponent implements MarkerInterface2 {
}
