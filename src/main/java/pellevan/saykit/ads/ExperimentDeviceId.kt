/*
 * Keeps the experiment device id in memory and in storage, starting from the stored value.
 */
package pellevan.saykit.ads

internal class ExperimentDeviceId(
    deps: Dependencies,
) : DeviceIdProvider,
    DeviceIdContext by deps {

    var deviceId: String? = storage.experimentDeviceId
        private set

    fun update(value: String) {
        logger.that("[ExperimentDeviceId][update] value=$value")
        val previous = deviceId
        // Passing the current value again does nothing. On a change, the old value is tracked, and
        // it is null on the first set.
        if (value != previous) {
            deviceId = value
            storage.experimentDeviceId = value
            analytics.trackEvent("sk_edid_update", newValue = value, oldValue = previous)
        }
    }
}
