/*
 * Supplies the shared Gson instance by forwarding to the service locator each time it is
 * requested, with no caching.
 */
package pellevan.saykit.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import pellevan.shared.platform.SystemInfo;

public final class JsonConverterImpl {
    public final ServiceLocator dependencies;

    public JsonConverterImpl(ServiceLocator dependencies) {
        this.dependencies = dependencies;
    }

    public final Gson getGson() {
        return this.dependencies.getGson();
    }

    /**
     * The device, its memory and its screen as one JSON object.
     */
    public final String serializeSystemInfoToString() {
        SystemInfo systemInfo = this.dependencies.getSystemInfo();
        JsonObject json = new JsonObject();
        json.add("device", getGson().toJsonTree(systemInfo.getDevice()));
        json.add("ram", getGson().toJsonTree(systemInfo.calculateRam()));
        json.add("screen", getGson().toJsonTree(systemInfo.calculateScreen()));
        return getGson().toJson(json);
    }
}
