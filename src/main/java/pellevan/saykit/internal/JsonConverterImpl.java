/*
 * Supplies the shared Gson instance by forwarding to the service locator each time it is
 * requested, with no caching.
 */
package pellevan.saykit.internal;

import com.google.gson.Gson;

public final class JsonConverterImpl {
    public final ServiceLocator dependencies;

    public JsonConverterImpl(ServiceLocator dependencies) {
        this.dependencies = dependencies;
    }

    public final Gson getGson() {
        return this.dependencies.getGson();
    }
}
