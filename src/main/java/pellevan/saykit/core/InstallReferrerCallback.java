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
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(Result.constructor_impl(result));
        }
    }

    @Override
    public final void onInstallReferrerServiceDisconnected() {
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(Result.constructor_impl(-1));
        }
    }

    public InstallReferrerCallback(final CancellableContinuationImpl continuation) {
        super();
        this.continuation = continuation;
    }
}
