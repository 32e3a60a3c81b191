package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitConfig

class SdkStarter(
    dependencies: AppComponent,
    ): StarterSource, StarterDependencies by dependencies {

    val started: MutableStateFlow<Boolean> = MutableStateFlow(false)

    suspend fun start() {
        // Components must be ready before started turns true, so observers of started never see it
        // set early.
        componentHolder.ensureReady()

        started.value = true

        val banner = bannerStarter as BannerStarterImpl
        val config: SayKitConfig = banner.dependencies.configHolder().config
        if (!config.disableBanner) {
            banner.dependencies.bannerEventSource().events
                .onEach { banner.onBannerEvent(it) }
                .launchIn(banner.dependencies.scope())
            // Skip the current value and react only to later changes.
            banner.dependencies.bannerSettingsSource().settings
                .drop(1)
                .onEach { banner.onSettingsChanged(it) }
                .launchIn(banner.dependencies.scope())
            // The event and settings listeners are attached even when runtime config disables
            // banners; only the initial load is skipped.
            if (!isTrue(banner.dependencies.runtimeSource().config.ads_settings.banner_disabled)) {
                banner.dependencies.scope().launch {
                    banner.load(config)
                }
            }
        }

        val tracker = trackerProvider as TrackerImpl
        // The start time is taken before any state or status is handled.
        tracker.startTime = tracker.dependencies.currentDuration.value
        tracker.dependencies.stateSource().state
            .onEach { tracker.handleState(false, true) }
            .launchIn(tracker.dependencies.scope())
        // Handles the state present at start once with (true, false); later emissions use (false,
        // true).
        tracker.handleState(true, false)
        tracker.dependencies.statusSource().status
            .onEach { tracker.handleStatus(false, true) }
            .launchIn(tracker.dependencies.scope())
        tracker.handleStatus(true, false)

        componentProvider.updates
            .onEach { componentProvider.onUpdate(it) }
            .launchIn(scope)
    }
}
