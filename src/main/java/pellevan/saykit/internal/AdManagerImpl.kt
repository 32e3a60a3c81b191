package pellevan.saykit.internal

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitConfig

class AdManagerImpl(
    val dependencies: ServiceLocator,
    ) {
    private val mediation get() = dependencies.mediation

    val started: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * False until start has made mediation ready; the caller's tag is logged when it is asked too
     * early.
     */
    fun isReady(tag: String): Boolean {
        if (!started.value) {
            dependencies.logger.log("[AdManager][$tag] not ready")
        }
        return started.value
    }

    suspend fun start() {
        // Components must be ready before started turns true, so observers of started never see it
        // set early.
        mediation.ensureReady()

        started.value = true

        val banner = dependencies.bannerAdManager
        val config: SayKitConfig = banner.dependencies.localConfig.config
        if (!config.disableBanner) {
            // The banner's impression listener is attached by load; when runtime config disables
            // banners, the initial load is skipped.
            if (!isFlagEnabled(banner.dependencies.remoteConfigManager.config.ads_settings.banner_disabled)) {
                banner.dependencies.coroutineScopeLogic.launch {
                    banner.load(config)
                }
            }
        }

        val fullscreen = dependencies.fullscreenAdManager
        // The start time is taken before any state or status is handled.
        fullscreen.startTime = fullscreen.dependencies.currentDuration.value
        fullscreen.dependencies.mediation.interstitialLoadFailed
            .onEach { fullscreen.handleInterstitialState(false, true) }
            .launchIn(fullscreen.dependencies.coroutineScopeLogic)
        // Handles the state present at start once with (true, false); later emissions use (false,
        // true).
        fullscreen.handleInterstitialState(true, false)
        fullscreen.dependencies.mediation.rewardedLoadFailed
            .onEach { fullscreen.handleRewardedState(false, true) }
            .launchIn(fullscreen.dependencies.coroutineScopeLogic)
        fullscreen.handleRewardedState(true, false)
    }
}
