/*
 * Supplies the Android Context by forwarding to the application services passed in. It also
 * carries a boolean state flow that starts as false; the Facebook event logger sets it once it has
 * initialized the SDK.
 */
package pellevan.saykit.core;

import android.content.Context;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import pellevan.saykit.internal.ServiceLocator;

public final class ContextFlowHolder {
    public final ServiceLocator dependencies;
    public final MutableStateFlow stateFlow;

    public ContextFlowHolder(ServiceLocator dependencies) {
        this.dependencies = dependencies;
        this.stateFlow = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    }

    public final Context getContext() {
        return this.dependencies.getApplication();
    }
}
