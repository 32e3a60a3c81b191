/*
 * Interface that supplies a shared OkHttp client to its users.
 */
package pellevan.saykit.core;

import okhttp3.OkHttpClient;

public interface HttpClientProvider {
    OkHttpClient getHttpClient();
}
