package pellevan.saykit.feature.analytics.database

import androidx.room.RoomDatabase

/**
 * The database of analytics events waiting to be sent. Room builds AnalyticsDatabase_Impl.
 */
abstract class AnalyticsDatabase : RoomDatabase() {
    abstract fun eventsDao(): EventsDao
}
