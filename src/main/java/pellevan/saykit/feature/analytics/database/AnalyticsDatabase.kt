package pellevan.saykit.feature.analytics.database

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * The database of analytics events waiting to be sent. Room builds AnalyticsDatabase_Impl.
 */
abstract class AnalyticsDatabase : RoomDatabase() {
    abstract fun eventsDao(): EventsDao

    val eventDbQueries by lazy { EventDbQueries(this, "EVENTS", "created", "body") }

    fun transaction(body: () -> Unit) = runInTransaction(Runnable(body))

    /** Creates the EVENTS table as AnalyticsOpenDelegate does, when isTable says it is missing. */
    fun prepareDatabase(isTable: (String) -> Boolean, execSQL: (String) -> Unit) {
        if (!isTable("EVENTS")) {
            execSQL("CREATE TABLE IF NOT EXISTS `EVENTS` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `body` BLOB NOT NULL, `created` INTEGER NOT NULL)")
            execSQL("CREATE INDEX IF NOT EXISTS `index_created` ON `EVENTS` (`created`)")
        }
    }

    /** Whether the query, one that names a table, finds it. */
    fun isTable(query: SupportSQLiteQuery) = query(query).use { it.moveToFirst() }

    fun execSQL(sql: String, vararg bindArgs: Any) = openHelper.writableDatabase.execSQL(sql, bindArgs)
}
