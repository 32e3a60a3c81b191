package pellevan.saykit.ads

import com.applovin.sdk.AppLovinPrivacySettings
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitLocalization
import pellevan.saykit.core.PrivacyClickCollector
import pellevan.saykit.internal.ServiceLocator

internal class UnityConsentController(
   val dependencies: ServiceLocator,
) {
   /**
    * Suspends until the dialog flow completes; ConsentFlowCollector handles each emitted choice.
    */
   suspend fun showConsent() = coroutineScope {
      dependencies.logger.log("[UnityConsentController][show]")

      dependencies.eventSender.logEvent(
         "gdpr_show_consent",
         extra1 = "old"
      )

      val privacyClicks = launch { dependencies.consentDialog.privacyClicks.collect(PrivacyClickCollector(this@UnityConsentController)) }
      dependencies.consentDialog.show(
         title = text("gdpr_popup_title"),
         message = text("gdpr_popup_text_top"),
         usedata_button = text("gdpr_popup_button_accept"),
         nodata_button = text("gdpr_popup_button_ok"),
         footer = text("gdpr_popup_text_bottom")
      ).collect(ConsentFlowCollector(this@UnityConsentController))
      privacyClicks.cancel()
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
      AppLovinPrivacySettings.setHasUserConsent(value, controller.dependencies.application)
   }
}
