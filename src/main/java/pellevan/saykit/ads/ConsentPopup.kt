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

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pellevan.saykit.internal.ActivityTrackerImpl
import pellevan.saykit.internal.CoroutineContextsImpl
import pellevan.saykit.internal.ServiceLocator

internal class ConsentPopup(
    val dependencies: ServiceLocator
) {
    private val context get() = dependencies.application
    private val logger get() = dependencies.logger
    private val coroutineContexts get() = dependencies.coroutineContexts
    private val activityTracker get() = dependencies.activityTracker
    private val CoroutineContextsImpl.mainDispatcher get() = main
    private suspend fun ActivityTrackerImpl.awaitActivity() = currentActivity.filterNotNull().first()

    /**
     * A single ConsentInformation instance is reused, so getConsentStatus reads the state left by
     * the latest requestConsentInfoUpdate.
     */
    val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    fun getConsentStatus(): ConsentStatus {
        // Maps the UMP status ints to ConsentStatus objects; any other value, including UNKNOWN,
        // yields ConsentStatusUnknown.
        return when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.REQUIRED -> ConsentStatusRequired
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> ConsentStatusNotRequired
            ConsentInformation.ConsentStatus.OBTAINED -> ConsentStatusObtained
            else -> ConsentStatusUnknown
        }
    }

    /** The form, or the load's FormError in LoadFailure. */
    suspend fun loadConsent(): LoadResult =
        try {
            LoadSuccess(load())
        } catch (e: ConsentFormLoadException) {
            LoadFailure(e.formError)
        }

    suspend fun load(): ConsentFormHolder {
        logger.log("[GoogleConsentPopup][load]")

        // The form load is switched to the main dispatcher before the UMP call is made.
        return withContext(coroutineContexts.mainDispatcher) {
            suspendCancellableCoroutine<ConsentFormHolder> { continuation ->
                UserMessagingPlatform.loadConsentForm(
                    context,
                    ConsentFormLoadSuccessListener(continuation),
                    ConsentFormLoadFailureListener(continuation)
                )
            }
        }
    }

    suspend fun requestConsentUpdate(): ConsentError? {
        logger.log("[GoogleConsentPopup][update]")

        val activity = activityTracker.awaitActivity()
        val params = ConsentRequestParameters.Builder().build()
        val error = suspendCancellableCoroutine { continuation ->
            consentInformation.requestConsentInfoUpdate(
                activity, params,
                ConsentUpdateSuccessListener(continuation),
                ConsentUpdateFailureListener(continuation)
            )
        }
        // A non-null FormError is wrapped in ConsentError; null is returned as it is.
        return error?.let { ConsentError(it) }
    }

    private suspend fun showForm(consentForm: ConsentForm): FormError? {
        val activity = activityTracker.awaitActivity()
        return suspendCancellableCoroutine { continuation ->
            consentForm.show(activity, FormDismissListener(continuation))
        }
    }

    suspend fun show(popupForm: ConsentFormHolder): ConsentError? {
        logger.log("[GoogleConsentPopup][show] form=$popupForm")

        // showForm runs on the main dispatcher, where the form is shown over the awaited activity
        // and the call resumes once the dismiss listener fires.
        val error = withContext(coroutineContexts.mainDispatcher) {
            showForm(popupForm.consentForm)
        }
        return error?.let { ConsentError(it) }
    }

    fun status() = getConsentStatus()

    suspend fun updateConsent() = requestConsentUpdate()

    suspend fun showConsentForm(form: ConsentFormHolder) = show(form)
}
