/*
 * Exposes the event database sender and the Defaults through two accessors.
 */
package pellevan.saykit.core;

public interface DataDeps {
    EventSender getDatabase();

    Defaults getDefaults();
}
