/*
 * Supplies the shared Gson instance by forwarding to the SayKitComponent each time it is
 * requested, with no caching.
 */
package pellevan.saykit.core;

import com.google.gson.Gson;

public final class DelegatingJsonProvider implements JsonProvider, GsonProvider {
    public final GsonProvider delegate;

    public DelegatingJsonProvider(SayKitComponent delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Gson getGson() {
        return this.delegate.getGson();
    }
}
