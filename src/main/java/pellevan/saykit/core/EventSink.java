/*
 * Interface supplying logger, analytics and state store.
 */
package pellevan.saykit.core;

public interface EventSink {
    Logger getLogger();

    Analytics getAnalytics();

    StateStore getStateStore();
}
