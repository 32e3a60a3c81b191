/*
 * Room update adapter for the notifications table. createQuery gives an UPDATE of all eleven
 * columns keyed by id. bind fills the first eleven placeholders through bindColumns, then the
 * twelfth with the id to match.
 */
package pellevan.saykit.core;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.notification.model.Notification;

public final class NotificationUpdateAdapter extends EntityDeleteOrUpdateAdapter<Notification> {
    public NotificationUpdateAdapter(NotificationDaoImpl dao) {
    }

    @Override
    public String createQuery() {
        // The id appears twice: as the SET value at position 1 and as the WHERE key at position
        // 12. Both are bound from the same getId, so an updated row keeps its id.
        return "UPDATE OR ABORT `notifications` SET `id` = ?,`title` = ?,`message` = ?,`deeplink` = ?,`icon` = ?,`recurring` = ?,`trigger_type` = ?,`trigger` = ?,`added_at` = ?,`last_trigger_time` = ?,`next_trigger_time` = ? WHERE `id` = ?";
    }

    @Override
    public void bind(SQLiteStatement statement, Notification entity) {
        bindColumns(statement, entity);
        statement.bindText(12, entity.getId());
    }

    /** Binds the eleven columns in table order from index 1; null values bind SQL NULL. */
    static void bindColumns(SQLiteStatement statement, Notification entity) {
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getTitle());
        bindNullable(statement, 3, entity.getMessage());
        bindNullable(statement, 4, entity.getDeeplink());
        bindNullable(statement, 5, entity.getIcon());
        // The recurring flag is stored as 1 for true and 0 for false.
        statement.bindLong(6, entity.getRecurring() ? 1L : 0L);
        // The trigger type is stored as its type name, which NotificationConverters.toTriggerType
        // reads back.
        statement.bindText(7, NotificationConverters.fromTriggerType(entity.getTriggerType()));
        statement.bindText(8, entity.getTrigger());
        statement.bindLong(9, entity.getAddedAt());
        bindNullable(statement, 10, entity.getLastTriggerTime());
        bindNullable(statement, 11, entity.getNextTriggerTime());
    }

    private static void bindNullable(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindText(index, value);
        }
    }

    private static void bindNullable(SQLiteStatement statement, int index, Long value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, value);
        }
    }
}
