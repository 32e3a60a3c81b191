/*
 * Dependency contract supplying an event bus, a logger and network info.
 */
package pellevan.saykit.core;

public interface ComponentProviderF {
    EventSender getEventBus();

    Logger getLogger();

    NetworkInfo getNetwork();
}
