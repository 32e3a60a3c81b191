/*
 * An empty abstract base class that declares no members or behavior.
 */
package pellevan.saykit.core;

public abstract class AbstractEvent {
}
