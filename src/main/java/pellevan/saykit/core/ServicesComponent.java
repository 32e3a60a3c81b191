/*
 * Exposes the adapter, request builder, logging, event sending, storage, settings and tracker
 * through getters.
 */
package pellevan.saykit.core;

public interface ServicesComponent {
    Adapter getAdapter();

    RequestBuilder getRequestBuilder();

    Logger getLogger();

    EventSender getEventLogger();

    Storage getStorage();

    Settings getSettings();

    Tracker getTracker();
}
