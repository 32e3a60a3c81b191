/*
 * Stores and reads purchase analytics rows in table t4 through Room. Each row is keyed by column
 * c1 and carries two flag columns, c2 and c3. Every public method passes a lambda to
 * DBUtil.performSuspending on the shared database; Room runs it on a SQLite connection and may
 * suspend the caller. The static perform helpers each prepare, bind, step and close exactly one
 * statement. Reads run read-only without a transaction, while inserts and updates run writable
 * inside a transaction.
 */
package pellevan.saykit.core;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl;
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseAnalyticsDao;
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics;

public final class PurchaseAnalyticsDaoImpl implements PurchaseAnalyticsDao {
    /**
     * The billing database handed in at construction; every operation below runs against it.
     */
    public final RoomDatabase __db;

    /**
     * Created once with the DAO and reused for every insert, so all inserts share one SQL text and
     * one binding routine.
     */
    public final PurchaseAnalyticsInsertAdapter __insertAdapterOfPurchaseAnalyticsDbModel;

    public PurchaseAnalyticsDaoImpl(BillingDatabase_Impl billingDatabase) {
        this.__db = billingDatabase;
        this.__insertAdapterOfPurchaseAnalyticsDbModel = new PurchaseAnalyticsInsertAdapter();
    }

    @Override
    public final Object insert(DbPurchaseAnalytics dbPurchaseAnalytics, Continuation continuation) {
        Object result = DBUtil.performSuspending(this.__db, false, true,
                connection -> performInsert(this, dbPurchaseAnalytics, connection), continuation);
        // The suspension marker must be passed back unchanged so the coroutine machinery can
        // resume later; otherwise the block's Unit is reported as the result.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object query(String id, Continuation continuation) {
        // The single placeholder is bound to id in performQuery; the surrounding whitespace and
        // newlines do not affect SQLite.
        final String sql = "\n        SELECT * FROM t4 \n        WHERE c1 = ?\n    ";
        // Runs read-only with no transaction; the result is the mapped row, null, or the
        // suspension marker.
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> performQuery(sql, id, connection), continuation);
    }

    @Override
    public final Object setTrackedEverywhere(String id, Continuation continuation) {
        // Sets both c2 and c3 in one statement, so a matching row never ends up with only one of
        // them changed by this call.
        final String sql = "\n        UPDATE t4 \n        SET c2 = 1, c3 = 1\n        WHERE c1 = ? \n    ";
        // The result is the boxed changed-row count from the helper, or the suspension marker.
        return DBUtil.performSuspending(this.__db, false, true,
                connection -> performSetTrackedEverywhere(sql, id, connection), continuation);
    }

    @Override
    public final Object setTrackedToDb(String id, Continuation continuation) {
        // Touches only c2 and leaves c3 as it was.
        final String sql = "\n        UPDATE t4 \n        SET c2 = 1\n        WHERE c1 = ?\n    ";
        return DBUtil.performSuspending(this.__db, false, true,
                connection -> performSetTrackedToDb(sql, id, connection), continuation);
    }

    @Override
    public final Object setTrackedToServices(String id, Continuation continuation) {
        // Touches only c3 and leaves c2 as it was.
        final String sql = "\n        UPDATE t4 \n        SET c3 = 1\n        WHERE c1 = ? \n    ";
        return DBUtil.performSuspending(this.__db, false, true,
                connection -> performSetTrackedToServices(sql, id, connection), continuation);
    }

    /**
     * Delegates binding and execution to the shared adapter and always reports Unit.
     */
    public static final Unit performInsert(PurchaseAnalyticsDaoImpl dao, DbPurchaseAnalytics dbPurchaseAnalytics, SQLiteConnection connection) {
        dao.__insertAdapterOfPurchaseAnalyticsDbModel.insert(connection, dbPurchaseAnalytics);
        return Unit.INSTANCE;
    }

    /**
     * Column indices are looked up by name before stepping, so a schema missing c1, c2 or c3
     * throws instead of reading the wrong column.
     */
    public static final DbPurchaseAnalytics performQuery(String sql, String id, SQLiteConnection connection) {
        boolean trackedToServices;
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, id);
            int idColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "c1");
            int trackedToDbColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "c2");
            int trackedToServicesColumn = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "c3");
            // Only the first result row is read; any further rows with the same c1 are ignored. No
            // row yields null.
            if (statement.step()) {
                String text = statement.getText(idColumn);
                // Flags are stored as integers: 0 becomes false and any nonzero value, for example
                // 1, becomes true.
                boolean trackedToDb = ((int) statement.getLong(trackedToDbColumn)) != 0;
                if (((int) statement.getLong(trackedToServicesColumn)) != 0) {
                    trackedToServices = true;
                    return new DbPurchaseAnalytics(text, trackedToDb, trackedToServices);
                }
                trackedToServices = false;
                return new DbPurchaseAnalytics(text, trackedToDb, trackedToServices);
            }
            return null;
        } finally {
            // Closing in finally releases the statement even when binding, column lookup or
            // reading throws.
            statement.close();
        }
    }

    public static final int performSetTrackedEverywhere(String sql, String id, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, id);
            statement.step();
            // Reports the changes recorded by the connection after this update: 0 when no row has
            // that id, 1 when one row matched.
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
        } finally {
            statement.close();
        }
    }

    public static final int performSetTrackedToDb(String sql, String id, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, id);
            statement.step();
            // Same update-and-count pattern as performSetTrackedEverywhere, applied to the c2-only
            // statement.
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
        } finally {
            statement.close();
        }
    }

    public static final int performSetTrackedToServices(String sql, String id, SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            statement.bindText(1, id);
            statement.step();
            // Same update-and-count pattern, applied to the c3-only statement.
            return SQLiteConnectionUtil.getTotalChangedRows(connection);
        } finally {
            statement.close();
        }
    }
}
