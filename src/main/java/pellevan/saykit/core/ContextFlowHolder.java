/*
 * Supplies the Android Context by forwarding to the application services passed in. It also
 * carries a boolean state flow that starts as false, and this class never changes it.
 */
package pellevan.saykit.core;

import android.content.Context;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class ContextFlowHolder implements ContextHolder, ContextProvider {
    public final ContextProvider source;
    public final MutableStateFlow stateFlow;

    public ContextFlowHolder(AppServices applicationDeps) {
        this.source = applicationDeps;
        this.stateFlow = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    }

    @Override
    public final Context getContext() {
        return this.source.getContext();
    }
}
