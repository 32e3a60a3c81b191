package pellevan.saykit.feature.analytics.database

import androidx.room.RoomDatabase

/**
 * The queries that move events from one database's table to another's: count, a page by offset
 * in timestamp order, insert and delete all. Each event is its timestamp and its stored value.
 */
class EventDbQueries(
    private val database: RoomDatabase,
    private val table: String,
    private val timestampColumn: String,
    private val valueColumn: String,
) {
    class Event(val timestamp: Long, val value: ByteArray)

    /** A query that runs when its rows are asked for. */
    class Query<T>(private val rows: () -> List<T>) {
        fun executeAsList() = rows()

        fun executeAsOne() = rows().single()
    }

    fun selectAllCount() = Query {
        database.query("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); listOf(it.getLong(0)) }
    }

    fun selectWithOffset(limit: Long, offset: Long) = Query {
        database.query(
            "SELECT $timestampColumn, $valueColumn FROM $table ORDER BY $timestampColumn LIMIT ? OFFSET ?",
            arrayOf(limit, offset)
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) Event(cursor.getLong(0), cursor.getBlob(1)) else null }.toList()
        }
    }

    fun insert(timestamp: Long, value: ByteArray) = database.openHelper.writableDatabase.execSQL(
        "INSERT INTO $table ($timestampColumn, $valueColumn) VALUES (?, ?)",
        arrayOf(timestamp, value)
    )

    fun deleteAll() = database.openHelper.writableDatabase.execSQL("DELETE FROM $table")
}
