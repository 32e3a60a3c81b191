/*
 * Forwards only ad events named rew_load to the downstream collector and drops every other event
 * without any signal.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

class RewardedLoadFilter(private val downstream: FlowCollector<*>) : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) {
        if (value.name == "rew_load") {
            (downstream as FlowCollector<AdEvent>).emit(value)
        }
    }
}
