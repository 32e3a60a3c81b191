/*
 * Room insert adapter that binds an EventEntity's id, body and created value, in that order, to
 * the EVENTS insert statement.
 */
package pellevan.saykit.core;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import pellevan.saykit.feature.analytics.database.EventEntity;

public final class EventInsertAdapter extends EntityInsertAdapter {
    @Override // androidx.room.EntityInsertAdapter
    public final void bind(SQLiteStatement sQLiteStatement, Object obj) {
        EventEntity eventEntity = (EventEntity) obj;
        sQLiteStatement.bindLong(1, eventEntity.getId());
        sQLiteStatement.bindBlob(2, eventEntity.getBody());
        sQLiteStatement.bindLong(3, eventEntity.getCreated());
    }

    @Override // androidx.room.EntityInsertAdapter
    public final String createQuery() {
        return "INSERT OR ABORT INTO `EVENTS` (`id`,`body`,`created`) VALUES (nullif(?, 0),?,?)";
    }
}
