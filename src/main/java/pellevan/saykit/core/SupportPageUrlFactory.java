/*
 * Builds a support page URL for a token and takes its logger from the service locator.
 */
package pellevan.saykit.core;

import okhttp3.HttpUrl;

import pellevan.saykit.internal.SdkLoggerImpl;
import pellevan.saykit.internal.ServiceLocator;

public final class SupportPageUrlFactory {
    public final ServiceLocator component;

    public SupportPageUrlFactory(ServiceLocator component) {
        this.component = component;
    }

    public final String createSupportPageUrl(String token) {
        getLogger().debug("[SupportPageUrlFactory][create]");
        // The token is added as a query parameter, so HttpUrl percent-encodes it; the scheme, host
        // and path are fixed.
        return new HttpUrl.Builder().scheme("https").host("support.example").addPathSegment("gamesupport").addQueryParameter("token", token).build().toString();
    }

    public final SdkLoggerImpl getLogger() {
        return this.component.getLogger();
    }
}
