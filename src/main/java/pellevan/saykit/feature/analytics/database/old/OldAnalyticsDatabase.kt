package pellevan.saykit.feature.analytics.database.old

import androidx.room.RoomDatabase
import pellevan.saykit.feature.analytics.database.EventDbQueries

/**
 * The older database of analytics events, which the start moves into AnalyticsDatabase once.
 * Room builds OldAnalyticsDatabase_Impl.
 */
abstract class OldAnalyticsDatabase : RoomDatabase() {
    abstract fun eventsDao(): OldEventsDao

    val eventDbQueries by lazy { EventDbQueries(this, "requests", "ordering", "body") }

    companion object {
        /** Its file is databaseName.db. */
        const val databaseName = "saykit_events"
    }
}
