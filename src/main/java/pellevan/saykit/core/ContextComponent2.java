/*
 * Exposes the app-wide coroutine scope, logging, event sending, storage, UI manager, Android
 * Context and config through getters.
 */
package pellevan.saykit.core;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;

public interface ContextComponent2 {
    CoroutineScope getAppScope();

    Logger getLogger();

    EventSender getEventLogger();

    Storage getStorage();

    StorageFactory getStorageFactory();

    UiManager getUiManager();

    Context getContext();

    Config getConfig();
}
