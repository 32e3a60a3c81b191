package pellevan.saykit.core

import kotlinx.coroutines.flow.FlowCollector

class AdBannerNoFillClearer(val tracker: AdBannerNoFillTracker) : FlowCollector<Boolean> {

    /**
     * Any emitted Boolean clears the recorded no-fill time, whatever its value.
     */
    override suspend fun emit(value: Boolean) {
        val tracker = this.tracker
        tracker.dependencies.logger.log("[AdBannerNoFillTracker][clearTime]")
        tracker.noFillTime = null
    }
}
