/*
 * Defines Room's open logic for the notification database. Its single notifications table is keyed
 * by a text id and holds content, recurrence, trigger and timing columns. createAllTables builds
 * the table and stores the identity hash, and onValidateSchema checks the live table against the
 * expected shape. dropAllTables removes the table, and onOpen connects the invalidation tracker.
 * Room invokes each callback, and the class keeps only the database reference.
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

import pellevan.saykit.feature.notification.db.NotificationDatabase_Impl;

public final class NotificationOpenDelegate extends RoomOpenDelegate {
    public final NotificationDatabase_Impl database;

    public NotificationOpenDelegate(NotificationDatabase_Impl notificationDatabase_Impl) {
        // Schema version 1. The first hash string is the same value createAllTables writes to
        // room_master_table, and Room compares the stored value against it on later opens.
        super(1, "50993e6d8e7bbbcdfe10c11b3039da2a", "a29c577f96c1b0f47e26c0b07e460cb8");
        this.database = notificationDatabase_Impl;
    }

    @Override
    public void createAllTables(SQLiteConnection connection) {
        // id is a TEXT primary key, so callers choose ids and the database does not generate them.
        // message, deeplink, icon, last_trigger_time and next_trigger_time may be null; every
        // other column is required.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `notifications` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `message` TEXT, `deeplink` TEXT, `icon` TEXT, `recurring` INTEGER NOT NULL, `trigger_type` TEXT NOT NULL, `trigger` TEXT NOT NULL, `added_at` INTEGER NOT NULL, `last_trigger_time` INTEGER, `next_trigger_time` INTEGER, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the row with this fixed id, so reopening or recreating the
        // database keeps one identity-hash row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50993e6d8e7bbbcdfe10c11b3039da2a')");
    }

    @Override
    public void dropAllTables(SQLiteConnection db) {
        // IF EXISTS lets the drop succeed even when the table is absent.
        SQLite.execSQL(db, "DROP TABLE IF EXISTS `notifications`");
    }

    @Override
    public void onPreMigrate(SQLiteConnection connection) {
        // Room's helper clears its FTS sync triggers before a migration. This schema declares no
        // FTS tables.
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public void onPostMigrate(SQLiteConnection connection) {
    }

    /**
     * Builds the expected table shape column by column and compares it with what the connection
     * reports. A match returns a valid result with no message.
     */
    @Override
    public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        Map<String, TableInfo.Column> columns = new LinkedHashMap<>();
        // id is marked not-null with primary-key position 1, matching PRIMARY KEY(`id`) and TEXT
        // NOT NULL in the CREATE statement.
        columns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        columns.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        // false mirrors the missing NOT NULL on message in the CREATE statement. A column whose
        // nullability differs from the live table fails validation.
        columns.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
        columns.put("deeplink", new TableInfo.Column("deeplink", "TEXT", false, 0, null, 1));
        columns.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, 1));
        columns.put("recurring", new TableInfo.Column("recurring", "INTEGER", true, 0, null, 1));
        columns.put("trigger_type", new TableInfo.Column("trigger_type", "TEXT", true, 0, null, 1));
        columns.put("trigger", new TableInfo.Column("trigger", "TEXT", true, 0, null, 1));
        columns.put("added_at", new TableInfo.Column("added_at", "INTEGER", true, 0, null, 1));
        columns.put("last_trigger_time", new TableInfo.Column("last_trigger_time", "INTEGER", false, 0, null, 1));
        columns.put("next_trigger_time", new TableInfo.Column("next_trigger_time", "INTEGER", false, 0, null, 1));
        // Both sets stay empty because the table declares no foreign keys and no indices.
        LinkedHashSet<TableInfo.ForeignKey> foreignKeys = new LinkedHashSet<>();
        LinkedHashSet<TableInfo.Index> indices = new LinkedHashSet<>();
        TableInfo _infoNotifications = new TableInfo("notifications", columns, foreignKeys, indices);
        TableInfo currentNotifications = TableInfo.Companion.read(connection, "notifications");
        if (_infoNotifications.equals(currentNotifications)) {
            return new RoomOpenDelegate.ValidationResult(true, null);
        }
        // The failure message names the table and its entity class, then prints the expected shape
        // and the found shape, which shows the differing column.
        StringBuilder sb = new StringBuilder();
        sb.append("notifications");
        sb.append("(pellevan.saykit.feature.notification.model.Notification).\n Expected:\n");
        sb.append(_infoNotifications);
        sb.append("\n Found:\n");
        sb.append(currentNotifications);
        return new RoomOpenDelegate.ValidationResult(false, sb.toString());
    }

    @Override
    public void onCreate(SQLiteConnection connection) {
    }

    @Override
    public void onOpen(SQLiteConnection connection) {
        // Hands the connection to the database's invalidation tracker so Room can notify observers
        // about changes to notifications.
        this.database.initInvalidationTracker(connection);
    }
}
