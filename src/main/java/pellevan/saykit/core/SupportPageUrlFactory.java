/*
 * Builds a support page URL for a token and takes its logger from the given AppComponent.
 */
package pellevan.saykit.core;

import okhttp3.HttpUrl;

public final class SupportPageUrlFactory implements SupportPageUrlCreator, LoggerProvider {
    public final LoggerProvider component;

    public SupportPageUrlFactory(AppComponent appComponent) {
        this.component = appComponent;
    }

    public final String createSupportPageUrl(String token) {
        ((SayKitLogger) getLogger()).debug("[SupportPageUrlFactory][create]");
        // The token is added as a query parameter, so HttpUrl percent-encodes it; the scheme, host
        // and path are fixed.
        return new HttpUrl.Builder().scheme("https").host("support.example").addPathSegment("gamesupport").addQueryParameter("token", token).build().toString();
    }

    @Override // pellevan.saykit.core.LoggerProvider
    public final Logger getLogger() {
        return this.component.getLogger();
    }
}
