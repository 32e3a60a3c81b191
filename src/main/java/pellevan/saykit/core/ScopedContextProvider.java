/*
 * Exposes the tracker and context of the wrapped AppComponent by forwarding each getter to it on
 * every call; it keeps no state of its own.
 */
package pellevan.saykit.core;

import android.content.Context;

public final class ScopedContextProvider implements ScopedContext, ScopedContextDependencies {

    public final ScopedContextDependencies delegate;

    @Override
    public Tracker getTracker() {
        return delegate.getTracker();
    }

    @Override
    public Context getContext() {
        return delegate.getContext();
    }

    public ScopedContextProvider(AppComponent delegate) {
        this.delegate = delegate;
    }
}
