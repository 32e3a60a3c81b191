/*
 * Room insert adapter that binds an EventEntity's id, body and created value, in that order, to
 * the EVENTS insert statement.
 */
package pellevan.saykit.core;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.analytics.database.EventEntity;

public final class EventInsertAdapter extends EntityInsertAdapter {
    @Override
    public final void bind(SQLiteStatement statement, Object obj) {
        EventEntity entity = (EventEntity) obj;
        statement.bindLong(1, entity.getId());
        statement.bindBlob(2, entity.getBody());
        statement.bindLong(3, entity.getCreated());
    }

    @Override
    public final String createQuery() {
        return "INSERT OR ABORT INTO `EVENTS` (`id`,`body`,`created`) VALUES (nullif(?, 0),?,?)";
    }
}
