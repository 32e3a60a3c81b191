/*
 * Room insert adapter for Notification rows. It supplies the INSERT OR REPLACE statement and binds
 * an entity's fields into it.
 */
package pellevan.saykit.core;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.notification.model.Notification;

public final class NotificationInsertAdapter extends EntityInsertAdapter<Notification> {
    public NotificationInsertAdapter(NotificationDaoImpl dao) {
    }

    @Override
    public String createQuery() {
        // REPLACE on conflict, so scheduling an id again replaces the notification with that id.
        return "INSERT OR REPLACE INTO `notifications` (`id`,`title`,`message`,`deeplink`,`icon`,`recurring`,`trigger_type`,`trigger`,`added_at`,`last_trigger_time`,`next_trigger_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(SQLiteStatement statement, Notification entity) {
        // Binding is shared with NotificationUpdateAdapter.bindColumns. That method must fill all
        // eleven placeholders in the column order listed in createQuery.
        NotificationUpdateAdapter.bindColumns(statement, entity);
    }
}
