/*
 * Builds the locale from the context's resource configuration by taking the first entry of its
 * locale list and passing it to LocaleMapper. The context getter forwards to the wrapped
 * container.
 */
package pellevan.saykit.core;

import android.content.Context;

public final class LocaleContextProvider implements LocaleProvider, LocaleProviderDependencies {
    public final LocaleProviderDependencies delegate;

    public final LocaleInfo getLocale() {
        // The configuration is read again on every call, so a changed system locale shows up on
        // the next call.
        final LocaleInfo locale = LocaleMapper.fromLocale(this.delegate.getContext().getResources().getConfiguration().getLocales().get(0));
        return locale;
    }

    @Override
    public final Context getContext() {
        final Context returnValue = this.delegate.getContext();
        return returnValue;
    }

    public LocaleContextProvider(final ServiceContainer delegate) {
        super();
        this.delegate = delegate;
    }
}
