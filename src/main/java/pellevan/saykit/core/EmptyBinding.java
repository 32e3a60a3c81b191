/*
 * Binding implementation that declares no members of its own.
 */
package pellevan.saykit.core;

public final class EmptyBinding implements Binding {
}
