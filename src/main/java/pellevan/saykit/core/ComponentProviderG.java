/*
 * Dependency contract for components needing coroutines and dispatchers, ad identifier, Context,
 * system info, credentials, environment, event bus, logger, state store, config and time source.
 */
package pellevan.saykit.core;

import android.content.Context;

import pellevan.shared.platform.SystemInfo;

public interface ComponentProviderG {
    CoroutineHelper getCoroutines();

    AdIdentifierSource getAdIdentifier();

    Context getContext();

    SystemInfo getSystemInfo();

    CredentialsStore getCredentials();

    EnvironmentInfo getEnvironment();

    EventSender getEventBus();

    Logger getLogger();

    CoroutineHelper getDispatchers();

    StateStore getStore();

    SdkConfig getConfig();

    AppTimeSource getTimeSource();
}
