/*
 * The remote config jobs that the facade launches on the logic scope.
 */
package pellevan.saykit

import pellevan.saykit.internal.RemoteConfigStore

/**
 * Fetches the config and then calls the remote-config-updated callback, whether or not a new
 * config came. The facade lets one such request through per 15 seconds.
 */
internal suspend fun remoteConfigJob() {
    RemoteConfigStore.updateConfig()
}

/**
 * Tells the server which version the game migrates from (null passes through); when the server
 * answers reloadConfig=1, the config is fetched again and the updated callback runs.
 */
internal suspend fun configMigrationJob(sourceVersion: String?) {
    RemoteConfigStore.migrateConfig(sourceVersion)
}
