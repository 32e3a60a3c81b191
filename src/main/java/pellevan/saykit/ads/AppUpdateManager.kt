/*
 * Shows the app-update popup with localized texts and reports to analytics what the user does with
 * it. checkForUpdate starts show in the shared logic coroutine scope. show tracks the show event,
 * opens the popup and then collects its results, tracking accept or cancel, while errors are
 * neither logged nor tracked.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.launch
import pellevan.saykit.SayKitLocalization
import pellevan.saykit.ads.AppUpdatePopup.Result
import pellevan.saykit.internal.LocalizationManagerImpl
import pellevan.saykit.internal.ServiceLocator

internal class AppUpdateManager(val dependencies: ServiceLocator) {
    /**
     * Shows the popup without holding up the caller; the remote config's showAppUpdatePopup has
     * already decided that it is shown.
     */
    fun checkForUpdate() {
        // The launched coroutine runs show, so checkForUpdate returns at once while show stays
        // suspended in collect.
        dependencies.coroutineScopeLogic.launch { show() }
    }

    suspend fun show() {
        logger.log(message = "[AppUpdateManager][show]")
        analytics.track("sk_app_update_popup_show")
        // Each text is looked up by key. A missing translation shows the raw key rather than an
        // empty string.
        val resultFlow = popupDialog.showPopup(
            header = LocalizationHelper.get(localizer, "sk_app_update_title"),
            message = LocalizationHelper.get(localizer, "sk_app_update_text"),
            proceedButton = LocalizationHelper.get(localizer, "sk_app_update_btn")
        )
        // collect suspends show until the flow completes, so every result the popup emits, not
        // only the first, is logged and tracked.
        resultFlow.collect { result ->
            when (result) {
                is Result.Success -> {
                    logger.log(message = "[AppUpdateManager][show] onProceed")
                    analytics.track("sk_app_update_popup_accept")
                }

                is Result.Error -> {}

                Result.Cancelled -> {
                    logger.log(message = "[AppUpdateManager][show] onCancel")
                    analytics.track("sk_app_update_popup_cancel")
                }
            }
        }
    }

    /**
     * These wrappers only forward to dependencies. popupDialog and localizer below are getters, so
     * they re-read dependencies on every access.
     */
    private val logger = object {
        fun log(message: String) = dependencies.logger.log(message)
    }
    private val analytics = object {
        fun track(eventName: String) = dependencies.eventSender.logEvent(eventName)
    }
    private val popupDialog get() = dependencies.appUpdatePopup
    private val localizer get() = dependencies.localizationManager

    /** The text of a localization key; the key itself where there is none. */
    private object LocalizationHelper {
        fun get(localizer: LocalizationManagerImpl, key: String): String =
            when (val localization = localizer.get(key, null, null, null, null, null)) {
                is SayKitLocalization.Translated -> localization.translation
                is SayKitLocalization.Default -> localization.translation
                is SayKitLocalization.NotFound -> key
            }
    }
}
