/*
 * Base class for states identified by a fixed name set at construction.
 */
package pellevan.saykit.core;

public abstract class NamedState {
    public final String name;

    public NamedState(String name) {
        this.name = name;
    }
}
