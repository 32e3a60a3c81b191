/*
 * Reads queued events from the old analytics `requests` table. getAllEvents runs queryEvents on a
 * Room connection as a suspending, read-only, non-transactional call, and queryEvents steps
 * through the rows to build OldEventEntity objects.
 */
package pellevan.saykit.core;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase_Impl;
import pellevan.saykit.feature.analytics.database.old.OldEventEntity;
import pellevan.saykit.feature.analytics.database.old.OldEventsDao;

public final class OldEventsDaoImpl implements OldEventsDao {
    public final RoomDatabase __db;

    public OldEventsDaoImpl(OldAnalyticsDatabase_Impl database) {
        this.__db = database;
    }

    @Override
    public Object getAllEvents(int limit, Continuation<? super List<OldEventEntity>> continuation) {
        // Rows come newest first by ordering; in SQLite a negative limit means no upper bound.
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> queryEvents("SELECT * FROM requests ORDER BY ordering DESC LIMIT ?", limit, connection), continuation);
    }

    public static final List<OldEventEntity> queryEvents(String sql, int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindLong(1, limit);
            // Columns are looked up by name and the lookup throws if one is missing, so the query
            // must select all four.
            int orderingIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "ordering");
            int bodyIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "body");
            int batchingIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "batching");
            int priorityIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "priority");
            ArrayList<OldEventEntity> events = new ArrayList<>();
            while (statement.step()) {
                // A null ordering or body stays null in the entity; ordering is read as a long and
                // narrowed to int.
                OldEventEntity event = new OldEventEntity(statement.isNull(orderingIndex) ? null : Integer.valueOf((int) statement.getLong(orderingIndex)), statement.isNull(bodyIndex) ? null : statement.getBlob(bodyIndex));
                if (!statement.isNull(batchingIndex)) {
                    statement.getText(batchingIndex);
                }
                if (!statement.isNull(priorityIndex)) {
                    statement.getLong(priorityIndex);
                }
                events.add(event);
            }
            return events;
        } finally {
            statement.close();
        }
    }
}
