/*
 * Gathers what network code needs: keys, an OkHttp client, logger, settings and the network
 * service.
 */
package pellevan.saykit.core;

import okhttp3.OkHttpClient;

public interface NetworkDeps {
    Keys getKeys();

    OkHttpClient getHttpClient();

    Logger getLogger();

    Settings getSettings();

    NetworkService getNetwork();
}
