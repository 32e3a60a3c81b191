/*
 * Interface supplying storage entries, logger, coroutine scope and session store.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface SessionComponent2 {
    StorageEntries getStorageEntries();

    Logger getLogger();

    CoroutineScope getScope();

    SessionStore getSessionStore();
}
