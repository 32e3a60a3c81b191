/*
 * Defines Room's open logic for an analytics database with one EVENTS table. It creates the table
 * and its created-time index, drops it, checks a live table against the expected shape, and
 * connects the database's invalidation tracker when the database opens. Room invokes each
 * callback. The class holds only the database reference it was built with.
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

import kotlin.collections.CollectionsKt;

import pellevan.saykit.feature.analytics.database.AnalyticsDatabase_Impl;

public final class AnalyticsOpenDelegate extends RoomOpenDelegate {
    public final AnalyticsDatabase_Impl database;

    @Override
    public void dropAllTables(SQLiteConnection db) {
        // IF EXISTS keeps the drop from failing when the table was never created.
        SQLite.execSQL(db, "DROP TABLE IF EXISTS `EVENTS`");
    }

    public AnalyticsOpenDelegate(AnalyticsDatabase_Impl database) {
        // Schema version 2. The first hash string is the same one createAllTables writes into
        // room_master_table, and Room compares the stored value with these hashes when it opens
        // the database.
        super(2, "dc026c5f1be97ad9f8d14ecbc6a726a9", "fb80442782a59d94b18a451cf85a7f4d");
        this.database = database;
    }

    @Override
    public void createAllTables(SQLiteConnection connection) {
        // AUTOINCREMENT makes SQLite issue ids that are not reused, even after rows are deleted.
        // Both body (raw bytes) and created (integer) are required.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `EVENTS` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `body` BLOB NOT NULL, `created` INTEGER NOT NULL)");
        // Indexes created. onValidateSchema expects this index under the name index_created, in
        // ascending order.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_created` ON `EVENTS` (`created`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dc026c5f1be97ad9f8d14ecbc6a726a9')");
    }

    @Override
    public void onPreMigrate(SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public void onPostMigrate(SQLiteConnection connection) {
    }

    @Override
    public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        Map<String, TableInfo.Column> columns = new LinkedHashMap<>();
        // Column arguments are name, SQL type, not-null, primary-key position and default value.
        // Here id is NOT NULL and first in the primary key, as in the CREATE statement.
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        columns.put("body", new TableInfo.Column("body", "BLOB", true, 0, null, 1));
        columns.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, 1));
        Set<TableInfo.ForeignKey> foreignKeys = new LinkedHashSet<>();
        Set<TableInfo.Index> indices = new LinkedHashSet<>();
        // false marks the index as non-unique. Its single column, created, is sorted ASC.
        indices.add(new TableInfo.Index("index_created", false, CollectionsKt.listOf("created"), CollectionsKt.listOf("ASC")));
        TableInfo expected = new TableInfo("EVENTS", columns, foreignKeys, indices);
        // Reads the live table's columns, foreign keys and indices from the connection, so the
        // whole shape is compared in one equals call.
        TableInfo found = TableInfo.Companion.read(connection, "EVENTS");
        if (expected.equals(found)) {
            return new RoomOpenDelegate.ValidationResult(true, null);
        }
        // On a mismatch the message names the table and its entity class, then prints the expected
        // shape and the found shape. This shows which column or index differs.
        StringBuilder sb = new StringBuilder();
        sb.append("EVENTS");
        sb.append("(pellevan.saykit.feature.analytics.database.EventEntity).\n Expected:\n");
        sb.append(expected);
        sb.append("\n Found:\n");
        sb.append(found);
        return new RoomOpenDelegate.ValidationResult(false, sb.toString());
    }

    @Override
    public void onCreate(SQLiteConnection connection) {
    }

    @Override
    public void onOpen(SQLiteConnection connection) {
        // Hands the connection to the database's invalidation tracker, which Room uses to notify
        // observers of table changes.
        this.database.initInvalidationTracker(connection);
    }
}
