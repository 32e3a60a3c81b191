/*
 * Callback that resumes a cancellable continuation with Unit when invoked, ignoring its argument.
 */
package pellevan.saykit.core;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class UnitContinuationResumer implements Function1 {
    public final CancellableContinuationImpl continuation;

    public UnitContinuationResumer(CancellableContinuationImpl continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object ignored) {
        Unit unit = Unit.INSTANCE;
        // A continuation that is already resumed or cancelled is left alone.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(Result.constructor_impl(unit));
        }
        return unit;
    }
}
