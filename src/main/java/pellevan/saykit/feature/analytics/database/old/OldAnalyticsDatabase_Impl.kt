/*
 * Wires Room's hooks for the older events database to its single `requests` table, which is the
 * one table its tracker watches and its clear empties. It declares no type converters or automatic
 * migrations.
 */
package pellevan.saykit.feature.analytics.database.old

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import pellevan.saykit.core.OldAnalyticsDatabaseOpenDelegate
import pellevan.saykit.core.OldEventsDaoImpl

/**
 * The Room implementation of OldAnalyticsDatabase: the `requests` table through
 * OldAnalyticsDatabaseOpenDelegate and its query through OldEventsDaoImpl.
 */
class OldAnalyticsDatabase_Impl : OldAnalyticsDatabase() {
    /**
     * Created lazily on first access, and later eventsDao calls share the same instance.
     */
    private val eventsDao: OldEventsDao by lazy { OldEventsDaoImpl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate = OldAnalyticsDatabaseOpenDelegate(this)

    /**
     * Only `requests` is tracked, with no shadow tables or views.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "requests")

    /**
     * Deletes every row of `requests`; the false flag says there are no foreign keys to handle.
     */
    override fun clearAllTables() = performClear(false, "requests")

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(OldEventsDao::class to emptyList())

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    /**
     * Returns no migrations, so Room gets none from here for this database.
     */
    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>
    ): List<Migration> = emptyList()

    override fun eventsDao(): OldEventsDao = eventsDao

    /** For OldAnalyticsDatabaseOpenDelegate, which is no subclass of RoomDatabase. */
    fun initInvalidationTracker(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)
}
