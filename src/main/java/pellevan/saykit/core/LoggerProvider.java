/*
 * Single-method interface that exposes a Logger to its callers.
 */
package pellevan.saykit.core;

public interface LoggerProvider {
    Logger getLogger();
}
