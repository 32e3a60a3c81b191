/*
 * Interface supplying analytics and the component config forwarder.
 */
package pellevan.saykit.core;

public interface TrackerProvider {
    Analytics getAnalytics();

    ComponentConfigProvider getForwarder();
}
