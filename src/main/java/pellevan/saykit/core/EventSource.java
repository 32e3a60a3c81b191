/*
 * Groups access to an EventReporter and an EventRepository behind one interface.
 */
package pellevan.saykit.core;

public interface EventSource {
    EventReporter getTracker();

    EventRepository getRepository();
}
