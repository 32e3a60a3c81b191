/*
 * Asks for consent through Google's consent form: updates the consent information, and when
 * consent is required loads and shows the form, all within the config's time budget.
 */
package pellevan.saykit.ads

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import pellevan.saykit.internal.EventSenderImpl
import pellevan.saykit.internal.RemoteConfigStore
import pellevan.saykit.internal.SdkLoggerImpl
import pellevan.saykit.internal.ServiceLocator

/**
 * Combines four steps. update() refreshes consent information, getStatus() decides whether a form
 * is needed, load() fetches the form and showForm() presents it. requestConsentWithTimeout
 * sequences them under one time budget, and show maps the outcome to analytics events and a
 * Boolean.
 */
class GoogleConsentController(
    val dependencies: ServiceLocator,
) {
    private fun popupSource() = dependencies.googleConsentPopup
    private fun loggerProvider() = dependencies.logger
    private fun analytics() = dependencies.eventSender
    private fun runtimeSource() = RemoteConfigStore
    private fun formSource() = dependencies.consentLoader
    /**
     * Read through .value at two points in requestConsentWithTimeout; their difference measures
     * how long the consent update took.
     */
    private val currentDuration get() = dependencies.currentDuration

    private fun SdkLoggerImpl.info(message: String) = log(message)
    private fun SdkLoggerImpl.warning(message: String) = warn(message)
    private fun EventSenderImpl.sendEvent(event: String, details: String? = null, error: String? = null) =
        logEvent(event, extra1 = details, extra2 = error)

    fun getStatus(): ConsentStatus {
        val status: ConsentStatus = popupSource().status()
        loggerProvider().info("[GoogleConsentController][getStatus] status=$status")
        return status
    }

    /**
     * A LoadSuccess yields its form holder; a LoadFailure is logged as a warning, reported as an
     * sk_warning event and turned into null, which the caller treats as ConsentError.
     */
    suspend fun load(): ConsentFormHolder? {
        val result: LoadResult = popupSource().loadConsent()
        val log = "[GoogleConsentController][load] result=$result"

        return when (result) {
            is LoadSuccess -> {
                loggerProvider().info(log)
                result.result()
            }
            is LoadFailure -> {
                logWarning(log)
                null
            }
        }
    }

    suspend fun update(): Boolean {
        // A null result means the update succeeded; any other value is the error and is only
        // logged and reported.
        val error: Any? = popupSource().updateConsent()
        val isSuccess = error == null

        if (isSuccess) {
            loggerProvider().info("[GoogleConsentController][update] error=$error")
        } else {
            logWarning("[GoogleConsentController][update] error=$error")
        }
        return isSuccess
    }

    /**
     * Every warning both goes to the logger and is sent as an sk_warning event with the text as
     * details.
     */
    fun logWarning(warning: String) {
        loggerProvider().warning(warning)
        analytics().sendEvent("sk_warning", details = warning)
    }

    /**
     * block supplies a handle that is held while consent is being requested. Every return path
     * below disposes it before returning. Only a ConsentStatusRequired status leads to loading and
     * showing the form.
     */
    suspend fun requestConsentWithTimeout(block: () -> DisposableHandle?): ConsentResult {
        var formHandle: DisposableHandle? = block()

        // Disposes the current handle and clears it so a later attempt requests a new one.
        fun disposeHandle() {
            formHandle?.dispose()
            formHandle = null
        }

        // The config value is in seconds, so 10 gives a 10-second budget for the update and the
        // first form load together.
        val timeout: Duration = runtimeSource().config.runtime.consent_request_timeout.toDuration(DurationUnit.SECONDS)
        val started = currentDuration.value

        val updated: Boolean = try {
            withTimeout(timeout) {
                update()
            }
        } catch (e: TimeoutCancellationException) {
            disposeHandle()
            return ConsentTimeout()
        }

        val updatedAt: Duration = currentDuration.value

        if (!updated) {
            disposeHandle()
            return ConsentError()
        }

        // This check ensures the remaining budget used for the first load is positive. Example:
        // with a 10 s budget, an update that took 10 s or more returns ConsentTimeout here.
        val isTimeout = (updatedAt - started) >= timeout

        if (isTimeout) {
            disposeHandle()
            return ConsentTimeout()
        }

        when (val status: ConsentStatus = getStatus()) {
            is ConsentStatusRequired -> {} // Continue with form flow below.
            is ConsentStatusObtained -> {
                disposeHandle()
                return ConsentGranted()
            }
            is ConsentStatusNotRequired -> {
                disposeHandle()
                return ConsentGranted()
            }
            is ConsentStatusUnknown -> {
                disposeHandle()
                return ConsentError()
            }
        }

        var isFirstAttempt: Boolean = true
        while (true) {
            // On the first pass this keeps the handle from the start. Later passes call block
            // again, because the finally clause cleared the handle.
            formHandle = formHandle ?: block()

            val form: ConsentFormHolder? = try {
                if (isFirstAttempt) {
                    // The first load gets only what the update left. For example, with a 10 s
                    // budget and a 3 s update, the load gets 7 s.
                    withTimeout(timeout - (updatedAt - started)) {
                        load()
                    }
                } else {
                    // Retries after a failed showing each get the full budget again.
                    withTimeout(timeout) {
                        load()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                return ConsentTimeout()
            } finally {
                // Runs on every outcome, so the handle is released before the form is shown or any
                // result is returned.
                disposeHandle()
            }

            if (form == null) return ConsentError()

            // The show event is sent once per request, not on retries.
            if (isFirstAttempt) {
                analytics().sendEvent("gdpr_show_consent", details = "admob")
            }

            // If showing fails, the loop reloads the form and tries again. It ends only on a
            // grant, a load timeout or a load failure; there is no attempt limit.
            if (showForm(form)) {
                return ConsentGranted()
            }
            isFirstAttempt = false
        }
    }

    suspend fun show(fromSettings: Boolean): Boolean {
        loggerProvider().info("[GoogleConsentController][show] fromSettings=$fromSettings")

        if (fromSettings) {
            // From settings, a new handle comes from the consent loader on each attempt. Error
            // events are tagged with settings as details.
            return when (requestConsentWithTimeout { formSource().handle() }) {
                is ConsentError -> {
                    analytics().sendEvent("sk_consent_error", details = "settings")
                    false
                }
                is ConsentTimeout -> {
                    analytics().sendEvent(
                        "sk_consent_error",
                        details = "settings",
                        error = "timeout"
                    )
                    false
                }
                is ConsentGranted -> true
            }
        } else {
            // Outside settings, block returns this same no-op handle every time, so disposing it
            // does nothing.
            val handle = DisposableHandle { }
            return when (requestConsentWithTimeout { handle }) {
                is ConsentError -> {
                    analytics().sendEvent("sk_consent_error")
                    false
                }
                is ConsentTimeout -> {
                    analytics().sendEvent("sk_consent_error", error = "timeout")
                    false
                }
                is ConsentGranted -> true
            }
        }
    }

    suspend fun showForm(form: ConsentFormHolder): Boolean {
        // As in update(), a null result means the form was shown successfully.
        val error: Any? = popupSource().showConsentForm(form)
        val isSuccess = error == null

        if (isSuccess) {
            loggerProvider().info("[GoogleConsentController][showForm] error=$error")
        } else {
            logWarning("[GoogleConsentController][showForm] error=$error")
        }
        return isSuccess
    }
}
