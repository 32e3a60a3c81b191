/*
 * Declares a single accessor through which a component hands out its Logger.
 */
package pellevan.saykit.core;

public interface LoggerProvider2 {
    Logger getLogger();
}
