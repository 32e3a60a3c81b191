/*
 * Interface that gives access to remote config, the analytics sender and the network service.
 */
package pellevan.saykit.core;

public interface ServiceLocator {
    RemoteConfig getRemoteConfig();

    EventSender getAnalytics();

    NetworkService getNetwork();
}
