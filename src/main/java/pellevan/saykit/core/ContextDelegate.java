/*
 * Forwards system-service and context requests to the wrapped ServiceContainer, which is held as
 * ContextHolderDependencies. It has no state of its own. Each getter asks the delegate again on
 * every call.
 */
package pellevan.saykit.core;

import android.content.Context;

public final class ContextDelegate implements ContextHolder, ContextHolderDependencies {
    public final ContextHolderDependencies delegate;

    public ContextDelegate(final ServiceContainer delegate) {
        this.delegate = delegate;
    }

    @Override
    public final SystemServices getSystemServices() {
        return this.delegate.getSystemServices();
    }

    @Override
    public final Context getContext() {
        return this.delegate.getContext();
    }
}
