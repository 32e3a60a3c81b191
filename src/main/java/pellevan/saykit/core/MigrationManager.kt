/*
 * Moves SayKit's legacy files from the app's cache directories into the storage directory,
 * tracking progress with a stored storage version. migrateIfNeeded runs the 0-to-1 step when the
 * version is 0 and then sets a state flow that waitMigration suspends on, so waiters resume only
 * after migrateIfNeeded finishes. Each of three files is copied from whichever cache copy is
 * newer. Legacy files are deleted and the version is written only when all three copies succeed.
 * Outcomes are reported to analytics on the shared coroutine scope.
 */
package pellevan.saykit.core

import androidx.core.content.edit
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okio.buffer
import okio.sink
import okio.source

internal class MigrationManager (
    parent: ServiceLocator,
) : MigrationController, MigrationDependencies by parent {
    /**
     * Read once at construction; 0 means no migration has completed yet.
     */
    private var storageVersion: Int = storagePref.getInt(STORAGE_VERSION_KEY, 0)
    /**
     * Becomes true when migrateIfNeeded returns, whether or not the copies succeeded, and is never
     * set back to false.
     */
    private val migrationState = MutableStateFlow(false)

    companion object {
        private const val STORAGE_VERSION_KEY = "storage_version"

        // Matches on the name prefix alone and ignores dir, so saykit.json and
        // saykit_conversion_log.txt match but storage.json does not.
        fun isSaykitFile(dir: File, name: String): Boolean {
            return name.startsWith("saykit")
        }
    }

    /**
     * Returns at once if migration already ran; otherwise suspends until migrateIfNeeded sets the
     * flag.
     */
    suspend fun waitMigration() {
        logger.i("[MigrationManager][waitMigration]")
        migrationState.first { it }
    }

    private fun logEvent(
        level: String,
        message: String,
        exception: String?,
    ) {
        // Launched on the shared scope so the migration does not wait for analytics.
        scope.launch {
            analytics.e(level, message, exception)
        }
    }

    /**
     * Synchronized so two callers cannot copy and delete at the same time; a caller arriving after
     * a success sees version 1 and only sets the flag.
     */
    @Synchronized
    fun migrateIfNeeded() {
        logger.i("[MigrationManager][migrateIfNeeded]")
        if (storageVersion == 0) {
            migrateFrom0To1()
        }

        migrationState.value = true
    }

    private fun migrateFrom0To1() {
        logger.i("[MigrationManager][migrateFrom0To1]")
        val storageDir = storageDirs.storageDir
        val oldCacheDir = cacheDirs.cacheDir
        val oldExtCacheDir = cacheDirs.extCacheDir

        val storage =
            migrateFile(storageDir, oldCacheDir, oldExtCacheDir, "storage.json", "saykit.json")

        val conversion = migrateFile(
            storageDir,
            oldCacheDir,
            oldExtCacheDir,
            "conversions.json",
            "saykit_conversion_log.txt"
        )

        val impression = migrateFile(
            storageDir,
            oldCacheDir,
            oldExtCacheDir,
            "impressions.json",
            "saykit_impression_log.txt"
        )

        // After a failed copy the legacy files and the version stay, so a later start tries again.
        if (storage && conversion && impression) {
            logEvent("sk_info", "[MigrationManager][migrateFrom0To1] Success", null)
        } else {
            logEvent("sk_info", "[MigrationManager][migrateFrom0To1] Error", null)
            return
        }

        // Legacy files are removed once every copy has succeeded.
        deleteSaykitFiles(oldCacheDir)
        oldExtCacheDir?.run {
            deleteSaykitFiles(oldExtCacheDir)
        }

        // Field and preference are both updated, so this instance and later starts skip the
        // migration.
        storageVersion = 1
        storagePref.edit { putInt(STORAGE_VERSION_KEY, 1) }
    }

    // Copies the newer of the legacy cache files into the storage directory under its new name.
    private fun migrateFile(
        targetDir: File,
        cacheDir: File,
        extCacheDir: File?,
        targetName: String,
        legacyName: String,
    ): Boolean {
        val destinationFile = File(targetDir, targetName)
        // Missing legacy files become null, so only existing ones are candidates.
        val cacheFile = File(cacheDir, legacyName).takeIf { it.exists() }
        val extCacheFile = extCacheDir?.let { File(it, legacyName).takeIf { it.exists() } }

        // When both copies exist the newer one wins, e.g. cache modified at 2000 and external at
        // 1500 copies the cache file. Equal timestamps count as failure, which keeps the legacy
        // files for a later attempt.
        if (cacheFile != null && extCacheFile != null) {
            val cacheLastModify = cacheFile.lastModified()
            val extLastModify = extCacheFile.lastModified()
            if (cacheLastModify > extLastModify) {
                return copyFile(cacheFile, destinationFile)
            } else if (extLastModify > cacheLastModify) {
                return copyFile(extCacheFile, destinationFile)
            } else {
                val message = "[MigrationManager] Files have the same timestamp"
                logger.w(message)
                logEvent("sk_warning", message, null)
                return false
            }
        } else if (cacheFile != null) {
            return copyFile(cacheFile, destinationFile)
        } else if (extCacheFile != null) {
            return copyFile(extCacheFile, destinationFile)
        } else {
            // Nothing to migrate counts as success, so a fresh install still reaches version 1.
            return true
        }
    }

    private fun copyFile(source: File, destination: File): Boolean {
        return try {
            source.source().use { src ->
                destination.parentFile?.mkdirs()
                destination.createNewFile()
                destination.sink().buffer().use { dest ->
                    dest.writeAll(src)
                }
            }
            true
        } catch (e: Throwable) {
            val message =
                "[MigrationManager] Failed to copy the file (${source.path} --> ${destination.path})"
            logger.e(message, e)
            logEvent("sk_exception", message, e.message)
            crashlytics.recordException(e)
            false
        }
    }

    private fun deleteSaykitFiles(dir: File) {
        // listFiles returns null when dir cannot be listed, and then nothing is deleted. Results
        // of delete are ignored.
        dir.listFiles {
                dir,
                name,
            ->
            isSaykitFile(dir, name)
        }?.forEach {
            it.delete()
        }
    }
}
