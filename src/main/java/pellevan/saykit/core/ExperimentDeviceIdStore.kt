/*
 * Keeps the experiment device id in memory, loaded from preferences at construction. Each changed
 * update is saved to preferences and tracked as sk_edid_update with the new and old values.
 */
package pellevan.saykit.core

class ExperimentDeviceIdStore(
    component: SayKitComponent,
) : ExperimentDeviceId, CoreDependencies by component {
    var experimentDeviceId = (component.preferences.value as PreferencesImpl).experimentDeviceIdPreference.value

    fun updateDeviceId(value: String) {
        getLogger().debug("[ExperimentDeviceId][update] value=$value")
        val oldValue = experimentDeviceId
        // An equal value skips both the save and the event.
        if (value != oldValue) {
            experimentDeviceId = value
            (getPreferences() as PreferencesImpl).experimentDeviceIdPreference.set(value)
            AnalyticsTracker.track(getAnalytics(), "sk_edid_update", null, null, null, 0, 0, 0, value, oldValue, 2558)
        }
    }
}
