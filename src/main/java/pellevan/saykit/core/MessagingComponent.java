/*
 * Interface giving access to the message center, shared storage, logging and event tracking.
 */
package pellevan.saykit.core;

public interface MessagingComponent {
    MessageCenter getMessageCenter();

    SharedStorage getSharedStorage();

    Logger getLogger();

    EventTracker getTracker();
}
