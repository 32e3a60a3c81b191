package pellevan.saykit.internal

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSource
import pellevan.saykit.util.NetworkError

/**
 * The HTTP client that the SDK's services share.
 */
class NetworkClient(val dependencies: ServiceLocator) {
    val okhttp: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(dependencies.interceptorHolder.interceptor.value)
        .build()

    /**
     * Posts json, or gets url when json is null, within timeout, and returns the body of a 2xx
     * answer for the caller to read and close. A failed call or any other status throws
     * NetworkError.
     */
    fun request(timeout: Duration, json: String?, url: HttpUrl): BufferedSource {
        return execute(timeout, json, url).body!!.source()
    }

    /**
     * Posts json like request, and returns the answer with its header names in lower case and its
     * body read in full.
     */
    fun post(timeout: Duration, json: String, url: HttpUrl): NetworkResponse {
        val response = execute(timeout, json, url)
        val body = Buffer()
        response.body!!.source().use { body.writeAll(it) }
        return NetworkResponse(response.headers.map { (name, value) -> name.lowercase() to value }, body)
    }

    /**
     * Posts json like request, and returns the answer's body as text.
     */
    fun postJson(timeout: Duration, json: String, url: HttpUrl): String? {
        return request(timeout, json, url).use { it.readUtf8() }
    }

    private fun execute(timeout: Duration, json: String?, url: HttpUrl): Response {
        val builder = Request.Builder().url(url)
        if (json != null) {
            builder.post(json.toRequestBody("application/json".toMediaType()))
        }
        val call = okhttp.newCall(builder.build())
        call.timeout().timeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        val response = try {
            call.execute()
        } catch (e: IOException) {
            throw NetworkError("$url", e)
        }
        if (!response.isSuccessful) {
            response.close()
            throw NetworkError("$url answered ${response.code}")
        }
        return response
    }
}
