/*
 * Builds the locale from the context's resource configuration by taking the first entry of its
 * locale list and passing it to LocaleMapper. The context getter gives the locator's
 * application.
 */
package pellevan.saykit.internal;

import android.content.Context;

import pellevan.saykit.core.LocaleInfo;
import pellevan.saykit.core.LocaleMapper;

public final class SystemLanguageProviderImpl {
    public final ServiceLocator dependencies;

    public final LocaleInfo current() {
        // The configuration is read again on every call, so a changed system locale shows up on
        // the next call.
        return LocaleMapper.fromLocale(this.getContext().getResources().getConfiguration().getLocales().get(0));
    }

    public final Context getContext() {
        return this.dependencies.getApplication();
    }

    public SystemLanguageProviderImpl(final ServiceLocator dependencies) {
        super();
        this.dependencies = dependencies;
    }
}
