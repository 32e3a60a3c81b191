/*
 * Stores and reads analytics events in the EVENTS table through Room's SQLiteConnection API. Each
 * public method builds or picks its SQL, then passes a lambda to DBUtil.performSuspending, which
 * runs it on a connection from the shared database. The static helpers below do the prepare, bind,
 * step and read work. Writes run with the read-only flag off and inside a transaction; reads run
 * read-only and without one. Rows come back newest first by the created column, and every helper
 * closes its statement in a finally block, so a failed bind or read does not leave it open.
 */
package pellevan.saykit.core;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import pellevan.saykit.feature.analytics.database.AnalyticsDatabase_Impl;
import pellevan.saykit.feature.analytics.database.EventEntity;
import pellevan.saykit.feature.analytics.database.EventsDao;

public final class AnalyticsEventsDao implements EventsDao {
    /**
     * Database whose connections run every lambda below; it is the AnalyticsDatabase_Impl given to
     * the constructor.
     */
    public final RoomDatabase __db;
    /**
     * Two instances of the same adapter type, one for a single EventEntity and one for a whole
     * list; both are created once and reused on every call.
     */
    public final EventInsertAdapter __insertAdapterOfEventEntity;
    public final EventInsertAdapter __insertAdapterOfListEventEntity;
    /**
     * Deletes a batch of entities and reports the affected-row count, which deleteEvents passes
     * back to its caller.
     */
    public final EventDeleteAdapter __deleteAdapterOfEventEntity;

    public AnalyticsEventsDao(AnalyticsDatabase_Impl database) {
        this.__db = database;
        this.__insertAdapterOfEventEntity = new EventInsertAdapter();
        this.__insertAdapterOfListEventEntity = new EventInsertAdapter();
        this.__deleteAdapterOfEventEntity = new EventDeleteAdapter();
    }

    @Override
    public final Object insertEvent(EventEntity event, Continuation continuation) {
        // performSuspending returns COROUTINE_SUSPENDED while the work is pending, and that value
        // must reach the caller unchanged so the coroutine can resume later; a finished insert is
        // replaced by Unit.
        Object result = DBUtil.performSuspending(this.__db, false, true,
                connection -> insertEventEntity(this, event, connection), continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    @Override
    public final Object insertAll(List eventList, Continuation continuation) {
        // The whole list goes through one adapter call inside a single transaction, and the result
        // follows the same suspend-or-Unit rule as insertEvent.
        Object result = DBUtil.performSuspending(this.__db, false, true,
                connection -> insertEventEntities(this, eventList, connection), continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    @Override
    public final Object deleteEvents(List ids, Continuation continuation) {
        // Unlike the inserts, the result is passed through unchanged, so a finished call yields
        // the boxed row count from the delete adapter.
        return DBUtil.performSuspending(this.__db, false, true,
                connection -> deleteEventEntities(this, ids, connection), continuation);
    }

    @Override
    public final Object deleteEventsExceptNewest(int limit, Continuation continuation) {
        // Keeps the limit newest rows by created and deletes the rest; for example, 10 stored rows
        // with limit 3 lose 7. Limit 0 makes the subquery empty and deletes every row, while in
        // SQLite a negative LIMIT means no limit, so nothing is deleted.
        return DBUtil.performSuspending(this.__db, false, true,
                connection -> deleteExceptNewest("\n        DELETE FROM EVENTS\n        WHERE id NOT IN (\n            SELECT id FROM EVENTS\n            ORDER BY created DESC\n            LIMIT ?\n        )\n    ",
                        limit, connection), continuation);
    }

    @Override
    public final Object getEventById(int eventId, Continuation continuation) {
        // Completes with the matching EventEntity, or with null when no row has that id.
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> queryEventById("SELECT * FROM EVENTS WHERE id = ?", eventId, connection), continuation);
    }

    @Override
    public final Object getLatestEvents(int limit, Continuation continuation) {
        // Completes with at most limit entities, newest first; an empty table gives an empty list.
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> queryLatestEvents("\n        SELECT * FROM EVENTS\n        ORDER BY created DESC \n        LIMIT ?\n    ", limit,
                        connection), continuation);
    }

    @Override
    public final Object getLatestEventsWithExclusions(int limit, List excludedEventIds, Continuation continuation) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("        SELECT * FROM EVENTS");
        sb.append("\n");
        sb.append("        WHERE id NOT IN (");
        // The same size sets both the number of placeholders in the SQL and the index where the
        // limit is bound later, so the SQL text and the bindings stay in step.
        int size = excludedEventIds.size();
        // Writes one comma-separated ? per excluded id; three ids give ?,?,? and make the LIMIT
        // placeholder the fourth parameter.
        StringUtil.appendPlaceholders(sb, size);
        sb.append(")");
        sb.append("\n");
        sb.append("        ORDER BY created DESC ");
        sb.append("\n");
        sb.append("        LIMIT ");
        sb.append("?");
        sb.append("\n");
        sb.append("    ");
        final String string = sb.toString();
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> queryLatestEventsWithExclusions(string, excludedEventIds, size, limit, connection), continuation);
    }

    @Override
    public final Object getLatestEventIds(int limit, Continuation continuation) {
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> queryLatestEventIds("\n        SELECT id FROM EVENTS\n        ORDER BY created DESC \n        LIMIT ?\n    ", limit,
                        connection), continuation);
    }

    @Override
    public final Object getLatestEventIdsWithExclusions(int limit, List excludedEventIds, Continuation continuation) {
        // Same query shape as getLatestEventsWithExclusions, but it selects only the id column, so
        // callers get Integer ids without loading the body blobs.
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("        SELECT id FROM EVENTS");
        sb.append("\n");
        sb.append("        WHERE id NOT IN (");
        int size = excludedEventIds.size();
        StringUtil.appendPlaceholders(sb, size);
        sb.append(")");
        sb.append("\n");
        sb.append("        ORDER BY created DESC ");
        sb.append("\n");
        sb.append("        LIMIT ");
        sb.append("?");
        sb.append("\n");
        sb.append("    ");
        final String string = sb.toString();
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> queryLatestEventIdsWithExclusions(string, excludedEventIds, size, limit, connection), continuation);
    }

    @Override
    public final Object getEventsCount(Continuation continuation) {
        // COUNT(*) returns a single row, so the result is the table size, or 0 for an empty table.
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> queryEventsCount("SELECT COUNT(*) FROM EVENTS", connection), continuation);
    }

    public static final Unit insertEventEntity(AnalyticsEventsDao analyticsEventsDao, EventEntity eventEntity, SQLiteConnection connection) {
        analyticsEventsDao.__insertAdapterOfEventEntity.insert(connection, eventEntity);
        return Unit.INSTANCE;
    }

    public static final Unit insertEventEntities(AnalyticsEventsDao analyticsEventsDao, List list, SQLiteConnection connection) {
        // The list adapter inserts every entity over the connection that performSuspending
        // supplies, so all rows share one transaction.
        analyticsEventsDao.__insertAdapterOfListEventEntity.insert(connection, list);
        return Unit.INSTANCE;
    }

    public static final int deleteEventEntities(AnalyticsEventsDao analyticsEventsDao, List list, SQLiteConnection connection) {
        // Returns the affected-row count from handleMultiple, which deleteEvents passes on
        // unchanged.
        return analyticsEventsDao.__deleteAdapterOfEventEntity.handleMultiple(connection, list);
    }

    public static final int deleteExceptNewest(String sql, int limit, SQLiteConnection connection) {
        // A DELETE has no result rows, so one step runs it, and the changed-row figure is read
        // from the connection afterwards.
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindLong(1, limit);
            statement.step();
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
        } finally {
            statement.close();
        }
    }

    public static final EventEntity queryEventById(String sql, int eventId, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        EventEntity eventEntity;
        try {
            statement.bindLong(1, eventId);
            // Columns are looked up by name before stepping, so a schema without id, body or
            // created throws here instead of reading the wrong column.
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int bodyIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "body");
            int createdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "created");
            // Only the first row is read; when there is no row the result stays null.
            if (statement.step()) {
                // SQLite hands back the id as a long, which is narrowed to int to fit the
                // EventEntity constructor.
                int id = (int) statement.getLong(idIndex);
                byte[] body = statement.getBlob(bodyIndex);
                long created = statement.getLong(createdIndex);
                eventEntity = new EventEntity(id, body, created);
            } else {
                eventEntity = null;
            }
        } finally {
            statement.close();
        }
        return eventEntity;
    }

    public static final List queryLatestEvents(String sql, int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        List result;
        try {
            statement.bindLong(1, limit);
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int bodyIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "body");
            int createdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "created");
            result = new ArrayList<>();
            // Each step moves one row forward until the rows run out, which keeps the newest-first
            // order from the SQL.
            while (statement.step()) {
                int id = (int) statement.getLong(idIndex);
                byte[] body = statement.getBlob(bodyIndex);
                long created = statement.getLong(createdIndex);
                result.add(new EventEntity(id, body, created));
            }
        } finally {
            statement.close();
        }
        return result;
    }

    public static final List queryLatestEventsWithExclusions(String sql, List excludedIds, int excludedCount, int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        List result;
        try {
            // Excluded ids fill parameters 1 through excludedCount in list order, each narrowed
            // with intValue; for exclusions [4, 9] and limit 5 the bindings are ?1=4, ?2=9 and
            // ?3=5.
            Iterator iterator = excludedIds.iterator();
            int index = 1;
            while (iterator.hasNext()) {
                statement.bindLong(index, ((Number) iterator.next()).intValue());
                index++;
            }
            // The limit always comes right after the exclusions, so with no exclusions it is bound
            // at index 1.
            statement.bindLong(excludedCount + 1, limit);
            int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
            int bodyIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "body");
            int createdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "created");
            result = new ArrayList<>();
            while (statement.step()) {
                int id = (int) statement.getLong(idIndex);
                byte[] body = statement.getBlob(bodyIndex);
                long created = statement.getLong(createdIndex);
                result.add(new EventEntity(id, body, created));
            }
        } finally {
            statement.close();
        }
        return result;
    }

    public static final List queryLatestEventIds(String sql, int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        List result;
        try {
            statement.bindLong(1, limit);
            result = new ArrayList<>();
            while (statement.step()) {
                // Column index 0 is the id, because the query selects only that column.
                result.add(Integer.valueOf((int) statement.getLong(0)));
            }
        } finally {
            statement.close();
        }
        return result;
    }

    public static final List queryLatestEventIdsWithExclusions(String sql, List excludedIds, int excludedCount, int limit, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        List result;
        try {
            Iterator iterator = excludedIds.iterator();
            int index = 1;
            while (iterator.hasNext()) {
                statement.bindLong(index, ((Number) iterator.next()).intValue());
                index++;
            }
            // The same binding order as queryLatestEventsWithExclusions: ids first, then the limit
            // at excludedCount + 1.
            statement.bindLong(excludedCount + 1, limit);
            result = new ArrayList<>();
            while (statement.step()) {
                result.add(Integer.valueOf((int) statement.getLong(0)));
            }
        } finally {
            statement.close();
        }
        return result;
    }

    public static final int queryEventsCount(String sql, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            // Falls back to 0 if stepping returns no row.
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }
}
