/*
 * SessionTracker implementation that declares no members of its own.
 */
package pellevan.saykit.core;

public final class NullSessionState implements SessionTracker {
}
