/*
 * Base class for tasks, holding a name and a TaskConfig that are set once at construction.
 */
package pellevan.saykit.core;

public abstract class AbstractTask {
    public final TaskConfig config;
    public final String name;

    public AbstractTask(final String name, final TaskConfig config) {
        super();
        this.name = name;
        this.config = config;
    }
}
