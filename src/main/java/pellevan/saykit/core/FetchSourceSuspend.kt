/*
 * Suspends while the shared source fetcher fetches the URL with the given timeout and cache
 * suffix, then returns the result read as a string.
 */
package pellevan.saykit.core

import okhttp3.HttpUrl

class FetchSourceSuspend(
    private val url: HttpUrl,
    private val timeoutMs: Long,
    private val cacheSuffix: String?,
) {
    suspend fun fetchSource(): String {
        val src = SayKitServices.sourceFetcher.fetch(url, timeoutMs, cacheSuffix)
        return readAsString(src)
    }
}
