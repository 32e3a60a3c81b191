/*
 * Builds the JSON string sent with a support page request, describing the app, device, SDK,
 * session and user ids. create logs its inputs, fills a Gson JsonObject from the service locator's
 * providers and the remote config, and returns the object as compact JSON text. Required fields
 * are added on every call. Client time, experiment device id, extra and Firebase user id are added
 * only when non-null, so a missing value leaves its key out entirely.
 */
package pellevan.saykit.core;

import com.google.gson.JsonObject;

import pellevan.saykit.internal.RemoteConfigStore;
import pellevan.saykit.internal.ServiceLocator;

public final class SupportPageJsonFactory {
    /**
     * Source of nearly every value in the JSON, so each field depends on its providers.
     */
    public final ServiceLocator delegate;

    public SupportPageJsonFactory(ServiceLocator serviceLocator) {
        this.delegate = serviceLocator;
    }

    /**
     * Each call reads current values, so two calls can differ in client_time, session or segment.
     */
    public final String create(String requestId, String extra) {
        this.delegate.getLogger().log("[SupportPageJsonFactory][create] requestId=" + requestId + ", extra=" + extra);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("app", this.delegate.getAppKey().getValue());
        jsonObject.addProperty("device_id", this.delegate.getDeviceId().value);
        jsonObject.addProperty("device_name", this.delegate.getDeviceInfo().model);
        jsonObject.addProperty("device_os", this.delegate.getDeviceInfo().os);
        jsonObject.addProperty("idfa", this.delegate.getAdvertisingId().getValue());
        jsonObject.addProperty("lng", this.delegate.getSystemLanguageProvider().current().getCode());
        jsonObject.addProperty("requestId", requestId);
        jsonObject.addProperty("saykit", Integer.valueOf(this.delegate.getSdkInfo().code));
        // The segment is read from the current remote config's runtime.
        jsonObject.addProperty("segment", Integer.valueOf(RemoteConfigStore.INSTANCE.getConfig().getRuntime().getSegment()));
        jsonObject.addProperty("session", this.delegate.getSessionId().get());
        jsonObject.addProperty("version", this.delegate.getAppInfo().getVersion().getName());
        String valueWithTimezone = this.delegate.getCurrentDateTime().getValueWithTimezone();
        if (valueWithTimezone != null) {
            jsonObject.addProperty("client_time", valueWithTimezone);
        }
        String experimentDeviceId = this.delegate.getExperimentDeviceId().getDeviceId();
        if (experimentDeviceId != null) {
            jsonObject.addProperty("edid", experimentDeviceId);
        }
        if (extra != null) {
            // A null extra is left out instead of being sent as a JSON null.
            jsonObject.addProperty("extra", extra);
        }
        // The Firebase user id is read directly from storage. It is logged through
        // logFirebaseUid before the null check, so a missing id is logged too.
        FirebaseUidLogger firebaseUserState = this.delegate.getFirebaseUserState();
        String firebaseUserId = firebaseUserState.dependencies.getStorage().getFirebaseUserId();
        firebaseUserState.logFirebaseUid("get", firebaseUserId);
        if (firebaseUserId != null) {
            jsonObject.addProperty("firebaseUserId", firebaseUserId);
        }
        return jsonObject.toString();
    }
}
