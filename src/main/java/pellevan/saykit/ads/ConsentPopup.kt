/*
 * Wraps the User Messaging Platform consent flow as suspend functions. The listener-based calls
 * loadConsentForm, requestConsentInfoUpdate and ConsentForm.show are each bridged with
 * suspendCancellableCoroutine through listener classes that resume the continuation. A returned
 * FormError is wrapped in ConsentError, and null is passed through for no error. Loading and
 * showing a form run on the main dispatcher, and the update and show calls first wait for an
 * activity.
 */
package pellevan.saykit.ads

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import kotlin.coroutines.resume
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pellevan.saykit.core.ConsentDismissListener
import pellevan.saykit.core.ConsentFailureListener
import pellevan.saykit.internal.ServiceLocator

class ConsentPopup(
    val dependencies: ServiceLocator
) {
    /**
     * A single ConsentInformation instance is reused, so getConsentStatus reads the state left by
     * the latest requestConsentInfoUpdate.
     */
    val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(dependencies.application)

    fun getConsentStatus(): ConsentStatus {
        // Maps the UMP status ints to ConsentState objects; any other value, including UNKNOWN,
        // yields ConsentStatusUnknown.
        return when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.REQUIRED -> ConsentStatusRequired
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> ConsentStatusNotRequired
            ConsentInformation.ConsentStatus.OBTAINED -> ConsentStatusObtained
            else -> ConsentStatusUnknown
        }
    }

    suspend fun load(): LoadResult {
        dependencies.logger.log("[GoogleConsentPopup][load]")

        // The form load is switched to the main dispatcher before the UMP call is made.
        return withContext(dependencies.coroutineContexts.main) {
            suspendCancellableCoroutine<LoadResult> { continuation ->
                UserMessagingPlatform.loadConsentForm(
                    dependencies.application,
                    { if (continuation.isActive) continuation.resume(LoadSuccess(ConsentFormHolder(it))) },
                    { if (continuation.isActive) continuation.resume(LoadFailure(it)) }
                )
            }
        }
    }

    suspend fun requestConsentUpdate(): ConsentError? {
        dependencies.logger.log("[GoogleConsentPopup][update]")

        val activity = dependencies.activityTracker.currentActivity.filterNotNull().first()
        val params = ConsentRequestParameters.Builder().build()
        val error = suspendCancellableCoroutine<FormError?> { continuation ->
            consentInformation.requestConsentInfoUpdate(
                activity, params,
                { if (continuation.isActive) continuation.resume(null) },
                ConsentFailureListener(continuation)
            )
        }
        // A non-null FormError is wrapped in ConsentError; null is returned as it is.
        return error?.let { ConsentError(it) }
    }

    private suspend fun showForm(consentForm: ConsentForm): FormError? {
        val activity = dependencies.activityTracker.currentActivity.filterNotNull().first()
        return suspendCancellableCoroutine { continuation ->
            consentForm.show(activity, ConsentDismissListener(continuation))
        }
    }

    suspend fun show(popupForm: ConsentFormHolder): ConsentError? {
        dependencies.logger.log("[GoogleConsentPopup][show] form=$popupForm")

        // showForm runs on the main dispatcher, where the form is shown over the awaited activity
        // and the call resumes once the dismiss listener fires.
        val error = withContext(dependencies.coroutineContexts.main) {
            showForm(popupForm.consentForm)
        }
        return error?.let { ConsentError(it) }
    }
}
