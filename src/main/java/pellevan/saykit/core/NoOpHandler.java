/*
 * Implements ActionHandler without declaring any members of its own.
 */
package pellevan.saykit.core;

public final class NoOpHandler implements ActionHandler {
}
