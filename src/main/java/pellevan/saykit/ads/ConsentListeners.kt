/*
 * Bridges the User Messaging Platform's listeners to the coroutines of ConsentPopup: each resumes
 * the continuation once, while it is still active. A form that fails to load resumes it with
 * ConsentFormLoadException; an update that fails, or a dismissed form, resumes it with the
 * FormError or null as its value.
 */
package pellevan.saykit.ads

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class ConsentFormLoadException(val formError: FormError) : Exception(formError.message)

class ConsentFormLoadSuccessListener(
    private val continuation: CancellableContinuation<ConsentFormHolder>,
) : UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
        if (continuation.isActive) continuation.resume(ConsentFormHolder(consentForm))
    }
}

class ConsentFormLoadFailureListener(
    private val continuation: CancellableContinuation<ConsentFormHolder>,
) : UserMessagingPlatform.OnConsentFormLoadFailureListener {
    override fun onConsentFormLoadFailure(formError: FormError) {
        if (continuation.isActive) continuation.resumeWithException(ConsentFormLoadException(formError))
    }
}

class ConsentUpdateSuccessListener(
    private val continuation: CancellableContinuation<FormError?>,
) : ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentInfoUpdateSuccess() {
        if (continuation.isActive) continuation.resume(null)
    }
}

typealias ConsentUpdateFailureListener = pellevan.saykit.core.ConsentFailureListener
typealias FormDismissListener = pellevan.saykit.core.ConsentDismissListener
