package pellevan.saykit.ads

internal class AppUpdateManager(services: AppComponent) : AppUpdateApi, AppUpdateServices by services {
    /**
     * Suspends until the popup's result flow completes, and tracks each result it emits.
     */
    suspend fun show() {
        logger.log(message = "[AppUpdateManager][show]")
        analytics.track("sk_app_update_popup_show")
        val resultFlow = popupDialog.showPopup(
            header = LocalizationHelper.get(localizer, "sk_app_update_title"),
            message = LocalizationHelper.get(localizer, "sk_app_update_text"),
            proceedButton = LocalizationHelper.get(localizer, "sk_app_update_btn")
        )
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
}
