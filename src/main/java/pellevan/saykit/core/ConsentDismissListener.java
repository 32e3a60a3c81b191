/*
 * Bridges the consent form's dismissal callback to a suspended coroutine, resuming it with the
 * reported FormError as a successful result.
 */
package pellevan.saykit.core;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuation;

public final class ConsentDismissListener implements ConsentForm.OnConsentFormDismissedListener {
    public final CancellableContinuation<? super FormError> continuation;

    public ConsentDismissListener(CancellableContinuation<? super FormError> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onConsentFormDismissed(FormError error) {
        CancellableContinuation<? super FormError> continuation = this.continuation;
        // Only an active continuation is resumed, so a dismissal that arrives after cancellation
        // or after an earlier resume is dropped.
        if (continuation.isActive()) {
            Result.Companion companion = Result.Companion;
            Object obj = (Object) error;
            continuation.resumeWith(obj);
        }
    }
}
