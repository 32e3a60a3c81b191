/*
 * Interface supplying logger, coroutine scope and state store.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ScopedServices {
    Logger getLogger();

    CoroutineScope getScope();

    StateStore getStateStore();
}
