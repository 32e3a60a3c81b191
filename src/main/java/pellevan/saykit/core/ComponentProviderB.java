/*
 * Dependency contract bundling config, preferences, logging, session, state store, coroutine scope
 * and event bus.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ComponentProviderB {
    SdkConfig getConfig();

    PreferencesStore getPreferences();

    Logger getLogger();

    SessionStore getSession();

    StateStore getStore();

    CoroutineScope getScope();

    EventSender getEventBus();
}
