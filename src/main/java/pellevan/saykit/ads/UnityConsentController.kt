package pellevan.saykit.ads

internal class UnityConsentController(
   delegate: AppComponent,
) : ConsentController,
   ConsentDependencies by delegate {

   /**
    * Suspends until the dialog flow completes; ConsentFlowCollector handles each emitted choice.
    */
   suspend fun showConsent() {
      logger.info("[UnityConsentController][show]")

      analytics.event(
         name = "gdpr_show_consent",
         msg = "old"
      )

      consentDialog.show(
         title = strings.get("gdpr_popup_title"),
         message = strings.get("gdpr_popup_text_top"),
         usedata_button = strings.get("gdpr_popup_button_accept"),
         nodata_button = strings.get("gdpr_popup_button_ok"),
         footer = strings.get("gdpr_popup_text_bottom")
      ).collect(ConsentFlowCollector(this))
   }
}
