/*
 * Keeps the experiment device id in memory and in storage, starting from the stored value.
 */
package pellevan.saykit.ads

import pellevan.saykit.internal.ServiceLocator

class ExperimentDeviceId(
    val dependencies: ServiceLocator,
) {

    var deviceId: String? = dependencies.storage.experimentDeviceId
        private set

    fun update(value: String) {
        dependencies.logger.log("[ExperimentDeviceId][update] value=$value")
        val previous = deviceId
        // Passing the current value again does nothing. On a change, the old value is tracked, and
        // it is null on the first set.
        if (value != previous) {
            deviceId = value
            dependencies.storage.experimentDeviceId = value
            dependencies.eventSender.logEvent("sk_edid_update", extra1 = value, extra2 = previous)
        }
    }
}
