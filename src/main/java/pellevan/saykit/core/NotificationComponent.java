/*
 * Interface giving notification code a logger, tracker and notification DAO.
 */
package pellevan.saykit.core;

import pellevan.saykit.feature.notification.db.NotificationDao;

public interface NotificationComponent {
    Logger getLogger();

    Tracker getTracker();

    NotificationDao getNotificationDao();
}
