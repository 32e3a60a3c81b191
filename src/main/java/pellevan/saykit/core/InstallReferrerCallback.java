/*
 * Turns install referrer connection callbacks into the result of a suspended coroutine. When setup
 * finishes, the coroutine resumes with the response code, and when the service disconnects it
 * resumes with -1. Each callback checks isActive first, so a cancelled or already resumed
 * continuation is never resumed a second time.
 */
package pellevan.saykit.core;

import com.android.installreferrer.api.InstallReferrerStateListener;

import kotlin.Result;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class InstallReferrerCallback implements InstallReferrerStateListener {
    public final CancellableContinuationImpl continuation;

    @Override
    public final void onInstallReferrerSetupFinished(final int result) {
        final CancellableContinuationImpl continuation = this.continuation;
        final Integer code = result;
        if (continuation.isActive()) {
            continuation.resumeWith(Result.constructor_impl(code));
        }
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
        final CancellableContinuationImpl continuation = this.continuation;
        final Integer code = -1;
        if (continuation.isActive()) {
            continuation.resumeWith(Result.constructor_impl(code));
        }
    }

    public InstallReferrerCallback(final CancellableContinuationImpl continuation) {
        super();
        this.continuation = continuation;
    }
}
