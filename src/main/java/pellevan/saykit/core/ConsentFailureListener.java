/*
 * Bridges a consent-update failure to a waiting coroutine: when the consent SDK reports a
 * FormError, the stored continuation is resumed with that error, but only while it is still
 * active, so a cancelled or completed wait is left untouched.
 */
package pellevan.saykit.core;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import kotlinx.coroutines.CancellableContinuation;

public final class ConsentFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final CancellableContinuation continuation;

    public ConsentFailureListener(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onConsentInfoUpdateFailure(FormError formError) {
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(formError);
        }
    }
}
