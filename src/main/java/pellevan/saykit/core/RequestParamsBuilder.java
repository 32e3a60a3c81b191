/*
 * Builds the JSON parameter body sent with requests. buildJson reads the first-start flag once
 * from the state store, then fillPayload writes device, app, session and timing fields into a
 * fresh JsonObject and nests the caller's string map under "hash". Every getter forwards to the
 * delegate, and fillPayload casts what it returns to concrete Impl types, so the delegate must
 * supply those implementations or the casts throw ClassCastException. Optional string fields are
 * written only when non-null, so a missing value drops the key instead of sending JSON null.
 */
package pellevan.saykit.core;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.time.Duration;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;
import pellevan.shared.util.AnyKt;

public final class RequestParamsBuilder implements RequestParams, RequestParamsDependencies {
    public final RequestParamsDependencies delegate;

    @Override
    public InstallInfo getInstallInfo() {
        return delegate.getInstallInfo();
    }

    /**
     * Returns the filled payload as a compact JSON string; with an empty or all-null hash map no
     * "hash" key appears.
     */
    public final String buildJson(final Map hash) {
        final boolean firstStart = ((StateStoreImpl) delegate.getStateStore()).isFirstStart;
        Function1 fill = (Function1<JsonObject, Unit>) json -> fillPayload(this, firstStart, hash, json);
        JsonObject payload = new JsonObject();
        fill.invoke(payload);
        return payload.toString();
    }

    @Override
    public StateStore getStateStore() {
        return delegate.getStateStore();
    }

    @Override
    public AppInfo getAppInfo() {
        return delegate.getAppInfo();
    }

    @Override
    public CurrentDateTime getCurrentDateTime() {
        return delegate.getCurrentDateTime();
    }

    @Override
    public Identity getIdentity() {
        return delegate.getIdentity();
    }

    @Override
    public Advertising getAdvertising() {
        return delegate.getAdvertising();
    }

    @Override
    public SdkInfo getSdkInfo() {
        return delegate.getSdkInfo();
    }

    @Override
    public Display getDisplay() {
        return delegate.getDisplay();
    }

    @Override
    public Timer getTimer() {
        return delegate.getTimer();
    }

    @Override
    public Device getDevice() {
        return delegate.getDevice();
    }

    @Override
    public Session getSession() {
        return delegate.getSession();
    }

    @Override
    public LocaleInfo getLocale() {
        return delegate.getLocale();
    }

    @Override
    public SystemInfoProvider getSystem() {
        return delegate.getSystem();
    }

    public RequestParamsBuilder(AppComponent delegate) {
        this.delegate = delegate;
    }

    // Copies the entries with a non-null value into the given object.
    public static final Unit addHashEntries(final Map hash, final JsonObject json) {
        // Keys and values are cast to String, so a map holding any other type throws
        // ClassCastException; an empty map adds nothing.
        for (Map.Entry entry : (Set<Map.Entry>) hash.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (value == null) {
                continue;
            }
            json.addProperty(key, value);
        }
        return Unit.INSTANCE;
    }

    /**
     * Fills json in place from the builder's sources; firstStart is passed in by buildJson so the
     * flag is read only once per payload.
     */
    public static final Unit fillPayload(final RequestParamsBuilder builder, final boolean firstStart, final Map hash, final JsonObject json) {
        final String clientTime;
        if ((clientTime = builder.delegate.getCurrentDateTime().getValueWithTimezone()) != null) {
            json.addProperty("client_time", clientTime);
        }
        final String deviceId;
        if ((deviceId = ((IdentityImpl) builder.delegate.getIdentity()).deviceId) != null) {
            json.addProperty("device_id", deviceId);
        }
        final String deviceName;
        if ((deviceName = ((DeviceImpl) builder.delegate.getDevice()).deviceName) != null) {
            json.addProperty("device_name", deviceName);
        }
        final String deviceOs;
        if ((deviceOs = ((DeviceImpl) builder.delegate.getDevice()).deviceOs) != null) {
            json.addProperty("device_os", deviceOs);
        }
        final String edid;
        if ((edid = ((DisplayImpl) builder.delegate.getDisplay()).edid) != null) {
            json.addProperty("edid", edid);
        }
        // first_start and v are always present; graphics_memory is always written as 0.
        json.addProperty("first_start", firstStart);
        json.addProperty("graphics_memory", 0);
        final String idfa;
        if ((idfa = ((AdvertisingImpl) builder.delegate.getAdvertising()).idfa) != null) {
            json.addProperty("idfa", idfa);
        }
        final String userLngName;
        if ((userLngName = ((LocaleInfoImpl) builder.delegate.getLocale()).userLanguage.name) != null) {
            json.addProperty("lng", userLngName);
        }
        // Total RAM in bytes divided by 2^20 gives whole MiB, truncated and cast to int; e.g.
        // 4294967296 bytes gives 4096.
        json.addProperty("memory", (int) (((SystemInfoProviderImpl) builder.delegate.getSystem()).source.getSystemInfo().calculateRam().getTotal() / 1048576));
        final TimerImpl timer = (TimerImpl) builder.delegate.getTimer();
        final long playtime;
        // The timer is locked so that update() and the read of playtime happen together, giving
        // the play time as of this call.
        synchronized (timer) {
            timer.update();
            playtime = timer.playtime;
        }
        // playtime holds a kotlin Duration as a long and is sent in whole seconds, with any
        // fraction dropped.
        json.addProperty("ptime", Duration.getInWholeSeconds_impl(playtime));
        final String sdkVersion;
        if ((sdkVersion = AnyKt.getAsString(((SdkInfoImpl) builder.delegate.getSdkInfo()).version)) != null) {
            json.addProperty("saykit", sdkVersion);
        }
        final String sessionId;
        if ((sessionId = ((SessionImpl) builder.delegate.getSession()).getSessionId()) != null) {
            json.addProperty("session_id", sessionId);
        }
        json.addProperty("v", 1);
        final String value;
        if ((value = builder.delegate.getAppInfo().getVersion().getName()) != null) {
            json.addProperty("version", value);
        }
        // install_referrer is sent only on the first start, and only when a referrer is known.
        if (firstStart) {
            final String referrer;
            if ((referrer = ((InstallInfoImpl) builder.delegate.getInstallInfo()).referrer) != null) {
                json.addProperty("install_referrer", referrer);
            }
        }
        Function1 fillHash = (Function1<JsonObject, Unit>) entries -> addHashEntries(hash, entries);
        JsonObject hashJson = new JsonObject();
        fillHash.invoke(hashJson);
        // The nested object is added only if at least one entry was copied; e.g. a map of {"a":
        // null} yields no "hash" key.
        if (hashJson.size() != 0) {
            json.add("hash", hashJson);
        }

        return Unit.INSTANCE;
    }
}
