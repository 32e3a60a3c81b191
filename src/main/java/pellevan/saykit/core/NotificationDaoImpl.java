/*
 * Implements data access for the notifications table on Room's connection API, running each call
 * as a block through DBUtil.performSuspending against the given database. Writes (insert, updates,
 * trigger-time update, deletes) ask for a writable connection inside a transaction, while reads
 * ask for a read-only connection without one. Inserts and entity updates go through the two
 * adapters built in the constructor; the other statements are prepared, bound and stepped here,
 * and each prepared statement is closed in a finally block. Reads map rows column by column into
 * Notification objects, and the Unit-returning writes pass Room's suspension marker straight back
 * to the caller.
 */
package pellevan.saykit.core;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import pellevan.saykit.feature.notification.db.NotificationDao;
import pellevan.saykit.feature.notification.db.NotificationDatabase_Impl;
import pellevan.saykit.feature.notification.model.Notification;

public final class NotificationDaoImpl implements NotificationDao {
    /**
     * The Room database every block runs against; each performSuspending call receives it.
     */
    public final RoomDatabase __db;
    /**
     * Writes a Notification row on the connection it is given; insert hands all its work to this
     * adapter.
     */
    public final NotificationInsertAdapter insertAdapter;
    public final NotificationConverters converters = new NotificationConverters();
    public final NotificationUpdateAdapter updateAdapter;

    /**
     * Each adapter is handed this DAO instance when it is built.
     */
    public NotificationDaoImpl(NotificationDatabase_Impl database) {
        this.__db = database;
        this.insertAdapter = new NotificationInsertAdapter(this);
        this.updateAdapter = new NotificationUpdateAdapter(this);
    }

    /**
     * Inserts one notification and returns Unit, or the suspension marker if the work has to
     * suspend.
     */
    @Override
    public final Object insert(Notification notification, Continuation continuation) {
        // Read-only false and in-transaction true: the insert runs on a writable connection inside
        // a transaction, so an exception from the adapter rolls the write back.
        Object result = DBUtil.performSuspending(__db, false, true, (connection) -> {
            insertAdapter.insert(connection, notification);
            return Unit.INSTANCE;
        }, continuation);
        // performSuspending either finishes at once or returns COROUTINE_SUSPENDED; the marker
        // must be returned unchanged so the caller suspends, and the later result then reaches the
        // continuation instead of this return.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    /**
     * Updates one stored notification through the update adapter in a write transaction; the
     * result is handled the same way as in insert.
     */
    @Override
    public final Object update(Notification notification, Continuation continuation) {
        Object result = DBUtil.performSuspending(__db, false, true, (connection) -> {
            updateAdapter.handle(connection, notification);
            return Unit.INSTANCE;
        }, continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    /**
     * Updates all given notifications in a single block, so they share one transaction and an
     * exception part way through rolls back the whole batch.
     */
    @Override
    public final Object update(Collection collection, Continuation continuation) {
        Object result = DBUtil.performSuspending(__db, false, true, (connection) -> {
            updateAdapter.handleMultiple(connection, collection);
            return Unit.INSTANCE;
        }, continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    /**
     * Sets last_trigger_time and next_trigger_time to the same pair of values on every
     * notification whose id is in the collection.
     */
    @Override
    public final Object updateTriggerTime(Collection collection, long lastTriggerTime, Long nextTriggerTime, Continuation continuation) {
        // The SQL is built before the block runs, with one placeholder per id taken from
        // collection.size() at call time; the collection must keep that size until the block binds
        // it, or placeholders and bound ids stop lining up.
        final StringBuilder sql = new StringBuilder();
        sql.append("\n        UPDATE notifications\n        SET last_trigger_time = ?,\n            next_trigger_time = ?\n        WHERE id IN (");
        StringUtil.appendPlaceholders(sql, collection.size());
        final String _sql = sql.append(")").append("\n").append("    ").toString();
        Object result = DBUtil.performSuspending(__db, false, true, (connection) -> {
            final SQLiteStatement _stmt = connection.prepare(_sql);
            try {
                _stmt.bindLong(1, lastTriggerTime);
                // A null nextTriggerTime is stored as SQL NULL, which neither
                // queryWithNextTriggerTime method will ever match.
                if (nextTriggerTime == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindLong(2, nextTriggerTime);
                }
                // Placeholders 1 and 2 hold the two times, so ids start at 3: for two ids the SQL
                // ends in IN (?,?) and the ids bind to 3 and 4. Each element is cast to String, so
                // any other element type throws ClassCastException.
                int _argIndex = 3;
                for (Object _item : collection) {
                    _stmt.bindText(_argIndex, (String) _item);
                    _argIndex++;
                }
                _stmt.step();
            } finally {
                _stmt.close();
            }
            return Unit.INSTANCE;
        }, continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    /**
     * Looks up one notification by id and resolves to it, or to null when no row has that id.
     */
    @Override
    public final Object query(String id, Continuation continuation) {
        // A read-only connection without a transaction is used for this single SELECT.
        return DBUtil.performSuspending(__db, true, false, (connection) -> {
            final String _sql = "SELECT * FROM notifications WHERE id = ?";
            final SQLiteStatement _stmt = connection.prepare(_sql);
            try {
                _stmt.bindText(1, id);
                // Column positions are resolved by name once, before any row is read;
                // getColumnIndexOrThrow throws if a column is absent, so any rename in the table
                // must be matched here.
                final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
                final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
                final int _columnIndexOfDeeplink = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deeplink");
                final int _columnIndexOfIcon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon");
                final int _columnIndexOfRecurring = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recurring");
                final int _columnIndexOfTriggerType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger_type");
                final int _columnIndexOfTrigger = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger");
                final int _columnIndexOfAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "added_at");
                final int _columnIndexOfLastTriggerTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_trigger_time");
                final int _columnIndexOfNextTriggerTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "next_trigger_time");
                final Notification _result;
                // Only the first row is read; any further rows with the same id are ignored.
                if (_stmt.step()) {
                    final String _tmpId;
                    // id, title, trigger_type and trigger are read without a null check, so those
                    // columns are expected to hold values; message, deeplink, icon and both
                    // trigger times may be NULL and then map to null.
                    _tmpId = _stmt.getText(_columnIndexOfId);
                    final String _tmpTitle;
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle);
                    final String _tmpMessage;
                    if (_stmt.isNull(_columnIndexOfMessage)) {
                        _tmpMessage = null;
                    } else {
                        _tmpMessage = _stmt.getText(_columnIndexOfMessage);
                    }
                    final String _tmpDeeplink;
                    if (_stmt.isNull(_columnIndexOfDeeplink)) {
                        _tmpDeeplink = null;
                    } else {
                        _tmpDeeplink = _stmt.getText(_columnIndexOfDeeplink);
                    }
                    final String _tmpIcon;
                    if (_stmt.isNull(_columnIndexOfIcon)) {
                        _tmpIcon = null;
                    } else {
                        _tmpIcon = _stmt.getText(_columnIndexOfIcon);
                    }
                    final boolean _tmpRecurring;
                    final int _tmp;
                    // recurring is stored as an integer: 0 maps to false, and any other value,
                    // such as 1, maps to true.
                    _tmp = (int) (_stmt.getLong(_columnIndexOfRecurring));
                    _tmpRecurring = _tmp != 0;
                    final String _tmpTriggerType;
                    _tmpTriggerType = _stmt.getText(_columnIndexOfTriggerType);
                    // The stored trigger_type text is turned back into a TriggerType by the
                    // converter's static method.
                    TriggerType _tmpTriggerType_1 = NotificationConverters.toTriggerType(_tmpTriggerType);
                    final String _tmpTrigger;
                    _tmpTrigger = _stmt.getText(_columnIndexOfTrigger);
                    final long _tmpAddedAt;
                    _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
                    final Long _tmpLastTriggerTime;
                    if (_stmt.isNull(_columnIndexOfLastTriggerTime)) {
                        _tmpLastTriggerTime = null;
                    } else {
                        _tmpLastTriggerTime = _stmt.getLong(_columnIndexOfLastTriggerTime);
                    }
                    final Long _tmpNextTriggerTime;
                    if (_stmt.isNull(_columnIndexOfNextTriggerTime)) {
                        _tmpNextTriggerTime = null;
                    } else {
                        _tmpNextTriggerTime = _stmt.getLong(_columnIndexOfNextTriggerTime);
                    }
                    _result = new Notification(_tmpId, _tmpTitle, _tmpMessage, _tmpDeeplink, _tmpIcon, _tmpRecurring, _tmpTriggerType_1, _tmpTrigger, _tmpAddedAt, _tmpLastTriggerTime, _tmpNextTriggerTime);
                } else {
                    // A missing id gives null rather than an exception, unlike getFirstId.
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    /**
     * Deletes the notification with this id and resolves to the changed-row count, so 0 means no
     * notification had that id.
     */
    @Override
    public final Object delete(String id, Continuation continuation) {
        return DBUtil.performSuspending(__db, false, true, (connection) -> {
            final String _sql = "DELETE FROM notifications WHERE id = ?";
            final SQLiteStatement _stmt = connection.prepare(_sql);
            try {
                _stmt.bindText(1, id);
                _stmt.step();
                // The count is read on the same connection right after the step and before the
                // block returns, so it reflects this DELETE.
                return SQLiteConnectionUtil.getTotalChangedRows(connection);
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    /**
     * Deletes every row whose id is in the collection inside one write transaction and resolves to
     * the changed-row count.
     */
    @Override
    public final Object delete(Collection collection, Continuation continuation) {
        final StringBuilder _sql = new StringBuilder();
        _sql.append("DELETE FROM notifications WHERE id IN (");
        // As in updateTriggerTime, the placeholder count is fixed from the size at call time;
        // three ids give IN (?,?,?).
        StringUtil.appendPlaceholders(_sql, collection.size());
        _sql.append(")");
        final String sql = _sql.toString();
        return DBUtil.performSuspending(__db, false, true, (connection) -> {
            final SQLiteStatement _stmt = connection.prepare(sql);
            try {
                // Ids are the only parameters here, so binding starts at 1; each element is cast
                // to String.
                int _argIndex = 1;
                for (Object _item : collection) {
                    _stmt.bindText(_argIndex, (String) _item);
                    _argIndex++;
                }
                _stmt.step();
                return SQLiteConnectionUtil.getTotalChangedRows(connection);
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    /**
     * Removes all notifications with one statement and resolves to the changed-row count, which is
     * 0 for an already empty table.
     */
    @Override
    public final Object deleteAll(Continuation continuation) {
        return DBUtil.performSuspending(__db, false, true, (connection) -> {
            final String _sql = "DELETE FROM notifications";
            final SQLiteStatement _stmt = connection.prepare(_sql);
            try {
                _stmt.step();
                return SQLiteConnectionUtil.getTotalChangedRows(connection);
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    /**
     * Loads every notification in the order SQLite returns them; an empty table gives an empty
     * list, never null.
     */
    @Override
    public final Object queryAll(Continuation continuation) {
        return DBUtil.performSuspending(__db, true, false, (connection) -> {
            final int _columnIndexOfLastTriggerTime;
            final int _columnIndexOfNextTriggerTime;
            final List _result;
            final String _sql = "SELECT * FROM notifications";
            final SQLiteStatement _stmt = connection.prepare(_sql);
            try {
                final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
                final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
                final int _columnIndexOfDeeplink = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deeplink");
                final int _columnIndexOfIcon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon");
                final int _columnIndexOfRecurring = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recurring");
                final int _columnIndexOfTriggerType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger_type");
                final int _columnIndexOfTrigger = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger");
                final int _columnIndexOfAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "added_at");
                final int _columnIndexOfLastTriggerTime_1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_trigger_time");
                final int _columnIndexOfNextTriggerTime_1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "next_trigger_time");
                _columnIndexOfLastTriggerTime = _columnIndexOfLastTriggerTime_1;
                _columnIndexOfNextTriggerTime = _columnIndexOfNextTriggerTime_1;
                // The list is created before the first step, so a query with no rows still returns
                // it, empty.
                _result = new ArrayList();
                // Each step moves to the next row, which is mapped with the same column rules as
                // query.
                while (_stmt.step()) {
                    final Notification _item;
                    final String _tmpId;
                    _tmpId = _stmt.getText(_columnIndexOfId);
                    final String _tmpTitle;
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle);
                    final String _tmpMessage;
                    if (_stmt.isNull(_columnIndexOfMessage)) {
                        _tmpMessage = null;
                    } else {
                        _tmpMessage = _stmt.getText(_columnIndexOfMessage);
                    }
                    final String _tmpDeeplink;
                    if (_stmt.isNull(_columnIndexOfDeeplink)) {
                        _tmpDeeplink = null;
                    } else {
                        _tmpDeeplink = _stmt.getText(_columnIndexOfDeeplink);
                    }
                    final String _tmpIcon;
                    if (_stmt.isNull(_columnIndexOfIcon)) {
                        _tmpIcon = null;
                    } else {
                        _tmpIcon = _stmt.getText(_columnIndexOfIcon);
                    }
                    final boolean _tmpRecurring;
                    final int _tmp;
                    _tmp = (int) (_stmt.getLong(_columnIndexOfRecurring));
                    _tmpRecurring = _tmp != 0;
                    final String _tmpTriggerType;
                    _tmpTriggerType = _stmt.getText(_columnIndexOfTriggerType);
                    TriggerType _tmpTriggerType_1 = NotificationConverters.toTriggerType(_tmpTriggerType);
                    final String _tmpTrigger;
                    _tmpTrigger = _stmt.getText(_columnIndexOfTrigger);
                    final long _tmpAddedAt;
                    _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
                    final Long _tmpLastTriggerTime;
                    if (_stmt.isNull(_columnIndexOfLastTriggerTime)) {
                        _tmpLastTriggerTime = null;
                    } else {
                        _tmpLastTriggerTime = _stmt.getLong(_columnIndexOfLastTriggerTime);
                    }
                    final Long _tmpNextTriggerTime;
                    if (_stmt.isNull(_columnIndexOfNextTriggerTime)) {
                        _tmpNextTriggerTime = null;
                    } else {
                        _tmpNextTriggerTime = _stmt.getLong(_columnIndexOfNextTriggerTime);
                    }
                    _item = new Notification(_tmpId, _tmpTitle, _tmpMessage, _tmpDeeplink, _tmpIcon, _tmpRecurring, _tmpTriggerType_1, _tmpTrigger, _tmpAddedAt, _tmpLastTriggerTime, _tmpNextTriggerTime);
                    _result.add(_item);
                }
            } finally {
                // The statement is closed even if mapping a row throws, and the list is returned
                // only after every row has been read.
                _stmt.close();
            }
            return _result;
        }, continuation);
    }

    /**
     * Resolves to the id of one stored notification and throws IllegalStateException when the
     * table is empty, so callers must allow for that case.
     */
    @Override
    public final Object getFirstId(Continuation continuation) {
        return DBUtil.performSuspending(__db, true, false, (connection) -> {
            // LIMIT 1 without ORDER BY leaves the choice of row to SQLite.
            final String _sql = "SELECT id FROM notifications LIMIT 1";
            final SQLiteStatement _stmt = connection.prepare(_sql);
            try {
                final String _result;
                if (_stmt.step()) {
                    final String _tmp;
                    // Only id is selected, so it sits at column 0.
                    _tmp = _stmt.getText(0);
                    _result = _tmp;
                } else {
                    throw new IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type 'kotlin.String'.");
                }
                return _result;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    /**
     * Finds notifications whose next_trigger_time lies between from and to, both included: with
     * from 1000 and to 2000, times 1000 and 2000 match and 2001 does not. A NULL next_trigger_time
     * never matches, because a comparison with NULL is not true.
     */
    @Override
    public final Object queryWithNextTriggerTime(long from, long to, Continuation continuation) {
        return DBUtil.performSuspending(__db, true, false, (connection) -> {
            final int _columnIndexOfLastTriggerTime;
            final int _columnIndexOfNextTriggerTime;
            final String _sql = "\n        SELECT * FROM notifications \n        WHERE next_trigger_time >= ? AND next_trigger_time <= ?\n    ";
            final SQLiteStatement _stmt = connection.prepare(_sql);
            final List _result;
            try {
                // from binds the lower bound and to the upper one; if they are swapped, for
                // example 2000 and 1000, no value can satisfy both and the list comes back empty.
                _stmt.bindLong(1, from);
                _stmt.bindLong(2, to);
                final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
                final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
                final int _columnIndexOfDeeplink = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deeplink");
                final int _columnIndexOfIcon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon");
                final int _columnIndexOfRecurring = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recurring");
                final int _columnIndexOfTriggerType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger_type");
                final int _columnIndexOfTrigger = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger");
                final int _columnIndexOfAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "added_at");
                final int _columnIndexOfLastTriggerTime_1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_trigger_time");
                final int _columnIndexOfNextTriggerTime_1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "next_trigger_time");
                _columnIndexOfLastTriggerTime = _columnIndexOfLastTriggerTime_1;
                _columnIndexOfNextTriggerTime = _columnIndexOfNextTriggerTime_1;
                _result = new ArrayList();
                // Rows are mapped exactly as in queryAll, so nullable columns and the recurring
                // flag follow the same rules.
                while (_stmt.step()) {
                    final Notification _item;
                    final String _tmpId;
                    _tmpId = _stmt.getText(_columnIndexOfId);
                    final String _tmpTitle;
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle);
                    final String _tmpMessage;
                    if (_stmt.isNull(_columnIndexOfMessage)) {
                        _tmpMessage = null;
                    } else {
                        _tmpMessage = _stmt.getText(_columnIndexOfMessage);
                    }
                    final String _tmpDeeplink;
                    if (_stmt.isNull(_columnIndexOfDeeplink)) {
                        _tmpDeeplink = null;
                    } else {
                        _tmpDeeplink = _stmt.getText(_columnIndexOfDeeplink);
                    }
                    final String _tmpIcon;
                    if (_stmt.isNull(_columnIndexOfIcon)) {
                        _tmpIcon = null;
                    } else {
                        _tmpIcon = _stmt.getText(_columnIndexOfIcon);
                    }
                    final boolean _tmpRecurring;
                    final int _tmp;
                    _tmp = (int) (_stmt.getLong(_columnIndexOfRecurring));
                    _tmpRecurring = _tmp != 0;
                    final String _tmpTriggerType;
                    _tmpTriggerType = _stmt.getText(_columnIndexOfTriggerType);
                    TriggerType _tmpTriggerType_1 = NotificationConverters.toTriggerType(_tmpTriggerType);
                    final String _tmpTrigger;
                    _tmpTrigger = _stmt.getText(_columnIndexOfTrigger);
                    final long _tmpAddedAt;
                    _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
                    final Long _tmpLastTriggerTime;
                    if (_stmt.isNull(_columnIndexOfLastTriggerTime)) {
                        _tmpLastTriggerTime = null;
                    } else {
                        _tmpLastTriggerTime = _stmt.getLong(_columnIndexOfLastTriggerTime);
                    }
                    final Long _tmpNextTriggerTime;
                    if (_stmt.isNull(_columnIndexOfNextTriggerTime)) {
                        _tmpNextTriggerTime = null;
                    } else {
                        _tmpNextTriggerTime = _stmt.getLong(_columnIndexOfNextTriggerTime);
                    }
                    _item = new Notification(_tmpId, _tmpTitle, _tmpMessage, _tmpDeeplink, _tmpIcon, _tmpRecurring, _tmpTriggerType_1, _tmpTrigger, _tmpAddedAt, _tmpLastTriggerTime, _tmpNextTriggerTime);
                    _result.add(_item);
                }
            } finally {
                _stmt.close();
            }
            return _result;
        }, continuation);
    }

    /**
     * Finds notifications that are due: next_trigger_time is set and not later than now. With now
     * 5000, rows at 4999 and 5000 are returned, while 5001 and NULL are not.
     */
    @Override
    public final Object queryWithNextTriggerTime(long now, Continuation continuation) {
        return DBUtil.performSuspending(__db, true, false, (connection) -> {
            final int _columnIndexOfLastTriggerTime;
            final int _columnIndexOfNextTriggerTime;
            final String _sql = "\n        SELECT * FROM notifications \n        WHERE next_trigger_time IS NOT NULL AND next_trigger_time <= ?\n    ";
            final SQLiteStatement _stmt = connection.prepare(_sql);
            final List _result;
            try {
                // now is the only parameter; there is no lower bound, so an overdue notification
                // keeps being returned until its next_trigger_time changes.
                _stmt.bindLong(1, now);
                final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
                final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
                final int _columnIndexOfDeeplink = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deeplink");
                final int _columnIndexOfIcon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "icon");
                final int _columnIndexOfRecurring = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recurring");
                final int _columnIndexOfTriggerType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger_type");
                final int _columnIndexOfTrigger = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger");
                final int _columnIndexOfAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "added_at");
                final int _columnIndexOfLastTriggerTime_1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_trigger_time");
                final int _columnIndexOfNextTriggerTime_1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "next_trigger_time");
                _columnIndexOfLastTriggerTime = _columnIndexOfLastTriggerTime_1;
                _columnIndexOfNextTriggerTime = _columnIndexOfNextTriggerTime_1;
                // When nothing is due, the result is an empty list, not null.
                _result = new ArrayList();
                while (_stmt.step()) {
                    final Notification _item;
                    final String _tmpId;
                    _tmpId = _stmt.getText(_columnIndexOfId);
                    final String _tmpTitle;
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle);
                    final String _tmpMessage;
                    if (_stmt.isNull(_columnIndexOfMessage)) {
                        _tmpMessage = null;
                    } else {
                        _tmpMessage = _stmt.getText(_columnIndexOfMessage);
                    }
                    final String _tmpDeeplink;
                    if (_stmt.isNull(_columnIndexOfDeeplink)) {
                        _tmpDeeplink = null;
                    } else {
                        _tmpDeeplink = _stmt.getText(_columnIndexOfDeeplink);
                    }
                    final String _tmpIcon;
                    if (_stmt.isNull(_columnIndexOfIcon)) {
                        _tmpIcon = null;
                    } else {
                        _tmpIcon = _stmt.getText(_columnIndexOfIcon);
                    }
                    final boolean _tmpRecurring;
                    final int _tmp;
                    _tmp = (int) (_stmt.getLong(_columnIndexOfRecurring));
                    _tmpRecurring = _tmp != 0;
                    final String _tmpTriggerType;
                    _tmpTriggerType = _stmt.getText(_columnIndexOfTriggerType);
                    TriggerType _tmpTriggerType_1 = NotificationConverters.toTriggerType(_tmpTriggerType);
                    final String _tmpTrigger;
                    _tmpTrigger = _stmt.getText(_columnIndexOfTrigger);
                    final long _tmpAddedAt;
                    _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
                    final Long _tmpLastTriggerTime;
                    if (_stmt.isNull(_columnIndexOfLastTriggerTime)) {
                        _tmpLastTriggerTime = null;
                    } else {
                        _tmpLastTriggerTime = _stmt.getLong(_columnIndexOfLastTriggerTime);
                    }
                    final Long _tmpNextTriggerTime;
                    if (_stmt.isNull(_columnIndexOfNextTriggerTime)) {
                        _tmpNextTriggerTime = null;
                    } else {
                        _tmpNextTriggerTime = _stmt.getLong(_columnIndexOfNextTriggerTime);
                    }
                    _item = new Notification(_tmpId, _tmpTitle, _tmpMessage, _tmpDeeplink, _tmpIcon, _tmpRecurring, _tmpTriggerType_1, _tmpTrigger, _tmpAddedAt, _tmpLastTriggerTime, _tmpNextTriggerTime);
                    _result.add(_item);
                }
            } finally {
                _stmt.close();
            }
            return _result;
        }, continuation);
    }
}
