package pellevan.saykit.core;

import com.google.gson.JsonObject;

import kotlin.reflect.KProperty;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;

/**
 * Builds the JSON body for a support page request from app, device, session and user identifiers,
 * all read from the service locator.
 */
public final class SupportPageJsonFactory implements SupportPageJsonFactoryContract, SupportPageJsonFactoryDependencies {
    public final SupportPageJsonFactoryDependencies delegate;

    public SupportPageJsonFactory(ServiceLocator serviceLocator) {
        this.delegate = serviceLocator;
    }

    /**
     * requestId and the identifier fields are always written. client_time, edid, extra and
     * firebaseUserId are added only when non-null, so absent values drop the key instead of
     * writing JSON null.
     */
    public final String create(String requestId, String extra) {
        Logger logger = this.delegate.getLogger();
        // The log line carries requestId and extra verbatim.
        String message = "[SupportPageJsonFactory][create] requestId=" + requestId + ", extra=" + extra;
        ((LoggerImpl) logger).log(message);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("app", ((AppConfigImpl) this.delegate.getConfig()).configValue);
        jsonObject.addProperty("device_id", ((WinsDeviceIdProviderImpl) this.delegate.getWinsDeviceIdProvider()).deviceId);
        jsonObject.addProperty("device_name", ((DeviceInfoImpl) this.delegate.getDeviceInfo()).deviceName);
        jsonObject.addProperty("device_os", ((DeviceInfoImpl) this.delegate.getDeviceInfo()).deviceOs);
        jsonObject.addProperty("idfa", ((IdfaProviderImpl) this.delegate.getIdfaProvider()).idfa);
        jsonObject.addProperty("lng", ((LocaleProviderImpl) this.delegate.getLocaleProvider()).current.language);
        jsonObject.addProperty("requestId", requestId);
        // saykit is sent as the integer version code, while version below is the app's version
        // name string.
        jsonObject.addProperty("saykit", Integer.valueOf(((SayKitInfoImpl) this.delegate.getSaykitInfo()).versionCode));
        ((PurchaseConfigImpl) this.delegate.getPurchaseConfig()).getClass();
        // The segment is read from the PurchaseConfigStore singleton's runtime, not from the
        // purchase config object.
        jsonObject.addProperty("segment", Integer.valueOf(PurchaseConfigStore.instance.getRuntime().getSegment()));
        jsonObject.addProperty("session", ((SessionProviderImpl) this.delegate.getSessionProvider()).getSession());
        jsonObject.addProperty("version", this.delegate.getAppInfo().getVersion().getName());
        String valueWithTimezone = this.delegate.getCurrentDateTime().getValueWithTimezone();
        if (valueWithTimezone != null) {
            jsonObject.addProperty("client_time", valueWithTimezone);
        }
        String experimentDeviceId = ((ExternalDeviceIdsImpl) this.delegate.getExternalDeviceIds()).experimentDeviceId;
        if (experimentDeviceId != null) {
            jsonObject.addProperty("edid", experimentDeviceId);
        }
        if (extra != null) {
            jsonObject.addProperty("extra", extra);
        }
        // The Firebase user id is read directly from the settings preference. It is logged through
        // logValue before the null check, so a missing id is logged too.
        FirebaseUserStateImpl firebaseUserState = (FirebaseUserStateImpl) this.delegate.getFirebaseUserState();
        StringPreference preference = ((SettingsStoreImpl) firebaseUserState.dependencies.getSettings()).firebaseUserId;
        KProperty property = SettingsStoreImpl.delegatedProperties[18];
        String firebaseUserId = preference.value;
        firebaseUserState.logValue("get", firebaseUserId);
        if (firebaseUserId != null) {
            jsonObject.addProperty("firebaseUserId", firebaseUserId);
        }
        return jsonObject.toString();
    }

    @Override
    public final Logger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public final PurchaseConfig getPurchaseConfig() {
        return this.delegate.getPurchaseConfig();
    }

    @Override
    public final AppInfo getAppInfo() {
        return this.delegate.getAppInfo();
    }

    @Override
    public final CurrentDateTime getCurrentDateTime() {
        return this.delegate.getCurrentDateTime();
    }

    @Override
    public final AppConfig getConfig() {
        return this.delegate.getConfig();
    }

    @Override
    public final WinsDeviceIdProvider getWinsDeviceIdProvider() {
        return this.delegate.getWinsDeviceIdProvider();
    }

    @Override
    public final IdfaProvider getIdfaProvider() {
        return this.delegate.getIdfaProvider();
    }

    @Override
    public final SayKitInfo getSaykitInfo() {
        return this.delegate.getSaykitInfo();
    }

    @Override
    public final ExternalDeviceIds getExternalDeviceIds() {
        return this.delegate.getExternalDeviceIds();
    }

    @Override
    public final FirebaseUserState getFirebaseUserState() {
        return this.delegate.getFirebaseUserState();
    }

    @Override
    public final DeviceInfo getDeviceInfo() {
        return this.delegate.getDeviceInfo();
    }

    @Override
    public final SessionProvider getSessionProvider() {
        return this.delegate.getSessionProvider();
    }

    @Override
    public final LocaleProvider getLocaleProvider() {
        return this.delegate.getLocaleProvider();
    }
}
