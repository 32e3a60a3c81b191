/*
 * Room open delegate for the billing database at schema version 2. It creates and drops five
 * tables, checks that the live schema matches the expected one, and hooks the database's
 * invalidation tracker into each opened connection. Room calls createAllTables for a fresh
 * database and the pre- and post-migrate hooks around migrations, and it uses onValidateSchema to
 * check the schema. Table and column shapes are written twice, once in the DDL and once in the
 * expected TableInfo maps, and the two must change together or validation fails.
 */
package pellevan.saykit.core;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl;

public final class BillingDatabaseOpenDelegate extends RoomOpenDelegate {
    public final BillingDatabase_Impl database;

    public BillingDatabaseOpenDelegate(BillingDatabase_Impl database) {
        // The arguments are the schema version and two identity hashes. The first hash is the same
        // string written into room_master_table below, and Room compares the two on open to detect
        // a stored schema that does not match this delegate.
        super(2, "a876696a1427d3c7822d4abe11b45fd8", "699992eef6f16f58d755f58e441f820d");
        this.database = database;
    }

    @Override
    public final void createAllTables(SQLiteConnection connection) {
        // Each column declared NOT NULL here must be a notNull column in onValidateSchema, and
        // each PRIMARY KEY column must carry its key position there.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `t1` (`c1` TEXT NOT NULL, `c2` INTEGER NOT NULL, PRIMARY KEY(`c1`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `t2` (`c1` TEXT NOT NULL, `c2` INTEGER NOT NULL, `c3` INTEGER, `c4` INTEGER NOT NULL, PRIMARY KEY(`c1`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `t3` (`c1` TEXT NOT NULL, `c2` INTEGER NOT NULL, PRIMARY KEY(`c1`))");
        // t5 uses a composite key whose column order is c1, c7, c6, which onValidateSchema encodes
        // as key positions 1, 2 and 3.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `t5` (`c1` TEXT NOT NULL, `c6` INTEGER NOT NULL, `c7` INTEGER NOT NULL, `c2` INTEGER NOT NULL, `c3` TEXT, `c4` TEXT, `c5` TEXT, PRIMARY KEY(`c1`, `c7`, `c6`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `t4` (`c1` TEXT NOT NULL, `c2` INTEGER NOT NULL, `c3` INTEGER NOT NULL, PRIMARY KEY(`c1`))");
        // The master table records the identity hash so that a later open can compare it with the
        // hash passed to the constructor. INSERT OR REPLACE keeps a single row under the fixed id.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a876696a1427d3c7822d4abe11b45fd8')");
    }

    @Override
    public final void dropAllTables(SQLiteConnection connection) {
        // Drops only the five data tables and leaves room_master_table in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `t1`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `t2`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `t3`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `t5`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `t4`");
    }

    @Override
    public final void onCreate(SQLiteConnection connection) {
    }

    @Override
    public final void onOpen(SQLiteConnection connection) {
        // Wires each opened connection to the generated database's invalidation tracker, so that
        // observers of these tables can be notified of changes.
        this.database.internalInitInvalidationTracker(connection);
    }

    @Override
    public final void onPostMigrate(SQLiteConnection connection) {
    }

    @Override
    public final void onPreMigrate(SQLiteConnection connection) {
        // Removes any FTS sync triggers before a migration runs; the tables created here declare
        // none of their own.
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public final RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        // The Column arguments are name, SQL type, not-null flag and primary-key position, where 0
        // means the column is not part of the key. The default value that follows is null for
        // every column.
        Map t1Columns = new LinkedHashMap();
        t1Columns.put("c1", new TableInfo.Column("c1", "TEXT", true, 1, null, 1));
        t1Columns.put("c2", new TableInfo.Column("c2", "INTEGER", true, 0, null, 1));
        Set<TableInfo.ForeignKey> t1ForeignKeys = new LinkedHashSet();
        Set t1Indices = new LinkedHashSet();
        TableInfo t1Expected = new TableInfo("t1", t1Columns, t1ForeignKeys, t1Indices);
        TableInfo.Companion companion = TableInfo.Companion;
        TableInfo t1Found = companion.read(connection, "t1");
        // Checking stops at the first mismatch and returns a failed result. Its message names the
        // table and its model class and prints the expected and found shapes, and any later tables
        // are not checked.
        if (!t1Expected.equals(t1Found)) {
            return new RoomOpenDelegate.ValidationResult(false, "t1(pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation).\n Expected:\n" + t1Expected + "\n Found:\n" + t1Found);
        }
        Map t2Columns = new LinkedHashMap();
        t2Columns.put("c1", new TableInfo.Column("c1", "TEXT", true, 1, null, 1));
        t2Columns.put("c2", new TableInfo.Column("c2", "INTEGER", true, 0, null, 1));
        // c3 is the only nullable INTEGER column here, matching the plain `c3 INTEGER` in the DDL.
        t2Columns.put("c3", new TableInfo.Column("c3", "INTEGER", false, 0, null, 1));
        t2Columns.put("c4", new TableInfo.Column("c4", "INTEGER", true, 0, null, 1));
        Set<TableInfo.ForeignKey> t2ForeignKeys = new LinkedHashSet();
        Set t2Indices = new LinkedHashSet();
        TableInfo t2Expected = new TableInfo("t2", t2Columns, t2ForeignKeys, t2Indices);
        TableInfo t2Found = companion.read(connection, "t2");
        if (!t2Expected.equals(t2Found)) {
            return new RoomOpenDelegate.ValidationResult(false, "t2(pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation).\n Expected:\n" + t2Expected + "\n Found:\n" + t2Found);
        }
        Map t3Columns = new LinkedHashMap();
        t3Columns.put("c1", new TableInfo.Column("c1", "TEXT", true, 1, null, 1));
        t3Columns.put("c2", new TableInfo.Column("c2", "INTEGER", true, 0, null, 1));
        Set<TableInfo.ForeignKey> t3ForeignKeys = new LinkedHashSet();
        Set t3Indices = new LinkedHashSet();
        TableInfo t3Expected = new TableInfo("t3", t3Columns, t3ForeignKeys, t3Indices);
        TableInfo t3Found = companion.read(connection, "t3");
        if (!t3Expected.equals(t3Found)) {
            return new RoomOpenDelegate.ValidationResult(false, "t3(pellevan.saykit.feature.purchase.data.db.model.DbProductInfo).\n Expected:\n" + t3Expected + "\n Found:\n" + t3Found);
        }
        Map t5Columns = new LinkedHashMap();
        t5Columns.put("c1", new TableInfo.Column("c1", "TEXT", true, 1, null, 1));
        // Key positions 3 for c6 and 2 for c7 mirror PRIMARY KEY(c1, c7, c6): a column's position
        // is its place in that key list, not in the column list.
        t5Columns.put("c6", new TableInfo.Column("c6", "INTEGER", true, 3, null, 1));
        t5Columns.put("c7", new TableInfo.Column("c7", "INTEGER", true, 2, null, 1));
        t5Columns.put("c2", new TableInfo.Column("c2", "INTEGER", true, 0, null, 1));
        t5Columns.put("c3", new TableInfo.Column("c3", "TEXT", false, 0, null, 1));
        t5Columns.put("c4", new TableInfo.Column("c4", "TEXT", false, 0, null, 1));
        t5Columns.put("c5", new TableInfo.Column("c5", "TEXT", false, 0, null, 1));
        Set<TableInfo.ForeignKey> t5ForeignKeys = new LinkedHashSet();
        Set t5Indices = new LinkedHashSet();
        TableInfo t5Expected = new TableInfo("t5", t5Columns, t5ForeignKeys, t5Indices);
        TableInfo t5Found = companion.read(connection, "t5");
        if (!t5Expected.equals(t5Found)) {
            return new RoomOpenDelegate.ValidationResult(false, "t5(pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest).\n Expected:\n" + t5Expected + "\n Found:\n" + t5Found);
        }
        Map t4Columns = new LinkedHashMap();
        t4Columns.put("c1", new TableInfo.Column("c1", "TEXT", true, 1, null, 1));
        t4Columns.put("c2", new TableInfo.Column("c2", "INTEGER", true, 0, null, 1));
        t4Columns.put("c3", new TableInfo.Column("c3", "INTEGER", true, 0, null, 1));
        Set<TableInfo.ForeignKey> t4ForeignKeys = new LinkedHashSet();
        Set t4Indices = new LinkedHashSet();
        TableInfo t4Expected = new TableInfo("t4", t4Columns, t4ForeignKeys, t4Indices);
        TableInfo t4Found = companion.read(connection, "t4");
        if (!t4Expected.equals(t4Found)) {
            return new RoomOpenDelegate.ValidationResult(false, "t4(pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics).\n Expected:\n" + t4Expected + "\n Found:\n" + t4Found);
        }
        // Reached only when all five tables matched their expected shapes.
        return new RoomOpenDelegate.ValidationResult(true, null);
    }
}
