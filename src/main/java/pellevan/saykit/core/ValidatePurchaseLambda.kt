/*
 * Checks a purchase token with a server and keeps a local cache of earlier answers, keyed by
 * token. If the validator does not disable the product, it reads the cached DbPurchaseValidation
 * on the IO dispatcher and returns that verdict while it is still fresh. Otherwise it builds a
 * request and sends it. Each server outcome is written back with a new timestamp, and error
 * reporting runs on the default dispatcher. Callers get ValidationSuccess, ValidationFailure or
 * ValidationSkipped.
 */
package pellevan.saykit.core

import kotlin.time.Duration
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation
import pellevan.shared.util.trimOrNullIfBlank

internal class ValidatePurchaseLambda(
    private val validator: PlatformBillingValidator,
    private val purchaseToken: String,
    private val productId: String,
    private val productIdForMessage: String,
    private val priceMicros: Float,
    private val priceCurrencyCode: String,
    private val orderId: String,
) {
    suspend operator fun invoke(): ValidationResult {
        Log2.i(
            validator.component.getLogger(),
            TAG,
            "validateInternalPurchase",
            "purchaseToken = $purchaseToken"
        )

        // Only an explicit false skips; a null from isEnabled lets validation go on.
        if (validator.isEnabled(productId, productIdForMessage) == false) {
            return ValidationSkipped
        }

        val repository = validator.component.getPurchaseRepository()
        val ioDispatcher = repository.component.getCoroutineHolder().ioDispatcher

        val validationDbEntry = withContext(ioDispatcher) {
            FindValidationLambda(repository, purchaseToken).invoke()
        }

        if (validationDbEntry != null) {
            // The freshness window depends on the stored status. ServerError gets zero, so such an
            // entry fails the age check below and the request is sent again.
            val maxAge = when (validationDbEntry.status) {
                ResponseStatus.Valid -> validator.validCacheDuration
                ResponseStatus.Invalid -> validator.invalidCacheDuration
                ResponseStatus.ServerError -> Duration.ZERO
                ResponseStatus.ClientError -> validator.clientErrorCacheDuration
            }

            // An entry is fresh while its age is strictly below maxAge: stored at t=10 s with a 60
            // s window, it is reused until just before t=70 s.
            if (validator.component.getCurrentDuration() - validationDbEntry.timestamp < maxAge) {
                Log2.i(
                    validator.component.getLogger(),
                    TAG,
                    "validateInternalPurchase",
                    "Using cache: $validationDbEntry"
                )

                // For error statuses the answer comes from valid, which keeps the last real
                // verdict; a ClientError row copied from a Valid one still holds valid=true.
                return when (validationDbEntry.status) {
                    ResponseStatus.Valid -> ValidationSuccess(errorMessage = null)
                    ResponseStatus.Invalid -> ValidationFailure
                    else -> when (validationDbEntry.valid) {
                        true -> ValidationSuccess(errorMessage = null)
                        false -> ValidationFailure
                        null -> ValidationSkipped
                    }
                }
            }
        }

        val validationRequestInput = ValidationRequest(
            productId = productId,
            productIdForMessage = productIdForMessage,
            priceMicros = priceMicros,
            priceCurrencyCode = priceCurrencyCode,
            orderId = orderId,
            payload1 = orderId,
            payload2 = purchaseToken,
        )

        val requestInputData = validator.buildInput(validationRequestInput)
        // A null input counts as a serialization failure: it is reported, nothing is cached, and
        // the purchase is treated as skipped.
        if (requestInputData == null) {
            val reporter = validator.component.getErrorReporter()
            withContext(reporter.component.getCoroutineHolder().defaultDispatcher) {
                LogSerializationErrorLambda(
                    reporter = reporter,
                    message = "Failed to serialize input data",
                ).invoke()
            }
            return ValidationSkipped
        }

        val response = validator.sendRequest(requestInputData)
        // ServerErrorResult is matched by type, while ClientErrorResult is matched by equality as
        // a single value.
        return when (response) {
            is ServerErrorResult, ClientErrorResult -> {

                val responseStatus = when (response) {
                    is ServerErrorResult -> ResponseStatus.ServerError
                    else -> ResponseStatus.ClientError
                }

                val reporter = validator.component.getErrorReporter()
                withContext(reporter.component.getCoroutineHolder().defaultDispatcher) {
                    LogServerErrorLambda(
                        reporter = reporter,
                    ).invoke()
                }

                // An existing entry is copied so its valid verdict survives under the new status
                // and timestamp. With no entry, a new row with valid=null is made.
                val toCache = validationDbEntry?.copy(
                    status = responseStatus,
                    timestamp = validator.component.getCurrentDuration(),
                ) ?: DbPurchaseValidation(
                    purchaseToken = purchaseToken,
                    status = responseStatus,
                    valid = null,
                    timestamp = validator.component.getCurrentDuration(),
                )

                withContext(ioDispatcher) {
                    SavePurchaseValidationLambda(
                        storage = repository,
                        validation = toCache,
                    ).invoke()
                }

                // After an error the result falls back to the verdict from before the request;
                // with no earlier entry, the result is ValidationSkipped.
                when (validationDbEntry?.valid) {
                    null -> ValidationSkipped
                    true -> ValidationSuccess(errorMessage = null)
                    false -> ValidationFailure
                }
            }

            is ResponseSuccess -> {
                val valid = response.payload.isValid()

                // An invalid answer is cached as Invalid before the server's errorMessage is
                // reported, so a later call within invalidCacheDuration returns ValidationFailure
                // without a request.
                if (!valid) {
                    val toCache = DbPurchaseValidation(
                        purchaseToken = purchaseToken,
                        status = ResponseStatus.Invalid,
                        valid = false,
                        timestamp = validator.component.getCurrentDuration(),
                    )

                    withContext(ioDispatcher) {
                        SavePurchaseValidationLambda(
                            storage = repository,
                            validation = toCache,
                        ).invoke()
                    }

                    val reporter = validator.component.getErrorReporter()
                    withContext(reporter.component.getCoroutineHolder().defaultDispatcher) {
                        LogErrorMessageLambda(
                            reporter = reporter,
                            message = response.errorMessage,
                        ).invoke()
                    }

                    ValidationFailure
                } else {
                    // A valid answer replaces any older row data with status Valid and valid=true.
                    val toCache = DbPurchaseValidation(
                        purchaseToken = purchaseToken,
                        status = ResponseStatus.Valid,
                        valid = true,
                        timestamp = validator.component.getCurrentDuration(),
                    )

                    withContext(ioDispatcher) {
                        SavePurchaseValidationLambda(
                            storage = repository,
                            validation = toCache,
                        ).invoke()
                    }

                    // The payload message, trimmed and null when blank, is passed along even on
                    // success.
                    val errorMessage = response.payload.message().trimOrNullIfBlank
                    ValidationSuccess(errorMessage = errorMessage)
                }
            }
        }
    }

    companion object {
        private const val TAG = "PlatformBillingValidator"
    }
}
