/*
 * Bundles a coroutine scope with logging, exception interception and handling, and the app config.
 */
package pellevan.saykit.core;

import kotlinx.coroutines.CoroutineScope;

public interface ScopeHolder {
    CoroutineScope getCoroutineScope();

    Logger getLogger();

    ExceptionInterceptor getExceptionInterceptor();

    ExceptionHandler getExceptionHandler();

    AppConfig getConfig();
}
