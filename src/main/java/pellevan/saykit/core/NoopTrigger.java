/*
 * Empty HandlerMarker implementation with no fields or behavior.
 */
package pellevan.saykit.core;

public final class NoopTrigger implements HandlerMarker {
}
