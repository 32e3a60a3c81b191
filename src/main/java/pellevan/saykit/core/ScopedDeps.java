/*
 * Interface supplying worker scope, logger and config.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ScopedDeps {
    CoroutineScope getWorkerScope();

    Logger getLogger();

    Config getConfig();
}
