/*
 * Bridges a Play services Task failure into a coroutine: the exception resumes the waiting
 * continuation as a failure, so it is rethrown at the suspension point.
 */
package pellevan.saykit.core;

import com.google.android.gms.tasks.OnFailureListener;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class ContinuationFailureListener implements OnFailureListener {
    public final CancellableContinuationImpl continuation;

    public ContinuationFailureListener(CancellableContinuationImpl continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onFailure(Exception e) {
        // Only an active continuation is resumed; a cancelled or already completed one ignores the
        // failure.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(Result.constructor_impl(ResultKt.createFailure(e)));
        }
    }
}
