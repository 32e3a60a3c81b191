/*
 * Exposes the logger, event sender and storage as three getters.
 */
package pellevan.saykit.core;

public interface CoreComponent3 {
    Logger getLogger();

    EventSender getEventLogger();

    Storage getStorage();
}
