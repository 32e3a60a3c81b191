/*
 * Every request of the SDK passes through this interceptor. While the system property
 * pellevan.saykit.server holds a base URL, such as http://127.0.0.1:8080, each request goes to that
 * server instead, the production host becoming the first path segment
 * (https://app.pellevan.io/config?v=1 becomes http://127.0.0.1:8080/app.pellevan.io/config?v=1).
 * Unset, the default, requests go out unchanged. Pages that the SDK shows in a web view or a
 * Custom Tab take the same way through redirect.
 */
package pellevan.saykit.internal

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor

class InterceptorHolder {
    val interceptor: Lazy<Interceptor> = lazy {
        Interceptor { chain ->
            val request = chain.request()
            chain.proceed(request.newBuilder().url(redirect(request.url)).build())
        }
    }

    /** The url at the server that the property names, or the url itself while it names none. */
    fun redirect(url: HttpUrl): HttpUrl {
        val server = System.getProperty(SERVER_PROPERTY)?.toHttpUrl() ?: return url
        return url.newBuilder()
            .scheme(server.scheme)
            .host(server.host)
            .port(server.port)
            .encodedPath("/" + url.host + url.encodedPath)
            .build()
    }

    companion object {
        const val SERVER_PROPERTY = "pellevan.saykit.server"
    }
}
