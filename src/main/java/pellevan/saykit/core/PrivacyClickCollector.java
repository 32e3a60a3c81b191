/*
 * Reacts to each privacy-link click emitted by the consent controller's flow, whatever the emitted
 * value is. It logs the click, tracks the "gdpr_privacy_click" event and opens the URL stored
 * under the remote config key "gdpr_privacy_url".
 */
package pellevan.saykit.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;

import pellevan.saykit.ads.UnityConsentController;
import pellevan.saykit.internal.RemoteConfigStore;

public final class PrivacyClickCollector implements FlowCollector {
    public final UnityConsentController controller;

    public PrivacyClickCollector(UnityConsentController controller) {
        this.controller = controller;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        controller.getDependencies().getLogger().log("[UnityConsentController][onPrivacyClick]");
        controller.getDependencies().getEventSender().send("gdpr_privacy_click", false, null, null, null, 0, 0, 0, 0, null, null, null);
        String url = RemoteConfigStore.INSTANCE.getConfig().getRuntime().getGdpr_privacy_url();
        // open may suspend; in that case the suspension marker is passed up so the coroutine
        // resumes later, otherwise Unit is returned.
        Object result = controller.getDependencies().getChromeTabsOpener().openUrl(url, continuation);
        if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            result = Unit.INSTANCE;
        }
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
