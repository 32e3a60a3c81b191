/*
 * Wraps the consent SDK: requestUpdate refreshes consent information and show displays an already
 * loaded form. Each turns a listener callback into a suspend call and returns a ConsentError, or
 * null when no FormError comes back. Both get the current activity from the IO dispatchers'
 * activity source. Consent information is obtained once, from the app context, when the popup is
 * built.
 */
package pellevan.saykit.core

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class GoogleConsentPopup(
    private val services: AppServices
) : ConsentPopup, PopupServices by services {
    private val consentInformation = UserMessagingPlatform.getConsentInformation(services.lazyContext.value)

    suspend fun requestUpdate(): ConsentError? {
        (logger as ConsoleLogger).i("[GoogleConsentPopup][update]")

        val activity = (ioDispatchers as DefaultIoDispatchers).activitySource.getActivity()

        val params = ConsentRequestParameters.Builder().build()
        // Suspends until the success or failure listener resumes cont with a FormError or null.
        val formError: FormError? = suspendCancellableCoroutine { cont ->
            consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                ConsentSuccessListener(cont),
                ConsentFailureListener(cont)
            )
        }
        return formError?.let { ConsentError(it) }
    }

    suspend fun show(holder: FormHolder): ConsentError? {
        (logger as ConsoleLogger).i("[GoogleConsentPopup][show] form=$holder")

        // The form has to be shown on the main thread.
        val formError: FormError? = withContext((mainDispatchers as DefaultMainDispatchers).main.value) {
            showForm(holder.form)
        }
        return formError?.let { ConsentError(it) }
    }

    private suspend fun showForm(form: ConsentForm): FormError? {
        val activity = (ioDispatchers as DefaultIoDispatchers).activitySource.getActivity()
        // Suspends until the dismissal listener resumes cont with a FormError or null.
        return suspendCancellableCoroutine { cont ->
            form.show(activity, FormDismissedListener(cont))
        }
    }
}
