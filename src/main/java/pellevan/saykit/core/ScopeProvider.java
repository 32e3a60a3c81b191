/*
 * Exposes a coroutine scope together with a logger.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ScopeProvider {
    CoroutineScope getScope();

    Logger getLogger();
}
