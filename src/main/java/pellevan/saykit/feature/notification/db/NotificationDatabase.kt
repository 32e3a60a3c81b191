package pellevan.saykit.feature.notification.db

import androidx.room.RoomDatabase

/**
 * The database of scheduled local notifications. Room builds NotificationDatabase_Impl.
 */
abstract class NotificationDatabase : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao
}
