/*
 * Room open delegate for the old analytics database, which holds a single `requests` table of
 * queued event bodies. Room calls createAllTables on a new file, onOpen after every open and
 * onValidateSchema to compare the on-disk table with the expected shape. The schema identity is
 * stored in room_master_table so Room can tell whether an existing file matches this schema.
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

import pellevan.saykit.feature.analytics.database.old.OldAnalyticsDatabase_Impl;

public final class OldAnalyticsDatabaseOpenDelegate extends RoomOpenDelegate {
    public final OldAnalyticsDatabase_Impl database;

    public OldAnalyticsDatabaseOpenDelegate(OldAnalyticsDatabase_Impl database) {
        // Schema version 1. The first hash must equal the identity hash written in
        // createAllTables, or an existing file will not be recognized as matching.
        super(1, "784407d42aecf7b0526ed3ba2043d583", "f07fe48120bd763c20632f31a6fbb9fd");
        this.database = database;
    }

    @Override
    public void createAllTables(SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `requests` (`ordering` INTEGER, `body` BLOB, `batching` TEXT, `priority` INTEGER, PRIMARY KEY(`ordering`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '784407d42aecf7b0526ed3ba2043d583')");
    }

    @Override
    public void onCreate(SQLiteConnection connection) {
    }

    @Override
    public void onOpen(SQLiteConnection connection) {
        // Starts Room's invalidation tracking on this connection so that observers see later table
        // changes.
        this.database.initInvalidationTracker(connection);
    }

    @Override
    public void onPreMigrate(SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public void onPostMigrate(SQLiteConnection connection) {
    }

    @Override
    public void dropAllTables(SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `requests`");
    }

    @Override
    public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        Map<String, TableInfo.Column> map = new LinkedHashMap<>();
        // Expected columns: ordering is primary key position 1 and the others 0, and none is NOT
        // NULL. Any change here has to match the CREATE statement, or validation fails.
        map.put("ordering", new TableInfo.Column("ordering", "INTEGER", false, 1, null, 1));
        map.put("body", new TableInfo.Column("body", "BLOB", false, 0, null, 1));
        map.put("batching", new TableInfo.Column("batching", "TEXT", false, 0, null, 1));
        map.put("priority", new TableInfo.Column("priority", "INTEGER", false, 0, null, 1));
        TableInfo tableInfo = new TableInfo("requests", map, new LinkedHashSet<>(), new LinkedHashSet<>());
        TableInfo existingTableInfo = TableInfo.Companion.read(connection, "requests");
        // On a mismatch Room gets false and a message showing the expected and the found table
        // info side by side.
        if (!tableInfo.equals(existingTableInfo)) {
            return new RoomOpenDelegate.ValidationResult(false, "requests(pellevan.saykit.feature.analytics.database.old.OldEventEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + existingTableInfo);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
    }
}
