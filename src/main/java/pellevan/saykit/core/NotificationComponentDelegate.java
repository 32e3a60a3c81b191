/*
 * Forwards the logger, database and notification DAO getters to the AppComponent given at
 * construction. Because that AppComponent is stored as a NotificationComponent, it must be one.
 * The class adds no state or behaviour of its own.
 */
package pellevan.saykit.core;

import pellevan.saykit.feature.notification.db.NotificationDao;

public final class NotificationComponentDelegate implements NotificationComponent2, NotificationComponent {
    public final NotificationComponent delegate;

    public NotificationComponentDelegate(AppComponent appComponent) {
        this.delegate = appComponent;
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final DataStore getDatabase() {
        return this.delegate.getDatabase();
    }

    @Override
    public final NotificationDao getNotificationDao() {
        return this.delegate.getNotificationDao();
    }
}
