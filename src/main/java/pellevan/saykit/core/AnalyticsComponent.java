/*
 * Gives access to the Facebook logger, logger, event sender and analytics.
 */
package pellevan.saykit.core;

public interface AnalyticsComponent {
    FacebookLogger getFacebookLogger();

    Logger getLogger();

    EventSender getEventLogger();

    Analytics getAnalytics();
}
