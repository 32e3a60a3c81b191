/*
 * Shows the consent dialog with localized texts and passes each choice the dialog's flow emits to
 * ConsentFlowCollector, which applies it to the AppLovin user-consent setting. showConsent logs
 * and records a show event first. It then suspends while the flow is collected, so it returns only
 * when that flow completes.
 */
package pellevan.saykit.ads

import com.applovin.sdk.AppLovinPrivacySettings
import kotlinx.coroutines.flow.FlowCollector
import pellevan.saykit.SayKitLocalization
import pellevan.saykit.internal.EventSenderImpl
import pellevan.saykit.internal.SdkLoggerImpl
import pellevan.saykit.internal.ServiceLocator

internal class UnityConsentController(
   val dependencies: ServiceLocator,
) {
   private val logger get() = dependencies.logger
   private val analytics get() = dependencies.eventSender
   private val consentDialog get() = dependencies.consentDialog

   /**
    * Private extensions give the locator's logger and event sender short names that are usable
    * only inside this class.
    */
   private fun SdkLoggerImpl.info(message: String) = log(message)
   private fun EventSenderImpl.event(name: String, msg: String?) = logEvent(name, extra1 = msg)

   suspend fun showConsent() {
      logger.info("[UnityConsentController][show]")

      analytics.event(
         name = "gdpr_show_consent",
         msg = "old"
      )

      // Each text falls back to its own key when the localization manager reports it as not found.
      consentDialog.show(
         title = text("gdpr_popup_title"),
         message = text("gdpr_popup_text_top"),
         usedata_button = text("gdpr_popup_button_accept"),
         nodata_button = text("gdpr_popup_button_ok"),
         footer = text("gdpr_popup_text_bottom")
      ).collect(ConsentFlowCollector(this))
   }

   /** The text of a localization key; the key itself where there is none. */
   fun text(key: String): String =
      when (val localization = dependencies.localizationManager.get(key, null, null, null, null, null)) {
         is SayKitLocalization.Translated -> localization.translation
         is SayKitLocalization.Default -> localization.translation
         is SayKitLocalization.NotFound -> key
      }
}

/**
 * Passes each choice the player makes in the consent dialog on to the ad mediation.
 */
internal class ConsentFlowCollector(private val controller: UnityConsentController) : FlowCollector<Boolean> {
   override suspend fun emit(value: Boolean) {
      controller.dependencies.logger.log("[UnityConsentController][onChoice] useData=$value")
      // Runs for every emitted choice, so a later choice overwrites the consent set by an earlier
      // one.
      AppLovinPrivacySettings.setHasUserConsent(value, controller.dependencies.application)
   }
}
