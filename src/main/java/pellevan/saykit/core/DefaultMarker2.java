/*
 * A Tag implementation with no members and no behavior of its own.
 */
package pellevan.saykit.core;

public final class DefaultMarker2 implements Tag {
}
