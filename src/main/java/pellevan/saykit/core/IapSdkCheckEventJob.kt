/*
 * Sends an iap_sdk_check analytics event that records whether a check succeeded, with the method
 * name and an error description.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope

internal class IapSdkCheckEventJob(
    private val owner: ErrorReporter,
    private val success: Boolean,
    private val method: String,
    private val errorDescription: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.appComponent.getAppAnalytics().logEvent(
            event = "iap_sdk_check",
            userId = null,
            producer = null,
            producerVersion = null,
            success = if (success) 1L else 0L,
            statusCode = 0L,
            payloadByteSize = 0L,
            durationMs = 0L,
            enabledConsents = null,
            method = method,
            errorDescription = errorDescription,
            purchaseProductId = null,
        )
    }
}
