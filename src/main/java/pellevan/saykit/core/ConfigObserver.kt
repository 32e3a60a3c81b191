/*
 * Feeds each non-null config the provider emits into a ConfigCollector for the owner.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.filterNotNull

internal class ConfigObserver(
    private val owner: ConfigOwner
) {
    /**
     * Returns only when the config flow completes, so callers should expect it to suspend for as
     * long as the flow runs.
     */
    suspend fun observe() {
        owner.dependencies.configProvider.config
            .filterNotNull()
            .collect(ConfigCollector(owner))
    }
}
