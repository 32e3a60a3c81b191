/*
 * Reads the install referrer once: it opens an InstallReferrerClient, suspends until the
 * connection callback delivers a response code, and maps that code to a ReferrerResult. On OK the
 * details are read while the connection is still open and wrapped as ReferrerInfo, with a blank
 * referrer string turned into null, and any exception from that read becomes ReferrerError. The
 * connection is closed before the mapped result is returned.
 */
package pellevan.saykit.ads

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import pellevan.saykit.internal.ServiceLocator
import pellevan.shared.util.trimOrNullIfBlank

internal class InstallReferrerFetcher(
    val dependencies: ServiceLocator,
) {
    /** The referrer of this install once fetch has read one; the config request sends it on a first start. */
    @Volatile
    var installReferrer: String? = null

    suspend fun fetch() {
        installReferrer = (fetchReferrer() as? ReferrerInfo)?.installReferrer
    }

    suspend fun fetchReferrer(): ReferrerResult {
        val client = InstallReferrerClient.newBuilder(dependencies.application).build()

        val code =
            suspendCancellableCoroutine<Int> { continuation ->
                // A caller that stops waiting lets the connection go too.
                continuation.invokeOnCancellation { client.endConnection() }
                client.startConnection(
                    object : InstallReferrerStateListener {
                        override fun onInstallReferrerSetupFinished(responseCode: Int) {
                            continuation.resume(responseCode)
                        }

                        // A disconnect can arrive after setup has already resumed the
                        // continuation; the isActive check stops it from resuming a second time.
                        override fun onInstallReferrerServiceDisconnected() {
                            if (continuation.isActive) {
                                continuation.resume(InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED)
                            }
                        }
                    },
                )
            }

        val resolvedResult =
            when (code) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    // Reading client.installReferrer can throw, so any Throwable is returned as a
                    // ReferrerError rather than propagated.
                    try {
                        val details = client.installReferrer

                        ReferrerInfo(
                            installBegin = details.installBeginTimestampSeconds,
                            referrerClick = details.referrerClickTimestampSeconds,
                            installReferrer = details.installReferrer.trimOrNullIfBlank(),
                        )
                    } catch (e: Throwable) {
                        ReferrerError(e)
                    }
                }
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
                    ReferrerResult.FEATURE_NOT_SUPPORTED
                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE ->
                    ReferrerResult.SERVICE_UNAVAILABLE
                InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR ->
                    ReferrerResult.DEVELOPER_ERROR
                InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED ->
                    ReferrerResult.SERVICE_DISCONNECTED
                // PERMISSION_ERROR has no result of its own and is reported as UNKNOWN; codes not
                // listed here fall through to UNKNOWN_CODE, which carries the raw value.
                InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR ->
                    ReferrerResult.UNKNOWN
                else -> ReferrerResult.UNKNOWN_CODE(code)
            }

        // Comes after the when, so the details read above still use an open connection.
        client.endConnection()

        return resolvedResult
    }
}
