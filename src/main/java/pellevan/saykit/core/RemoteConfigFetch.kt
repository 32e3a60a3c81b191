/*
 * Loads remote config, passing the loader config's hotConfigForceSampling value as the argument.
 */
package pellevan.saykit.core

internal class RemoteConfigFetch(private val loader: RemoteConfigLoader) {
    suspend fun run(): Any? {
        return loader.load(loader.config.hotConfigForceSampling)
    }
}
