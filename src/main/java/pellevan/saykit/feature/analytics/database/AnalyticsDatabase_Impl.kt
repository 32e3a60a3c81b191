/*
 * Wires Room's hooks for the analytics events database to the single EVENTS table: its tracker and
 * its clear both name only that table, and it declares no type converters or automatic migrations.
 */
package pellevan.saykit.feature.analytics.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import pellevan.saykit.core.AnalyticsEventsDao
import pellevan.saykit.core.AnalyticsOpenDelegate

/**
 * The Room implementation of AnalyticsDatabase: the EVENTS table through AnalyticsOpenDelegate
 * and its queries through AnalyticsEventsDao.
 */
class AnalyticsDatabase_Impl : AnalyticsDatabase() {
    /**
     * Built on first use, and then the same instance is returned by every eventsDao call.
     */
    private val eventsDao: EventsDao by lazy { AnalyticsEventsDao(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = AnalyticsOpenDelegate(this)

    /**
     * The empty shadow-table and view maps mean only direct changes to EVENTS notify observers.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "EVENTS")

    /**
     * False tells Room the table has no foreign keys to handle while its rows are deleted.
     */
    override fun clearAllTables() = performClear(false, "EVENTS")

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(EventsDao::class to emptyList())

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>
    ): List<Migration> = emptyList()

    override fun eventsDao(): EventsDao = eventsDao

    /** For AnalyticsOpenDelegate, which is no subclass of RoomDatabase. */
    fun initInvalidationTracker(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)
}
