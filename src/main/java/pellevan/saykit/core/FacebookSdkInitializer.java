/*
 * Supplies the Android Context by forwarding to the application services passed in. It also
 * carries a boolean state flow that starts as false; init sets it once it has initialized the
 * Facebook SDK.
 */
package pellevan.saykit.core;

import android.content.Context;

import com.facebook.FacebookSdk;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import pellevan.saykit.internal.ServiceLocator;

public final class FacebookSdkInitializer {
    public final ServiceLocator dependencies;
    public final MutableStateFlow initialized;

    public FacebookSdkInitializer(ServiceLocator dependencies) {
        this.dependencies = dependencies;
        this.initialized = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    }

    public final Context getContext() {
        return this.dependencies.getApplication();
    }

    /**
     * Initializes the Facebook SDK and sets the flag, both under this holder's lock.
     */
    public final synchronized void init() {
        FacebookSdk.sdkInitialize(getContext());
        this.initialized.setValue(Boolean.TRUE);
    }
}
