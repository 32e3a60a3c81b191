/*
 * Supplies Room with the pieces for the notification database, all bound to the `notifications`
 * table: the open delegate, the change tracker, table clearing and one shared DAO. It asks for no
 * type converters and builds no automatic migrations.
 */
package pellevan.saykit.feature.notification.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import pellevan.saykit.core.NotificationDaoImpl
import pellevan.saykit.core.NotificationOpenDelegate

/**
 * The Room implementation of NotificationDatabase: the notifications table through
 * NotificationOpenDelegate and its queries through NotificationDaoImpl.
 */
class NotificationDatabase_Impl : NotificationDatabase() {
    /**
     * Lazy, so the DAO is created on the first notificationDao call and reused after that.
     */
    private val notificationDao: NotificationDao by lazy { NotificationDaoImpl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = NotificationOpenDelegate(this)

    /**
     * Observers hear only of changes to `notifications`; the empty maps declare no shadow tables
     * or views.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "notifications")

    /**
     * False means there are no foreign keys to handle while `notifications` is emptied.
     */
    override fun clearAllTables() = performClear(false, "notifications")

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(NotificationDao::class to emptyList())

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>
    ): List<Migration> = emptyList()

    override fun notificationDao(): NotificationDao = notificationDao

    /** For NotificationOpenDelegate, which is no subclass of RoomDatabase. */
    fun initInvalidationTracker(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)
}
