/*
 * Bridges the consent form's dismissal callback to a suspended coroutine, resuming it with the
 * reported FormError as a successful result.
 */
package pellevan.saykit.core;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import kotlinx.coroutines.CancellableContinuation;

public final class ConsentDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    public final CancellableContinuation<? super FormError> continuation;

    public ConsentDismissListener(CancellableContinuation<? super FormError> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onConsentFormDismissed(FormError error) {
        // Only an active continuation is resumed, so a dismissal that arrives after cancellation
        // or after an earlier resume is dropped.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(error);
        }
    }
}
